/*
 * Reads whole objects or byte ranges of objects in Amazon S3 buckets through the
 * CacheRandomAccessFile interface. open splits a path into a bucket and a key. It takes an S3
 * client from a static map keyed by the credentials' string form, building the client with an
 * endpoint or region the first time. read(start, end) serves ranges inside fixed bounds from a
 * static Guava cache that holds each object's leading bytes, and requests any other range
 * directly. Direct and whole reads record the last-modified time that lastModified returns until
 * the next open, and clearAllCache empties both static maps for every instance.
 */
package com.esri.arcgis.discovery.cache;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.esri.arcgis.discovery.util.CloudEndpointLocator;
import com.esri.arcgis.discovery.util.StreamCloser;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class CacheRandomAccessS3File implements CacheRandomAccessFile {
	private String bucketName;
	private String objectKey;
	private AmazonS3Client s3Client = null;
	private long modifiedTime = -1;
	private CacheRandomAccessFileType fileType = CacheRandomAccessFileType.AMAZON_S3; 
	
	/**
	 * Applied to each newly built client, so every cached client allows up to 250 pooled
	 * connections.
	 */
	protected static final int MAX_CONNECTIONS = 250;
	protected static final int MAX_STREAM_CLOSER_THREADS = 20;
	// S3 clients are cached per credentials and reused across instances
	private static final Map<String, AmazonS3Client> s3ClientCache = new HashMap<String, AmazonS3Client>();

	// closes the S3 object streams after reading
	private static final StreamCloser streamCloser = new StreamCloser(MAX_STREAM_CLOSER_THREADS);

	/**
	 * Bounds contentCache to 10000 objects, and each entry is dropped 60 minutes after its last
	 * access.
	 */
	private static final int CACHE_MAX_SIZE = 10000;
	private static final long CACHE_EXPIRE_MINUTES = 60;
	private static final Cache<String, byte[]> contentCache = CacheBuilder.newBuilder()
			.maximumSize(CACHE_MAX_SIZE)
			.expireAfterAccess(CACHE_EXPIRE_MINUTES, TimeUnit.MINUTES)
			.build();

	/**
	 * Decoded once when the class loads; index 3 feeds the endpoint lookup and indexes 0 to 2 are
	 * used by printKeys.
	 */
	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode("") };

	// strings are stored XOR-encoded and decoded once on class load
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int mask;
			// The mask repeats every five characters, and XOR undoes itself, so applying it twice
			// gives back the input.
			switch (pos % 5) {
				case 0: mask = 8; break;
				case 1: mask = 44; break;
				case 2: mask = 126; break;
				case 3: mask = 121; break;
				default: mask = 5; break;
			}
			chars[pos] = (char) (chars[pos] ^ mask);
		}
		return new String(chars).intern();
	}
	
	@Override
	public void open(String path, AccessCredentials credentials, CacheRandomAccessFileType fileType) {
		this.fileType = fileType;
		// reuse one client per credentials
		if (!s3ClientCache.containsKey(credentials.toString())) {
			ClientConfiguration clientConfig = new ClientConfiguration();
			clientConfig.setMaxConnections(MAX_CONNECTIONS);
			clientConfig.setUseTcpKeepAlive(true);
			if (credentials.getCredentialType() == AccessCredentials.CredentialType.ACCESS_KEY) {
				s3Client = new AmazonS3Client(new BasicAWSCredentials(credentials.getUsername(), credentials.getPassword()), clientConfig);
			} else {
				s3Client = new AmazonS3Client(clientConfig);
			}
			
			// if we don't get the endpoint from the regions file we try to set it using regions
			try {
				String endPoint = CloudEndpointLocator.getProperty(fileType.getProviderNameInRegionsFile(), credentials.getRegionString(), new String[] {STRINGS[3]}, credentials.getCloudStorageRegionsFilePath());
				s3Client.setEndpoint(endPoint);
			} catch (Exception ex) {
				if ( credentials.isRegionSet() )
					s3Client.setRegion(credentials.getRegion());
			}
			s3ClientCache.put(credentials.toString(), s3Client);
		} else {
			s3Client = s3ClientCache.get(credentials.toString());
		}
		if (path.startsWith("") || path.startsWith("")) {
			path = path.substring(1);
		}
		// The bucket is everything before the first File.separator and the key is everything after
		// it, so the path must contain a separator.
		int index = path.indexOf(File.separator); 
		bucketName = path.substring(0, index);
		objectKey = path.substring(index+1).replace("", "");		
		// A fresh -1 makes lastModified ask S3 for the new object's metadata until a direct read
		// records the time.
		modifiedTime = -1; // reset this
	}

	@Override
	// get from the cache (if not there load it from S3)
	public byte[] read(long start, long end) throws IOException {
		long minRange = 0;
		long maxRange = 131144;
		// The key omits the credentials, so the same bucket and key share one entry even when they
		// are opened with different credentials.
		String key = bucketName + File.separator + objectKey;
		if (start >= minRange && end <= maxRange) {
			try {
				// Guava runs the loader at most once per key while it is absent, and it fetches
				// the whole bounded prefix rather than the requested range.
				byte[] tileByte = contentCache.get(key, new Callable<byte[]>(){
					
					@Override
					public byte[] call() throws Exception {
						GetObjectRequest gor = new GetObjectRequest(bucketName, objectKey).withRange(minRange, maxRange);
						S3Object object = s3Client.getObject(gor);
						return readObjectBytes(object);
					}
				});
				// The copy is end-exclusive: read(100, 200) returns the 100 bytes at positions 100
				// to 199 of the cached prefix.
				return Arrays.copyOfRange(tileByte, (int)start, (int)end);
			} catch (ExecutionException ex) {
				// fall back to reading the range directly from S3
			}
		}
		// S3 range ends are inclusive, so end - 1 keeps end exclusive: read(0, 200000) asks for
		// bytes 0 to 199999.
		GetObjectRequest gor = new GetObjectRequest(bucketName, objectKey).withRange(start, end - 1);
		S3Object object = s3Client.getObject(gor);
		// Only this direct path and read() set modifiedTime; a read answered from the cache leaves
		// it unchanged.
		modifiedTime = object.getObjectMetadata().getLastModified().getTime();
		return readObjectBytes(object);			
	}
	
	// get the entire object
	@Override
	public byte[] read() throws IOException {
		GetObjectRequest gor = new GetObjectRequest(bucketName, objectKey);
		S3Object object = s3Client.getObject(gor);
		modifiedTime = object.getObjectMetadata().getLastModified().getTime();
		return readObjectBytes(object);			
	}

	@Override
	public long lastModified() throws IOException {
		// -1 means no read since open has recorded a time, and in that case a metadata request is
		// made on every call.
		if (modifiedTime != -1)
			return modifiedTime;
		else
			return s3Client.getObjectMetadata(bucketName, objectKey).getLastModified().getTime();
	}

	@Override
	public boolean exists() throws IOException {
		return s3Client.doesObjectExist(bucketName, objectKey);
	}

	/**
	 * Any failure while reading is wrapped in an IOException, and in every case the object goes to
	 * the shared StreamCloser.
	 */
	private byte[] readObjectBytes(S3Object object) throws IOException {
		byte[] bytes;
		try {
			bytes = StreamUtil.readBytesFromStream(object.getObjectContent());				
		} catch (Exception ex) {
			throw new IOException(ex);
		} finally {
			if (object != null) {
				if (streamCloser != null)
					streamCloser.close(object);
				else
					object.close();
			}
		}
		return bytes;
	}
	
	/**
	 * Pages through the bucket listing by moving the marker forward until a listing comes back
	 * untruncated.
	 */
	protected void printKeys(String s3bucket) {
		ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(s3bucket);
		ObjectListing objectListing;
		do {
			objectListing = s3Client.listObjects(listObjectsRequest);
		    for (S3ObjectSummary objectSummary : 
		        objectListing.getObjectSummaries()) {
		    	System.out.println(STRINGS[1] + objectSummary.getKey() + STRINGS[0] +
		                           STRINGS[2] + objectSummary.getSize() + 
		                           "");
		    }
		    listObjectsRequest.setMarker(objectListing.getNextMarker());
		} while (objectListing.isTruncated());
	}

	@Override
	public void close() throws IOException {
	}

	// all cache objects are static - this is to ensure that cache is reused across all instances
	// this method allows us to ensure that the cache will be cleaned
	public static void clearAllCache() {
		// Instances that are already open keep their own s3Client reference, so clearing the
		// client map only affects later open calls.
		if (contentCache != null) {
			contentCache.invalidateAll();
		}
		if (s3ClientCache != null) {
			s3ClientCache.clear();
		}
	}

	@Override
	public void clearCache() {
		CacheRandomAccessS3File.clearAllCache();
	}

}
