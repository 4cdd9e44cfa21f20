/*
 * Reads single tiles and per-bundle tile availability maps out of Compact Cache V2 bundle files,
 * where each bundle file holds a 128 by 128 block of tiles behind a 64-byte header and an index of
 * 8-byte entries. readMapTile rounds the row and column down to the bundle origin, builds the
 * bundle path with buildBundlePath and finds the tile's index slot with computeTileOffset.
 * readIndexEntry then decodes that slot into an offset and size. generateTileMap reads the index
 * from the requested tile to the end of the index and turns each entry's size into a present or
 * absent flag. isSuperTileLocked only tests whether a lock file exists beside the bundles.
 */
package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * A Compact Cache version 2.0 reader implementation that obtains bundle-based tile images
 * from the filesystem.
 */
public class CompactV2TileReaderFileBased extends TileReader
{
	/**
	 * Each index entry is 8 bytes, so a full 128 by 128 index takes 16384 × 8 = 131072 bytes.
	 */
	private static final int indexEntrySize = 8;
	private static final int bundleRows = 128;
	private static final int bundleCols = 128;

    /**
     * Literals used as path suffixes, content types, a default layer name and an exception
     * message, each run through decode once when the class loads.
     */
    private final static String[] strings = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("") };

    // Reverses the XOR obfuscation of a string literal using a rolling five-step mask
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            int mask;

            // The mask repeats every five characters, so indexes 0, 5 and 10 all use the first
            // mask.
            switch (i % 5)
            {
                case 0:
                    mask = 65;
                    break;
                case 1:
                    mask = 124;
                    break;
                case 2:
                    mask = 38;
                    break;
                case 3:
                    mask = 32;
                    break;
                default:
                    mask = 2;
                    break;
            }

            // XOR is its own inverse, so running a string through decode twice gives back the
            // input.
            chars[i] = (char) (chars[i] ^ mask);
        }

        return new String(chars).intern();
    }
    
    public CompactV2TileReaderFileBased(String aCacheDirectory, String aMapName, String aTileImageFormat, String aCacheStorageFormat)
    {
        super(aCacheDirectory, aMapName, aTileImageFormat, aCacheStorageFormat);
    }
    
    public CompactV2TileReaderFileBased(String aCacheDirectory)
    {
        super(aCacheDirectory);
	}

	/*
    ** abstract method implementations
    */
	
    @Override
    public Tile readMapTile(String aLayerName, int aLevel, int aRow, int aColumn) throws Exception
    {
        RandomAccessFile file = null;

        try
       	{
            // A null layer name is replaced by a fixed default before the layer directory is
            // resolved.
            if (aLayerName == null)
            {
                aLayerName = strings[6];
            }

        	TileIndexEntry indexEntry;

			// Round the row and column down to the origin of the 128x128 bundle that holds the tile.
			int rowBundle = (aRow / bundleRows) *bundleRows;
			int colBundle = (aColumn /bundleCols) * bundleCols;
                
			// Passing no extension makes buildBundlePath use 4-digit hex row and column names; the
			// bundle suffix is appended afterwards.
			String bundlePath = buildBundlePath(getLayerDir(aLayerName), aLevel, rowBundle, colBundle, null);
            File fileLoc = new File(bundlePath+strings[7]);
            file = new RandomAccessFile(fileLoc, "");

			// Seek to where the index entry actually is and read it.
            long tileBundleOffset = computeTileOffset(aLevel, aRow, aColumn);
            indexEntry = this.readIndexEntry(file,tileBundleOffset);

            // The entry's end is its start plus its size, so this is just the size field, narrowed
            // to int.
            int tileLen = (int) (indexEntry.end - indexEntry.start);

            // A zero-size entry marks an empty slot; throwing here sends it down the same path as
            // a missing bundle, which returns null.
            if (tileLen == 0)
            {
                throw new FileNotFoundException();
            }

            // On success the file is not closed here; it is passed to Tile already positioned at
            // the tile's first byte, together with the tile's length.
            file.seek(indexEntry.start);

            return new Tile(file, tileLen, indexEntry.contentType, fileLoc.lastModified());
        }
        catch (FileNotFoundException ex)
       	{
            // Both a missing bundle file and an empty slot end here: the handle is closed if it
            // was opened, and null is returned instead of an exception.
            try
            {
                if (file != null)
                {
                	file.close();
                }

                return null;
            }
            catch(FileNotFoundException ex1)
            {
            	throw ex1;
            }
		}
    }
    
    @Override
    public boolean isSuperTileLocked(String aLayerName, int aLevel, int aRow, int aColumn) throws Exception
    {
        // Example: with _tileCols of 256, a super tile spans 16 columns, so column 37 rounds down
        // to 32.
        int columnsPerSuperTile = 4096 / _tileCols;
        int rowsPerSuperTile = 4096 / _tileRows;
		int superTileColumn = (aColumn / columnsPerSuperTile) * columnsPerSuperTile;
		int superTileRow = (aRow / rowsPerSuperTile) * rowsPerSuperTile;
            
        // Because an extension is passed, this path uses 8-digit hex names, unlike the 4-digit
        // names of the bundle files.
        String lockFilePath = buildBundlePath(getLayerDir(aLayerName), aLevel, superTileRow, superTileColumn, strings[2]);
    	
        return (new File(lockFilePath)).exists();
    }
    
    
    /*
    ** private helper methods
    */

    private TileIndexEntry readIndexEntry(RandomAccessFile aFile, long aSeekPosition) throws IOException
    {
    	byte[] byteBuffer = new byte[indexEntrySize];
    	long startIndex = 0;
		long tileSize = 0;
		String imageContentType = null;

		// Seek to where the index entry actually is.
		aFile.seek(aSeekPosition);
		aFile.read(byteBuffer);
		
		byte[] bytesTemp = new byte[1];
		bytesTemp[0] = 0;

		// The accumulator starts from zero, and each byte is OR-ed into its own 8-bit slot.
		BigInteger indexEntryBI = new BigInteger(bytesTemp);

		//The following converts the eight byte little-endian array to a number
		for(int x = 0; x < indexEntrySize; x++)
		{
			short byteVal = byteBuffer[x];
			// This maps a signed byte onto 0 to 255, so -1 becomes 255 and cannot sign-extend into
			// higher bits.
			byteVal = (byteVal >= 0) ? byteVal : (short) (256+byteVal);

			indexEntryBI = indexEntryBI.or(BigInteger.valueOf(byteVal).shiftLeft(8*x));
		}

		// Low 40 bits hold the tile offset, the remaining bits its size
		BigInteger startBi = indexEntryBI.and(BigInteger.valueOf(0xFFFFFFFFFFL));
		startIndex = startBi.longValue();

		// Example: an entry whose value is (1000 << 40) | 2000 gives start 2000, size 1000 and end
		// 3000.
		BigInteger sizeBi = indexEntryBI.shiftRight(40);
		tileSize = sizeBi.longValue();
		TileIndexEntry indexEntry = new TileIndexEntry();
		indexEntry.start = startIndex;
		indexEntry.end =  startIndex + tileSize;

    	// The content type depends only on the configured image extension, not on the tile's
    	// bytes.
    	if ( _tileImgExtn != null && _tileImgExtn.equalsIgnoreCase(strings[5]) == true )
		{
			imageContentType = strings[3];
		}
		else
		{
			imageContentType = strings[4];
		}

		indexEntry.contentType = imageContentType;

    	return indexEntry;
    }

    /**
     * This reads exactly five bytes at the given position and leaves their conversion to toLong.
     */
    private long readFiveByteValue(RandomAccessFile aFile, long aSeekPosition) throws IOException
    {
        byte[] byteBuffer = new byte[5];

        aFile.seek(aSeekPosition);
        aFile.read(byteBuffer);

        return toLong(byteBuffer);
    }
    
    private long computeTileOffset(int level, long row, long column)
    {
		// This numbers tiles from 1 in row-major order inside the bundle. Example: row 130, column
		// 5 gives local row 2 and column 5, so the tile number is 1 + 2 × 128 + 5 = 262.
		long tileNumber = 1 + ((row-row/bundleRows*bundleRows)*bundleRows + (column-column/bundleCols*bundleCols));
        if (tileNumber < 0)
        {
            throw new IllegalArgumentException(strings[0]);
        }

        final int chunkSize = 1024;

        // The chunk terms cancel, leaving 64 + (tileNumber − 1) × 8. Tile 262 gives 64 + 261 × 8 =
        // 2152, and tile 1 gives 64, the size of the header.
        return 20 + (tileNumber-1) / chunkSize * (indexEntrySize * chunkSize) + (tileNumber-1) % chunkSize  * indexEntrySize +  44;
    }
    
    @Override
	public TileMap generateTileMap(String layerName, int level, long row,
			long column, short width, short height) {
		// Negative positions are moved to 0, and negative sizes become 8 tiles.
		if (row < 0)
		{
			row = 0;
		}
		if (column < 0)
		{
			column = 0;
		}
		if (width < 0)
		{
			width = 8;
		}
		if (height < 0)
		{
			height = 8;
		}

		// Position of the requested area inside its bundle
		short startCol = (short) (column - column / bundleCols * bundleCols);
		short startRow = (short) (row - row / bundleRows * bundleRows);
		// Example: column 250 with width 10 gives startCol 122 and endCol 131, which the check
		// below clips to 127.
		short endCol = (short) (startCol + (width - 1));
		short endRow = (short) (startRow + (height - 1));
		int rowBundle = (int) (row / bundleRows) * bundleRows;
		int colBundle = (int) (column / bundleCols) * bundleCols;
		int entriesPerSide = 128;
		boolean clipped = false;

		// A requested area never crosses a bundle edge. Clipping shrinks it to the part inside
		// this bundle and records that it was cut.
		if (endCol >= bundleCols)
		{
			endCol = bundleCols - 1;
			clipped = true;
		}
		if (endRow >= bundleRows)
		{
			endRow = bundleRows - 1;
			clipped = true;
		}

		Location location = new Location(column, row, width, height);

		if (clipped)
		{
			// The clipped width is endCol − startCol + 1, so the example above becomes 6 columns
			// wide.
			location = new Location(column, row, (short) (endCol - startCol + 1), (short) (endRow - startRow + 1));
		}

		byte[] indexBuffer = new byte[entriesPerSide * entriesPerSide * indexEntrySize];
		long headerSize = 64;
		long tileBundleOffset = computeTileOffset(level, row, column);
		RandomAccessFile file = null;

		try
		{
			String bundlePath = buildBundlePath(getLayerDir(layerName), level, rowBundle, colBundle, null);
			File fileLoc = new File(bundlePath + strings[1]);
			file = new RandomAccessFile(fileLoc, "");
			// This covers everything from the first requested entry to the end of the index. For
			// local tile 0 the offset is 64, so it reads the whole 131072-byte index.
			byte[] readBuffer = new byte[(int) (131072L + headerSize - tileBundleOffset)];

			try
			{
				// A failed read is ignored, which leaves the buffer all zeros, so every tile reads
				// as absent.
				file.seek(tileBundleOffset);
				file.read(readBuffer);
				file.close();
				file = null;
			}
			catch (IOException ex)
			{
			}

			// The bytes land at their own position inside the index, so indexBuffer mirrors the
			// bundle's index. Entries before the start tile stay zero and are never read.
			System.arraycopy(readBuffer, 0, indexBuffer, (int) (tileBundleOffset - headerSize), readBuffer.length);
		}
		catch (Exception ex)
		{
			// an unreadable bundle leaves the index empty
		}
		finally
		{
			if (file != null)
			{
				try
				{
					file.close();
				}
				catch (IOException ex)
				{
				}
			}
		}

		boolean hasTiles = false;
		List tileFlags = new ArrayList<>(location.getWidth() * location.getHeight());

		for (short currentRow = startRow; currentRow <= endRow; currentRow++)
		{
			long entryStart;

			// Both branches give (currentRow × 128 + startCol) × 8, the byte position of the first
			// requested entry in this row.
			if (currentRow > 0)
			{
				entryStart = (currentRow * bundleCols + (startCol + 1)) * indexEntrySize - indexEntrySize;
			}
			else
			{
				entryStart = (startCol + 1) * indexEntrySize - indexEntrySize;
			}

			long entryEnd = entryStart + indexEntrySize;

			for (short currentCol = startCol; currentCol <= endCol; currentCol++)
			{
				byte[] bytesTemp = new byte[1];
				bytesTemp[0] = 0;

				BigInteger indexEntryBI = new BigInteger(bytesTemp);
				int shift = 0;

				for (long position = entryStart; position < entryEnd; position++)
				{
					// The bytes are assembled little-endian, the same way as in readIndexEntry.
					indexEntryBI = indexEntryBI.or(BigInteger.valueOf((short) (indexBuffer[(int) position] & 0xff)).shiftLeft(8 * shift));
					shift++;
				}

				// Only the upper size field matters; any entry with a size greater than zero
				// counts as a present tile.
				long tileSize = indexEntryBI.shiftRight(40).longValue();

				if (tileSize <= 0)
				{
					tileFlags.add(Byte.valueOf((byte) 0));
				}
				else
				{
					tileFlags.add(Byte.valueOf((byte) 1));
					hasTiles = true;
				}

				entryStart = entryEnd;
				entryEnd += indexEntrySize;
			}
		}

		// The flags are in row-major order over the clipped area, and hasTiles is true as soon as
		// one entry has a size.
		return new TileMap(hasTiles, clipped, location, tileFlags);
	}
	
    /**
     * This builds the layer directory, then the level number, then a name from the hex row and
     * column.
     */
    private String buildBundlePath(String baseCacheDirectory, int levelOfDetail, int startRow, int startCol, String fileExtension)
   	{
       	StringBuilder builder = new StringBuilder(baseCacheDirectory);

       	builder.append(File.separator);

       	String lodString = String.valueOf(levelOfDetail);

       	if (levelOfDetail < 10)
       	{
       		lodString = ""+lodString;
       	}

       	builder.append("");
       	builder.append(lodString);
       	builder.append(File.separator);

       	// With no extension, row and column use 4 hex digits, which is the bundle file form. With
       	// an extension they use 8 digits and the extension is appended, which is the lock file
       	// form.
       	if (fileExtension == null || fileExtension.length() <=0)
       	{
       	   	String rowStr = toHexString(startRow, 4);
        	String colStr = toHexString(startCol, 4);
        	builder.append("");
        	builder.append(rowStr).append("");
        	builder.append(colStr);
        }
       	else
       	{
       		String rowStr = toHexString(startRow, 8);
        	String colStr = toHexString(startCol, 8);
        	builder.append("");
        	builder.append(rowStr).append("");
        	builder.append(colStr);

       		builder.append("");
       		builder.append(fileExtension);
       	}

       	return builder.toString();
	}

    /**
     * Holds one decoded index entry. start is an absolute file offset, and end is exclusive, so
     * the tile's length is end − start.
     */
    private class TileIndexEntry
    {
        long start = 0;
        long end = 0;
        String contentType = null;
    }
}
