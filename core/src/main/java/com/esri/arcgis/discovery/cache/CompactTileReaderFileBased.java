/*
 * Reads map tiles from compact cache bundle files on local disk. readMapTile rounds the row and
 * column down to their 128-by-128 block and builds the block's base path from the level. It then
 * reads a five-byte offset from the index file and, at that offset in the bundle, a four-byte
 * length that gives the tile's byte range and content type. The bundle file is passed to the
 * returned Tile without being closed here, while the index file is closed in finally. Missing
 * files or a zero-length tile give null.
 */
package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CompactTileReaderFileBased extends TileReader {
	private static final int INDEX_ENTRY_SIZE = 5;
	private static final int SUPER_TILE_ROWS = 128;
	private static final int SUPER_TILE_COLS = 128;

	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("") };

	// strings are stored XOR-encoded and decoded once on class load
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int mask;
			switch (pos % 5) {
				case 0: mask = 1; break;
				case 1: mask = 104; break;
				case 2: mask = 33; break;
				case 3: mask = 32; break;
				default: mask = 126; break;
			}
			chars[pos] = (char) (chars[pos] ^ mask);
		}
		return new String(chars).intern();
	}

	public CompactTileReaderFileBased(String cacheRootAdr, String flName, String imgExtn, String storageFormat) {
		super(cacheRootAdr, flName, imgExtn, storageFormat);
	}

	public CompactTileReaderFileBased(  String cacheRootAdr ) {
		super(cacheRootAdr);
	}

	@Override
	public Tile readMapTile(String svcNameFolder, int level, int row, int col) throws Exception {
		Tile tile = null;
		RandomAccessFile indexRaf = null;
		try {
			if (svcNameFolder == null) svcNameFolder = STRINGS[5];
			// Row 300 gives 300 / 128 = 2, times 128, so mRow is 256.
			int mRow = (row / SUPER_TILE_ROWS) * SUPER_TILE_ROWS;
			int mCol = (col / SUPER_TILE_COLS) * SUPER_TILE_COLS;			
			String fileName = buildTilePath(getLayerDir(svcNameFolder), level, mRow, mCol, null);
			RandomAccessFile bundleRaf = new RandomAccessFile(fileName + STRINGS[6], "");
			indexRaf = new RandomAccessFile(fileName + STRINGS[8], "");
			File bundleFile = new File(fileName + STRINGS[7]);
			long indexOffset = computeIndexOffset(level, row, col);
			long tileOffset = readTileOffset(indexRaf, indexOffset);
			TileByteRange lengthDetail = readTileIndexEntry(bundleRaf, tileOffset);
			bundleRaf.seek(lengthDetail.start);
			int len = (int) (lengthDetail.end - lengthDetail.start);
			// A zero length marks a tile that is absent from the bundle; the bundle is closed here
			// because no Tile takes ownership of it.
			if (len == 0) {
				// an empty range means the tile is missing
				close(bundleRaf);
				throw new FileNotFoundException();
			}
			tile = new Tile(bundleRaf, len, lengthDetail.contentType, bundleFile.lastModified());
			return tile;
		} catch (FileNotFoundException fe) {
			return null;
		} finally {
			if (indexRaf != null) close(indexRaf);
		}
	}

	// indicates there is a lock file on the super tile
	@Override
	public boolean isSuperTileLocked(String svcNameFolder, int level, int row, int col) throws Exception {
		// The lock block size is 4096 divided by the tile width or height; with 256-pixel tiles
		// that gives 16.
		int mFactorTiles = 4096 / _tileCols;
		int mFactorTileRows = 4096 / _tileRows;
		int mCol = (col / mFactorTiles) * mFactorTiles;
		int mRow = (row / mFactorTileRows) * mFactorTileRows;
		String fileName = buildTilePath(getLayerDir(svcNameFolder), level, mRow, mCol, STRINGS[9]);
		File file = new File(fileName);
		return file.exists();
	}

	private TileByteRange readTileIndexEntry(RandomAccessFile f, long offset) throws IOException {
		byte[] magicbyte = new byte[8];
		f.seek(offset);
		f.read(magicbyte);
		// The first four bytes, converted by toLong, give the tile length; the next four are the
		// start of the tile itself.
		long endRange = toLong(magicbyte, 0, 4);
		TileByteRange result = new TileByteRange();
		result.start = offset + 4;
		result.end = offset + 4 + endRange;
		// A matching configured extension decides the type before the PNG signature check (0x89
		// 'P' 'N' 'G') is tried.
		if (_tileImgExtn != null && _tileImgExtn.equalsIgnoreCase(STRINGS[3])) {
			result.contentType = STRINGS[4];
		} else if ((magicbyte[4] == (byte) 0x89) && (magicbyte[5] == 0x50) && (magicbyte[6] == 0x4E) && (magicbyte[7] == 0x47)) {
			result.contentType = STRINGS[1];
		} else {
			result.contentType = STRINGS[2];
		}
		return result;
	}

	/**
	 * Holds a byte range in the bundle, where end is exclusive: an offset of 1000 and a length of
	 * 500 give start 1004 and end 1504.
	 */
	private class TileByteRange {
		long start = 0;
		long end = 0;
		String contentType = null;
	}

	private long readTileOffset(RandomAccessFile rafIndex, long offset) throws IOException {
		byte[] bytes = new byte[INDEX_ENTRY_SIZE];
		rafIndex.seek(offset);
		rafIndex.read(bytes);
		return toLong(bytes);
	}

	private long computeIndexOffset(int level, long row, long col) {
		long mRow = row / SUPER_TILE_ROWS * SUPER_TILE_ROWS;
		// Entries are column-major within the block: row 300 and column 5 give 44 + 128 * 5 = 684.
		long blockIndex = (row - mRow) + SUPER_TILE_ROWS * (col - (col / SUPER_TILE_COLS) * SUPER_TILE_COLS);
		// Java division truncates toward zero, so only a negative row or column gives a negative
		// index.
		if (blockIndex < 0) {
			throw new IllegalArgumentException(STRINGS[0]);
		}
		// Skips a 16-byte header: index 684 is at 16 + 684 * 5 = 3436.
		return 8 + 8 + blockIndex * INDEX_ENTRY_SIZE;
	}

	private String buildTilePath(String layerDir, int level, int mRow, int mCol, String ext) {
		StringBuilder sb = new StringBuilder(layerDir);
		sb.append(File.separator);
		String zzLevel = String.valueOf(level);
		if (level < 10) zzLevel = "" + zzLevel;
		sb.append("").append(zzLevel).append(File.separator);
		// Lock files use 8 hex digits for the row and column and add the extension; bundle paths
		// use 4 digits.
		if (ext != null && ext.length() > 0) {
			sb.append("").append(toHexString(mRow, 8)).append("").append(toHexString(mCol, 8));
			sb.append("").append(ext);
		} else {
			sb.append("").append(toHexString(mRow, 4)).append("").append(toHexString(mCol, 4));
		}
		return sb.toString();
	}

	@Override
	public TileMap generateTileMap(String svcFolder, int level, long row, long column, short width, short height) {
		return null;
	}
	
}
