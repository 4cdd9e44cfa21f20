/*
 * Local-disk implementation of CacheRandomAccessFile built on RandomAccessFile. open must be
 * called first; it records the path and opens the handle. The read methods then seek and read, and
 * close releases the handle. Credentials are ignored and nothing is cached, so the cache-clearing
 * methods do nothing.
 */
package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CacheRandomAccessDiskFile implements CacheRandomAccessFile {
	private RandomAccessFile file = null;
	private String path = null;
	private CacheRandomAccessFileType fileType = CacheRandomAccessFileType.FILE;

	public void open(String path, AccessCredentials accessCredentials, CacheRandomAccessFileType type) {
		this.fileType = type;
		this.path = path;

		try {
			this.file = new RandomAccessFile(path, "");
		} catch (FileNotFoundException e) {
			// open declares no checked exceptions, so FileNotFoundException is wrapped in an
			// unchecked one.
			throw new RuntimeException(e);
		}
	}

	public byte[] read(long start, long end) throws IOException {
		// end is exclusive: start 10 and end 20 allocate 10 bytes for positions 10 to 19.
		byte[] bytes = new byte[(int) (end - start)];

		this.file.seek(start);
		this.file.read(bytes);

		return bytes;
	}

	public byte[] read() throws IOException {
		// The file length is cast to int, so the whole-file read assumes the size fits in an int.
		byte[] bytes = new byte[(int) this.file.length()];
		this.file.seek(0L);
		this.file.read(bytes);

		return bytes;
	}

	/**
	 * Both lastModified and exists query the path through File, not through the open handle.
	 */
	public long lastModified() throws IOException {
		return new File(this.path).lastModified();
	}

	public boolean exists() throws IOException {
		return new File(this.path).exists();
	}

	public void close() throws IOException {
		try {
			if (this.file != null)
				this.file.close();
		} catch (IOException e) {
			throw e;
		}
	}

	public void clearCache() {
		clearAllCache();
	}

	public static void clearAllCache() {
	}
}
