package com.esri.arcgis.discovery.cache;

/*
 * Opens cache files of one kind with one set of credentials.
 */
public class CacheRandomAccessFileFactory {
	private final CacheRandomAccessFile.CacheRandomAccessFileType type;
	private final AccessCredentials credentials;

	/*
	 * A factory of plain files on disk.
	 */
	public CacheRandomAccessFileFactory() {
		this(CacheRandomAccessFile.CacheRandomAccessFileType.FILE, null);
	}

	public CacheRandomAccessFileFactory(CacheRandomAccessFile.CacheRandomAccessFileType type,
			AccessCredentials credentials) {
		this.type = type;
		this.credentials = credentials;
	}

	public CacheRandomAccessFile connect(String path) {
		CacheRandomAccessFile file;
		switch (type) {
		case AMAZON_S3:
			file = new CacheRandomAccessS3File();
			break;
		case ALIBABA_OSS:
			file = new CacheRandomAccessOSSFile();
			break;
		default:
			file = new CacheRandomAccessDiskFile();
			break;
		}
		file.open(path, credentials, type);
		return file;
	}
}
