package com.esri.arcgis.discovery.cache;

import java.io.IOException;

/*
 * A cache file read at random positions, on disk or in a cloud object store.
 */
public interface CacheRandomAccessFile {

	enum CacheRandomAccessFileType {
		FILE(null), AMAZON_S3(AccessCredentials.Provider.AMAZON), ALIBABA_OSS(AccessCredentials.Provider.ALIBABA);

		private final AccessCredentials.Provider provider;

		CacheRandomAccessFileType(AccessCredentials.Provider provider) {
			this.provider = provider;
		}

		/*
		 * The name under which the regions file lists the endpoints of this kind; null for plain files.
		 */
		public String getProviderNameInRegionsFile() {
			return provider == null ? null : provider.getProviderNameInRegionsFile();
		}
	}

	void open(String path, AccessCredentials accessCredentials, CacheRandomAccessFileType type);

	byte[] read(long start, long end) throws IOException;

	byte[] read() throws IOException;

	long lastModified() throws IOException;

	boolean exists() throws IOException;

	void close() throws IOException;

	void clearCache();
}
