/*
 * Exposes one cached tile's bytes as an InputStream, along with its content type, length and
 * last-modified time. The mode is fixed at construction: the RandomAccessFile constructor sets
 * useChannel and reads straight from the file channel, counting down remainingBytes so that no
 * more than contentLength bytes are delivered. The other constructors read through source, which
 * is either a caller's stream or an in-memory copy of bytes from a CacheRandomAccessFile. Every
 * read, skip, mark, reset, available and close call branches on useChannel. The content type can
 * be rewritten from the first four bytes, by read or by calculateContentType.
 */
package com.esri.arcgis.discovery.cache;

import com.esri.arcgis.discovery.util.Args;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class Tile extends InputStream {
	
	private String contentType = null;
	private InputStream source = null;
	private FileChannel channel = null;
	private boolean useChannel = false;
	private long contentLength = 0;
	private long remainingBytes = 0;
	private long lastModifiedDateTime = 0;
	private byte[] header = {};

	/**
	 * Reads start at the channel's current position. A negative contentLength leaves contentLength
	 * and remainingBytes at 0, so every channel read then returns -1.
	 */
	public Tile(RandomAccessFile raf, long contentLength, String contentType, long lastModifiedDateTime) {
		Args.checkForNull(raf, contentType);
		this.channel = raf.getChannel();
		this.useChannel = true;
		if (contentLength >= 0) {
			this.contentLength = contentLength;
			this.remainingBytes = this.contentLength;
		}
		this.contentType = contentType;
		this.lastModifiedDateTime = lastModifiedDateTime;
	}
	
	/**
	 * Loads the whole stream into memory and closes it; an IOException from either call is
	 * rethrown unchecked, and contentLength becomes the number of bytes read.
	 */
	public Tile(CacheRandomAccessFile stream, String contentType, long lastModifiedDateTime) {
		Args.checkForNull(stream, contentType);
		byte[] buffer = {};
		try {
			buffer = stream.read();
			stream.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		this.source = new ByteArrayInputStream(buffer);
		this.contentType = contentType; 
		this.contentLength = buffer.length;
		this.lastModifiedDateTime = lastModifiedDateTime;
	}

	/**
	 * Copies the bytes from lengthPos to lengthPos + contentLength into memory and keeps their
	 * first four as header for calculateContentType; copyOfRange pads with zeros when fewer than
	 * four came back.
	 */
	public Tile(CacheRandomAccessFile stream, long lengthPos, long contentLength, String contentType) throws IOException {
		Args.checkForNull(stream, contentType);
		byte[] buffer = {};
		try {
			buffer = stream.read(lengthPos, lengthPos + contentLength);
			stream.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		this.source = new ByteArrayInputStream(buffer);
		this.header = Arrays.copyOfRange(buffer, 0, 4);
		this.contentLength = contentLength;
		this.contentType = contentType;
		this.lastModifiedDateTime = stream.lastModified();
	}
	
	public Tile(InputStream is, String contentType, long contentLength, long lastModifiedDateTime) {
		Args.checkForNull(is, contentType);
		this.source = is;
		this.contentType = contentType;
		this.contentLength = contentLength;
		this.lastModifiedDateTime = lastModifiedDateTime;
	}
	 
	/* Gets the last modified time of the tile. 
	 */
	public long getLastModifiedDateTime() {
		return lastModifiedDateTime;
	}
	
	/* Sets the last modified time of the tile. 
	 */
	public void setLastModifiedDateTime(long lastModifiedDateTime) {
		this.lastModifiedDateTime = lastModifiedDateTime;
	}
	
	public String getContentType() {
		return this.contentType;
	}
	
	/* 
	* Gets the size of the data that is retrieved from the data source.
	*/
	public long getContentLength() {
		return this.contentLength;
	}
	
	/* 
	 * Reads the raw data of the tile; in channel mode no more than the remaining content length is returned.
	 */
	@Override
	public int read() throws IOException {
		if (!this.useChannel)
			return this.source.read();
		
		ByteBuffer one = ByteBuffer.allocate(1);
		if (this.remainingBytes <= 0 || this.channel.read(one) <= 0)
			return -1;
		this.remainingBytes--;
		// Masking with 0xFF maps the byte to 0..255, so a 0xFF byte returns 255 rather than the -1
		// end-of-stream marker.
		return one.get(0) & 0xFF;
	}

	@Override
	public int read(byte[] b) throws IOException, NullPointerException {
		return read(b, 0, b.length);
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException, NullPointerException {
		if (!this.useChannel)
			return this.source.read(b, off, len);

		// Caps the request at remainingBytes: with 10 bytes left and len 4096 at most 10 are read,
		// and with none left the limit is 0, the channel reads nothing and -1 is returned.
		int intLimit = (this.remainingBytes > len) ? len : (int)this.remainingBytes;
		ByteBuffer bb = ByteBuffer.wrap(b, off, intLimit);
		ByteBuffer[] bufArray = {bb};
		long bytesRead = this.channel.read(bufArray);
		// Only a read into offset 0 while the type equals tileStrings[1] replaces the type,
		// choosing tileStrings[0] for the PNG signature 0x89 'P' 'N' 'G' and tileStrings[2]
		// otherwise.
		if (off == 0 && this.contentType.equalsIgnoreCase(tileStrings[1])) {
			// Need to determine if file is PNG.
			if (b[0] == (byte) 0x89
					&& b[1] == (byte) 0x50
					&& b[2] == (byte) 0x4E
					&& b[3] == (byte) 0x47) {
				this.contentType = tileStrings[0];
			} else {
				this.contentType = tileStrings[2];
			}
		}
		
		if (bytesRead > 0) {
			this.remainingBytes -= bytesRead;
		}
		
		return ((int)bytesRead > 0) ? (int)bytesRead : -1;
	}

	@Override
	public int available() throws IOException {
		if (!this.useChannel)
			return this.source.available();
		
		return (int)this.remainingBytes;
	}

	@Override
	public void close() throws IOException {
		if (!this.useChannel) {
			super.close();
			this.source.close();
		} else {
			this.channel.close();
		}
	}

	@Override
	public synchronized void mark(int readlimit) {
		if (!this.useChannel) {
			this.source.mark(readlimit);
		}
	}

	@Override
	public boolean markSupported() {
		if (this.useChannel)
			return false;
		return this.source.markSupported();
	}

	@Override
	public synchronized void reset() throws IOException {
		if (!this.useChannel) {
			this.source.reset();
		} else {
			// Channel mode keeps no mark, so reset rewinds the channel to the start of the file.
			this.channel.position(0);
		}
	}

	@Override
	public long skip(long n) throws IOException {
		if (!this.useChannel) {
			return this.source.skip(n);
		} else if (n > Integer.MAX_VALUE) {
			throw new IOException(tileStrings[3]);
		} else {
			n = Math.min(n, this.remainingBytes);
			this.channel.position(this.channel.position() + n);
			this.remainingBytes -= n;
			return n;
		}
	}

	public FileChannel getFileChannel() {
		return this.channel;
	}
	
	/* 
	 * Need to determine if file is PNG.
	 */
	public void calculateContentType() {
		// Only the range constructor fills header; the other constructors leave it empty, and then
		// the first index throws ArrayIndexOutOfBoundsException.
		if (this.header[0] == (byte) 0x89
				&& this.header[1] == (byte) 0x50
				&& this.header[2] == (byte) 0x4E
				&& this.header[3] == (byte) 0x47) {
			this.contentType = tileStrings[5];
		} else {
			this.contentType = tileStrings[4];
		}
	}

	private static final String[] tileStrings;
	
	static {
		// Embedded strings are decoded by XOR with a repeating five-value mask.
		String[] encoded = { "", "", "", "", "", "" };
		String[] messages = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] value = encoded[n].toCharArray();
			for (int i = 0; i < value.length; i++) {
				int mask;
				switch (i % 5) {
					case 0:
						mask = 28;
						break;
					case 1:
						mask = 38;
						break;
					case 2:
						mask = 56;
						break;
					case 3:
						mask = 57;
						break;
					default:
						mask = 109;
						break;
				}
				value[i] = (char) (value[i] ^ mask);
			}
			messages[n] = new String(value).intern();
		}
		tileStrings = messages;
	}

}
