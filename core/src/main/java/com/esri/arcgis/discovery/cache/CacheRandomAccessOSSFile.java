/*
 * Object-storage implementation of CacheRandomAccessFile built on the Alibaba Cloud OSS client.
 * open takes or creates a client per credential string from a shared static map, then splits the
 * path into bucket and object key. Ranged reads that end within the first 131144 bytes are served
 * from a shared Guava cache holding that leading block of each object. Other reads go to the
 * service directly, and their streams are closed through a shared StreamCloser pool. clearAllCache
 * empties both static caches for every instance.
 */
package com.esri.arcgis.discovery.cache;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.esri.arcgis.discovery.util.CloudEndpointLocator;
import com.esri.arcgis.discovery.util.StreamCloser;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class CacheRandomAccessOSSFile implements CacheRandomAccessFile {
	private OSSClient client = null;
	private String objectKey;
	private String bucketName;
	private long lastModifiedTime = -1L;
	private CacheRandomAccessFile.CacheRandomAccessFileType fileType = CacheRandomAccessFile.CacheRandomAccessFileType.ALIBABA_OSS;
	protected static final int MAX_CONNECTIONS = 250;
	protected static final int MAX_STREAM_CLOSER_THREADS = 20;
	/**
	 * Shared by all instances and keyed by the credentials' string form, so credentials with equal
	 * strings reuse one client.
	 */
	private static final Map<String, OSSClient> clientCache = new HashMap();

	private static final StreamCloser streamCloser = new StreamCloser(MAX_STREAM_CLOSER_THREADS);
	private static final int maxCacheSize = 10000;
	private static final long cacheExpiryMinutes = 60L;
	/**
	 * Holds the leading block of up to 10000 objects, keyed by bucket, separator and key; each
	 * entry is dropped 60 minutes after its last access.
	 */
	private static final Cache<String, byte[]> dataCache = CacheBuilder.newBuilder().maximumSize(maxCacheSize)
			.expireAfterAccess(cacheExpiryMinutes, TimeUnit.MINUTES).build();

	public void open(String path, AccessCredentials accessCredentials, CacheRandomAccessFile.CacheRandomAccessFileType type) {
		this.fileType = type;

		// A cached client is reused. Otherwise only ACCESS_KEY credentials build a new one, with
		// an endpoint made of ossStrings[0] plus the region property looked up in the regions
		// file.
		if ((clientCache.containsKey(accessCredentials.toString())))
			this.client = clientCache.get(accessCredentials.toString());
		else if (accessCredentials.getCredentialType() == AccessCredentials.CredentialType.ACCESS_KEY) {
			String providerNameInRegionsFile = type.getProviderNameInRegionsFile();

			String endpoint =ossStrings[0] + CloudEndpointLocator.getProperty(providerNameInRegionsFile, accessCredentials.getRegionString(),
					new String[] { ossStrings[1] }, accessCredentials.getCloudStorageRegionsFilePath());

			this.client = new OSSClient(endpoint, accessCredentials.getUsername(), accessCredentials.getPassword());
		}

		// Runs on every open, so a reused client is put back under the same key.
		clientCache.put(accessCredentials.toString(), client);

		if ((path.startsWith("")) || (path.startsWith(""))) {
			path = path.substring(1);
		}

		// The bucket is everything before the first File.separator, and the key is everything
		// after it; with "/", "bkt/dir/a.dat" gives bucket "bkt" and key "dir/a.dat". A path with
		// no separator makes substring throw.
		int bucketIndex = path.indexOf(File.separator);

		this.bucketName = path.substring(0, bucketIndex);

		this.objectKey = path.substring(bucketIndex + 1).replace("", "");

		// Reset so that lastModified asks the service until an uncached read records a time.
		this.lastModifiedTime = -1L;
	}

	/**
	 * end is exclusive. When start is at least 0 and end is at most 131144, the first call for a
	 * key downloads bytes 0 to 131143 and caches them. Each call then copies [start, end) from
	 * that block, so start 100 and end 300 return 200 bytes. For objects shorter than the block,
	 * copyOfRange pads with zeros. A failed block load (ExecutionException) falls through to a
	 * direct request. Cached reads do not update lastModifiedTime.
	 */
	public byte[] read(final long start, final long end) throws IOException {
		long minRange = 0L;
		long maxRange = 131144L;

		String fileKey = this.bucketName + File.separator + this.objectKey;
		try {
			if ((start >= 0L) && (end <= maxRange)) { 
				byte[] bytes = dataCache.get(fileKey, new Callable<byte[]>() {
					public byte[] call() throws Exception {
						GetObjectRequest request = new GetObjectRequest(CacheRandomAccessOSSFile.this.bucketName,
								CacheRandomAccessOSSFile.this.objectKey);
						request.setRange(0L, 131143L);
						OSSObject result = CacheRandomAccessOSSFile.this.client.getObject(request);
						return CacheRandomAccessOSSFile.this.readObjectBytes(result);
					}
				});
				return Arrays.copyOfRange(bytes, (int) start, (int) end);
			}
		} catch (ExecutionException ignored) {
		}
		GetObjectRequest request = new GetObjectRequest(this.bucketName, this.objectKey);
		// OSS ranges are inclusive, so the last byte requested is end - 1.
		request.setRange(start, end - 1L);
		OSSObject object = this.client.getObject(request);

		this.lastModifiedTime = object.getObjectMetadata().getLastModified().getTime();

		return readObjectBytes(object);
	}

	public byte[] read() throws IOException {
		GetObjectRequest request = new GetObjectRequest(this.bucketName, this.objectKey);
		OSSObject object = this.client.getObject(request);

		this.lastModifiedTime = object.getObjectMetadata().getLastModified().getTime();

		return readObjectBytes(object);
	}

	/**
	 * Returns the time recorded by the last uncached read. Otherwise it fetches metadata from the
	 * service on each call without storing the result.
	 */
	public long lastModified() throws IOException {
		if (this.lastModifiedTime != -1L)
			return this.lastModifiedTime;
		ObjectMetadata metaData = this.client.getObjectMetadata(this.bucketName, this.objectKey);
		return metaData.getLastModified().getTime();
	}

	public boolean exists() throws IOException {
		return this.client.doesObjectExist(this.bucketName, this.objectKey);
	}

	/**
	 * Reads the whole content and wraps any failure as an IOException. Closing the object is
	 * handed to the shared StreamCloser in finally.
	 */
	private byte[] readObjectBytes(OSSObject object) throws IOException {
		try {
			return StreamUtil.readBytesFromStream(object.getObjectContent());
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			if (object != null) if (streamCloser != null) streamCloser.close(object); else object.close();
		}
	}

	/**
	 * Lists every key in the bucket page by page, setting the next marker and looping while the
	 * listing is truncated, and prints each key with its size.
	 */
	protected void printKeys(String bucketName) {
		ListObjectsRequest request = new ListObjectsRequest(bucketName);

		ObjectListing list = null;
		do {

			list = this.client.listObjects(request);
			for (OSSObjectSummary objSumm : list.getObjectSummaries()) {
				System.out.println(ossStrings[3] + objSumm.getKey() + ossStrings[4] + ossStrings[2] + objSumm.getSize() + "");
			}
			request.setMarker(list.getNextMarker());
		} while (list.isTruncated());
	}

	/**
	 * Does nothing; the client stays open because clientCache shares it across instances.
	 */
	public void close() throws IOException {
	}

	/**
	 * Affects every instance. Clients removed from the map are not shut down here.
	 */
	public static void clearAllCache() {
		if (dataCache != null)
			dataCache.invalidateAll();
		if (clientCache != null)
			clientCache.clear();
	}

	public void clearCache() {
		clearAllCache();
	}
	/**
	 * open uses indices 0 and 1 to build the endpoint; printKeys uses indices 2 to 4 as labels.
	 */
	private static final String[] ossStrings = { decode(""), decode(""), decode(""), decode(""), decode("") };

	// XOR-decodes an encoded string constant
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 34;
				break;
			case 1:
				mask = 23;
				break;
			case 2:
				mask = 103;
				break;
			case 3:
				mask = 87;
				break;
			default:
				mask = 100;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
