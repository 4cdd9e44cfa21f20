package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/*
 * Reads the tiles of a map cache kept under one folder, one layer folder per layer.
 * Tiles are grouped in bundles of _tileRows by _tileCols.
 */
public abstract class TileReader {
	private final String cacheDir;
	protected final String _mapName;
	protected final String _tileImgExtn;
	protected final int _tileRows = 128;
	protected final int _tileCols = 128;

	/*
	 * Opens the cache files; plain files on disk unless the caller hands in a factory for a cloud store.
	 */
	public CacheRandomAccessFileFactory cacheRandomAccessFileFactory = new CacheRandomAccessFileFactory();

	public TileReader(String cacheDir, String mapName, String tileImgExtn, String storageFormat) {
		this.cacheDir = cacheDir;
		this._mapName = mapName;
		this._tileImgExtn = tileImgExtn;
	}

	public TileReader(String cacheDir) {
		this(cacheDir, null, null, null);
	}

	public abstract Tile readMapTile(String layerName, int level, int row, int column) throws Exception;

	public abstract boolean isSuperTileLocked(String layerName, int level, int row, int column) throws Exception;

	public abstract TileMap generateTileMap(String layerName, int level, long row, long column, short width,
			short height);

	protected String getLayerDir(String layerName) {
		return cacheDir + File.separator + layerName;
	}

	/*
	 * The value in hexadecimal, left-padded with zeros to the given width.
	 */
	protected static String toHexString(int value, int width) {
		StringBuilder hex = new StringBuilder(Integer.toHexString(value));
		while (hex.length() < width)
			hex.insert(0, '0');
		return hex.toString();
	}

	/*
	 * Reads little-endian bytes as a number.
	 */
	protected static long toLong(byte[] bytes) {
		return toLong(bytes, 0, bytes.length);
	}

	protected static long toLong(byte[] bytes, int offset, int length) {
		long value = 0;
		for (int i = length - 1; i >= 0; i--)
			value = (value << 8) | (bytes[offset + i] & 0xFF);
		return value;
	}

	protected static void close(RandomAccessFile file) {
		try {
			file.close();
		} catch (IOException e) {
			// nothing more can be done with it
		}
	}
}
