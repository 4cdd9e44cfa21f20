/*
 * Reads map tiles out of bundle files that each hold a block of _tileRows by _tileCols tiles,
 * located through 8-byte index records. A request is snapped to its bundle's top-left row and
 * column to build the bundle path, computeTileOffset turns the tile's place inside the bundle into
 * a byte offset, and each record is decoded little-endian into a 40-bit start offset with the size
 * in the bits above. readMapTile returns a Tile over the still-open file, generateTileMap scans a
 * window of records to flag which tiles hold data, and isSuperTileLocked only tests whether a lock
 * file exists for a coarser block.
 */
package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class CompactV2TileReader extends TileReader
{
	public CompactV2TileReader (String IN_sCacheDirPath, String IN_sMapName, String IN_sImgExtn, String IN_sImgFormat)
	{
		super (IN_sCacheDirPath, IN_sMapName, IN_sImgExtn, IN_sImgFormat);
	}

	public CompactV2TileReader (String IN_sCacheDirPath)
	{
		super (IN_sCacheDirPath);
	}

	@Override
	public Tile readMapTile (String IN_sMapName, int IN_iLevelOfDetail, int IN_iStartTileRowIndex, int IN_iStartTileColumnIndex)
			throws Exception
	{
		CacheRandomAccessFile caf = null;
		try
		{
			String sMapName = (IN_sMapName == null ? stringTable[7] : IN_sMapName);
			int iLevelOfDetail = IN_iLevelOfDetail;
			// Integer division snaps to the bundle origin, e.g. with _tileRows 128 row 300 becomes
			// 256; this value only names the file, while computeTileOffset below gets the
			// unsnapped indices.
			int iStartTileRowIndex = (IN_iStartTileRowIndex / _tileRows) * _tileRows;
			int iStartTileColumnIndex = (IN_iStartTileColumnIndex / _tileCols) * _tileCols;

			String sTileDataFilePath = buildTilePath (getLayerDir (sMapName), iLevelOfDetail, iStartTileRowIndex,
					iStartTileColumnIndex, null);

			File oBundleFile = new File (sTileDataFilePath + stringTable[6]);

			// On success the connection is handed to the returned Tile and left open; it is closed
			// only on the paths that return null.
			caf = cacheRandomAccessFileFactory.connect (oBundleFile.getPath ());

			long iTotatTileOffset = computeTileOffset (iLevelOfDetail, IN_iStartTileRowIndex, IN_iStartTileColumnIndex);
			TileIndexEntry oEntry = readIndexEntry (caf, iTotatTileOffset);
			int iImgBufSize = (int)(oEntry.endOffset - oEntry.startOffset);
			// A zero size means the bundle stores no image for this tile; the exception is caught
			// below and turned into a null result.
			if (iImgBufSize == 0)
				throw new FileNotFoundException ();

			return new Tile (caf, oEntry.startOffset, iImgBufSize, oEntry.contentType);
		}
		catch (FileNotFoundException | RuntimeException e)
		{
			// Missing files and runtime errors both end in null, so callers must treat null as no
			// tile.
			try
			{
				if (caf != null)
					caf.close ();
			}
			catch (FileNotFoundException fe)
			{
				throw fe;
			}
			return null;
		}
	}

	@Override
	public boolean isSuperTileLocked (String IN_sMapName, int IN_iLevelOfDetail, int IN_tileRowIndex, int IN_tileColIndex)
			throws Exception
	{
		File oLockIdxFile = null;

		// The lock block is 4096 divided by the bundle size, e.g. 128 gives 32, so column 70 snaps
		// to 64; a bundle size above 4096 makes this zero and the next division throws
		// ArithmeticException.
		int iLockTileWidth = 4096 / _tileCols;
		int iLockTileHeight = 4096 / _tileRows;
		int iLockTileCol = (IN_tileColIndex / iLockTileWidth) * iLockTileWidth;
		int iLockTileRow = (IN_tileRowIndex / iLockTileHeight) * iLockTileHeight;

		String sLockIdxFilePath = buildTilePath (getLayerDir (IN_sMapName), IN_iLevelOfDetail, iLockTileRow, iLockTileCol,
				stringTable[0]);

		oLockIdxFile = new File (sLockIdxFilePath);
		return oLockIdxFile.exists ();
	}

	private TileIndexEntry readIndexEntry (CacheRandomAccessFile IN_oCacheFile, long IN_iTotatTileOffset)
			throws IOException
	{
		// Reads exactly one record, from the given offset up to offset plus recordSize.
		byte[] oBytes = IN_oCacheFile.read (IN_iTotatTileOffset, IN_iTotatTileOffset + recordSize);

		BigInteger oVal = BigInteger.valueOf(0);
		// Byte i is masked to unsigned and shifted by 8*i; e.g. bytes 10 00 00 00 00 05 00 00 give
		// start offset 16 and size 5, so the entry spans 16 to 21.
		for (int i = 0; i < recordSize; i++)
		{
			oVal = oVal.or (BigInteger.valueOf((short)(oBytes[i]&0xFF)).shiftLeft(8*i));
		}

		long iImageStartBundleIdx = oVal.and (BigInteger.valueOf(0xFFFFFFFFFFL)).longValue ();
		long iImageSize = oVal.shiftRight (40).longValue ();

		TileIndexEntry oEntry = new CompactV2TileReader.TileIndexEntry();
		oEntry.startOffset = iImageStartBundleIdx;
		oEntry.endOffset = iImageStartBundleIdx + iImageSize;
		// The content type follows the configured image extension, compared ignoring case; a null
		// extension takes the second entry.
		if (_tileImgExtn != null && _tileImgExtn.equalsIgnoreCase(stringTable[3]))
			oEntry.contentType = stringTable[2];
		else
			oEntry.contentType = stringTable[4];
		return oEntry;
	}

	/*
	 * calculate the offset of the specified tile in the index bundle file.
	 */
	private long computeTileOffset (int IN_iLevelOfDetail, long IN_rowIndex, long IN_colIndex)
	{
		long baseRow = ((IN_rowIndex / _tileRows) * _tileRows);
		long baseCol = ((IN_colIndex / _tileCols) * _tileCols);

		// One-based position inside the bundle, row-major; with 128 by 128 bundles, row 130 column
		// 5 gives 2*128+5+1 = 262.
		long tileOffset = (IN_rowIndex - baseRow) * _tileCols + (IN_colIndex - baseCol) + 1;

		try
		{
			// Only negative indices reach this, because Java division truncates toward zero and
			// leaves a negative remainder.
			if (tileOffset < 0)
				throw new IllegalArgumentException (stringTable[1]);
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		// records are grouped in blocks of 1024, preceded by 20 and followed by 44 fixed bytes
		return 20L
				+ (((tileOffset - 1) / 1024) * (1024 * recordSize))
				+ ((((tileOffset - 1) % 1024) * recordSize)) + 44L;
	}

	@Override
	public TileMap generateTileMap (String IN_sMapName, int IN_iLevelOfDetail, long IN_iStartTileRowIndex,
			long IN_iStartTileColumnIndex, short IN_iTileBlockWidth, short IN_iTileBlockHeight)
	{
		// Negative starts clamp to zero and negative block sizes default to 8; a size of zero is
		// kept and yields an empty scan.
		if (IN_iStartTileRowIndex < 0) IN_iStartTileRowIndex = 0;
		if (IN_iStartTileColumnIndex < 0) IN_iStartTileColumnIndex = 0;
		if (IN_iTileBlockWidth < 0) IN_iTileBlockWidth = 8;
		if (IN_iTileBlockHeight < 0) IN_iTileBlockHeight = 8;

		// Start and end positions are relative to the bundle, and the end is inclusive.
		short iStartTileCol = (short) (IN_iStartTileColumnIndex
				- ((IN_iStartTileColumnIndex / _tileCols) * _tileCols));
		short iStartTileRow = (short) (IN_iStartTileRowIndex - ((IN_iStartTileRowIndex / _tileRows) * _tileRows));

		short iEndTileCol = (short) (iStartTileCol + (IN_iTileBlockWidth - 1));
		short iEndTileRow = (short) (iStartTileRow + (IN_iTileBlockHeight - 1));

		int iMaxReadRowIndex = (int) (IN_iStartTileRowIndex / _tileRows) * _tileRows;
		int iMaxReadColIndex = (int) (IN_iStartTileColumnIndex / _tileCols) * _tileCols;

		short iMaxReadTileRowsCols = (short) _tileRows;

		short iMapCol2 = iEndTileCol;
		short iMapRow2 = iEndTileRow;
		boolean bTruncatedCache = false;
		// A window running past the bundle edge is clipped; e.g. start column 120 with width 16 in
		// a 128-wide bundle ends at 127 and reports width 8.
		if (iMapCol2 >= _tileCols)
		{
			iMapCol2 = (short) (_tileCols - 1);
			bTruncatedCache = true;
		}
		if (iMapRow2 >= _tileRows)
		{
			iMapRow2 = (short) (_tileRows - 1);
			bTruncatedCache = true;
		}

		Location iLocRequested = new Location (IN_iStartTileColumnIndex, IN_iStartTileRowIndex, IN_iTileBlockWidth,
				IN_iTileBlockHeight);

		if (bTruncatedCache)
			iLocRequested = new Location (IN_iStartTileColumnIndex, IN_iStartTileRowIndex,
					(short) (iMapCol2 - iStartTileCol + 1), (short) (iMapRow2 - iStartTileRow + 1));

		// The buffer holds _tileRows squared records indexed from the bundle's first record, so
		// tile positions map straight to buffer offsets.
		byte[] oIdxBundBuffer = new byte[iMaxReadTileRowsCols * iMaxReadTileRowsCols * recordSize];
		// Header length subtracted below so buffer index zero lines up with the first record.
		long iBundleIdx = 64L;
		long iTotatTileOffset = computeTileOffset (IN_iLevelOfDetail, IN_iStartTileRowIndex, IN_iStartTileColumnIndex);

		CacheRandomAccessFile raf = null;
		try
		{
			String sLayerDir = getLayerDir (IN_sMapName);
			String sBundleFileBasePath = buildTilePath (sLayerDir, IN_iLevelOfDetail, iMaxReadRowIndex,
					iMaxReadColIndex, null);

			File oBundleFile = new File (sBundleFileBasePath + stringTable[5]);

			raf = cacheRandomAccessFileFactory.connect(oBundleFile.getPath());
			byte[] tmpBuffer = new byte[0];
			// A failed read leaves the buffer empty and any other exception is swallowed, so every
			// tile then reports 0.
			try
			{
				tmpBuffer = raf.read ((int) (iTotatTileOffset),
						(int) (_tileRows * _tileCols * recordSize + iBundleIdx));
				raf.close();
				raf = null;
			}
			catch (IOException e)
			{
			}
			System.arraycopy (tmpBuffer, 0, oIdxBundBuffer, (int) (iTotatTileOffset - iBundleIdx), tmpBuffer.length);
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (raf != null) raf.close();
			}
			catch (IOException e)
			{
			}
		}

		long iTripletIdx = 0;
		long iTripletIdx2 = 0;

		boolean bDataAvailable = false;

		int size = iLocRequested.getWidth () * iLocRequested.getHeight ();

		List<Byte> oTileSummary = new ArrayList<Byte> (size);

		for (int i = iStartTileRow; i <= iMapRow2; i++)
		{
			// Record of row i at the start column is i*_tileRows+iStartTileCol, times recordSize;
			// e.g. row 2, column 5 with stride 128 gives 2088, which is 2152 minus the 64-byte
			// header.
			iTripletIdx = ((i > 0) ? (i * _tileRows + (iStartTileCol + 1)) * recordSize
					- recordSize
					: (iStartTileCol + 1) * recordSize - recordSize);
			iTripletIdx2 = iTripletIdx + recordSize;
			for (int j = iStartTileCol; j <= iMapCol2; j++)
			{
				BigInteger oVal = BigInteger.valueOf(0);
				int k = 0;
				for (long idx = iTripletIdx; idx < iTripletIdx2; idx++)
				{
					oVal = oVal.or (BigInteger.valueOf((short)(oIdxBundBuffer[(int) idx]&0xFF)).shiftLeft(8*k));
					k++;
				}

				// Only the size field decides presence; a non-zero size flags the tile with 1.
				long iImageSize = oVal.shiftRight (40).longValue ();
				if (iImageSize > 0)
				{
					bDataAvailable = true;
					oTileSummary.add ((byte) 1);
				}
				else
					oTileSummary.add ((byte) 0);

				iTripletIdx = iTripletIdx2;
				iTripletIdx2 += recordSize;
			}

		}

		// Flags are in row-major order over the clipped window, matching the width and height in
		// iLocRequested.
		return new TileMap (bDataAvailable, bTruncatedCache, iLocRequested, oTileSummary);
	}

	/**
	 * Byte range of one image inside the bundle, with endOffset equal to start plus size.
	 */
	private class TileIndexEntry
	{
		String	contentType;
		long	startOffset;
		long	endOffset;

		private TileIndexEntry ()
		{
			startOffset = 0;
			endOffset = 0;
			contentType = null;
		}
	}

	/**
	 * Builds base, separator, level and separator; with an extension, row and column go through
	 * toHexString with width 8 followed by the extension, otherwise with width 4 and nothing
	 * appended.
	 */
	private String buildTilePath (String IN_sBasePath, int IN_iLevelOfDetail, int IN_iStartTileRowIndex,
			int IN_iStartTileColumnIndex, String IN_sFileExtn)
	{
		StringBuilder oBldStr = new StringBuilder (IN_sBasePath);
		oBldStr.append (File.separator);

		String sLOD = String.valueOf (IN_iLevelOfDetail);

		if (IN_iLevelOfDetail < 10)
			sLOD = "" + sLOD;

		oBldStr.append ("")
				.append (sLOD).append (File.separator);

		if (IN_sFileExtn != null && IN_sFileExtn.length () > 0)
		{
			oBldStr.append ("")
					.append (toHexString (IN_iStartTileRowIndex, 8)).append ("")
					.append (toHexString (IN_iStartTileColumnIndex, 8));
			oBldStr.append ("")
					.append (IN_sFileExtn);
		}
		else
		{
			oBldStr.append ("")
					.append (toHexString (IN_iStartTileRowIndex, 4)).append ("")
					.append (toHexString (IN_iStartTileColumnIndex, 4));
		}
		return oBldStr.toString ();
	}

	/**
	 * Eight bytes per record, holding a 40-bit start offset and the size in the remaining high
	 * bits.
	 */
	private final static int recordSize = 8;
	private static final String[]	stringTable;

	static
	{
		// each entry is XOR-masked with a repeating five-value key
		String[] encoded = { "", "", "", "", "", "", "", "" };
		int[] key = { 32, 16, 57, 120, 31 };
		stringTable = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray ();
			for (int j = 0; j < chars.length; j++)
				chars[j] = (char) (chars[j] ^ key[j % 5]);
			// Each decoded entry is interned, so equal strings share one instance.
			stringTable[i] = new String (chars).intern ();
		}
	}

}
