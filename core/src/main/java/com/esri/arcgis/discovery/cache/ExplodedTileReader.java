/*
 * Reads tiles from an exploded cache, where each tile is its own file. The file is named from the
 * level and from 8-digit hex row and column values under the layer directory. readMapTile builds
 * that path with buildTilePath and opens it through cacheRandomAccessFileFactory. The file suffix
 * and content type are picked from the configured image extension and map name. A missing or
 * unopenable tile yields null. isSuperTileLocked tests for a lock file at the super tile's origin.
 * No tile map is produced for this layout.
 */
package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileNotFoundException;

public class ExplodedTileReader extends TileReader
{
	/**
	 * Literals used as file suffixes, content types and a default layer name. Each is run through
	 * decode once when the class loads.
	 */
	private final static String[] strings = {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("") };

    // Reverses the XOR obfuscation of a string literal using a rolling five-step mask
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            int mask;

            // The mask repeats every five characters. XOR-ing again with the same sequence
            // restores the input.
            switch (i % 5)
            {
                case 0:
                    mask = 11;
                    break;
                case 1:
                    mask = 102;
                    break;
                case 2:
                    mask = 37;
                    break;
                case 3:
                    mask = 77;
                    break;
                default:
                    mask = 2;
                    break;
            }

            chars[i] = (char) (chars[i] ^ mask);
        }

        return new String(chars).intern();
    }

    public ExplodedTileReader(String aCacheDirectory, String aMapName, String aTileImageFormat, String aCacheStorageFormat)
    {
        super(aCacheDirectory, aMapName, aTileImageFormat, aCacheStorageFormat);
    }
    
    public ExplodedTileReader(String aCacheDirectory)
    {
        super(aCacheDirectory);
	}

	/*
    ** abstract method implementations
    */
    
    @Override
    public Tile readMapTile(String aLayerName, int aLevel, int aRow, int aColumn) throws Exception
    {
        // A null layer name falls back to a fixed default, as in the bundle-based reader.
        if (aLayerName == null)
        {
            aLayerName = strings[6];
        }
        
        // This path has no suffix yet; each branch below appends the one it tries.
        String fileToConnect = buildTilePath(getLayerDir(aLayerName), aLevel, aRow, aColumn);
        CacheRandomAccessFile connection = null;
        String contentType;

        try
    	{
        	// Three cases are handled in this order: a configured extension; no extension and no
        	// map name; and no extension with a map name set.
        	if ( _tileImgExtn != null )
            {
                connection = cacheRandomAccessFileFactory.connect(fileToConnect + "" + _tileImgExtn);

            	if ( _tileImgExtn.equalsIgnoreCase(strings[4]) == true )
                {
                	contentType = strings[2];
                }
                else
                {
                   	// Any other extension gets a content type built from a fixed prefix plus the
                   	// extension itself.
                   	contentType = strings[8]+_tileImgExtn;
                }
            }
            else if ( _mapName == null )
            {
                connection = cacheRandomAccessFileFactory.connect(fileToConnect);
                contentType = strings[0];
            }
            // If no tile image extension is specified, try the first suffix and fall back to the second
            else 
            {
            	// If the fallback connect also throws a RuntimeException, the outer catch handles
            	// it and the method returns null.
            	try
            	{
                    connection = cacheRandomAccessFileFactory.connect(fileToConnect + strings[5]);
                    contentType = strings[3];
            	}
            	catch(RuntimeException re)
            	{
                    connection = cacheRandomAccessFileFactory.connect(fileToConnect + strings[1]);
                    contentType = strings[7];
           	}
            }
            
            // The connection stays open and is handed to Tile along with its modification time.
            return new Tile(connection, contentType, connection.lastModified());
    	}
        catch(FileNotFoundException | RuntimeException ex)
    	{
            // A missing file and any runtime failure while connecting both give null. A connection
            // that was already opened is closed first.
            try
            {
                if (connection != null)
                {
                	connection.close();
                }
                return null;
            }
            catch(RuntimeException ex1)
            {
                throw ex1;
            }
    	}
	}

    @Override
    public boolean isSuperTileLocked(String aLayerName, int aLevel, int aRow, int aColumn) throws Exception
    {
        // Example: with _tileRows of 256, a super tile spans 16 rows, so row 40 rounds down to 32.
        int columnsPerSuperTile = 4096 / _tileCols;
        int rowsPerSuperTile = 4096 / _tileRows;
		int superTileColumn = (aColumn / columnsPerSuperTile) * columnsPerSuperTile;
		int superTileRow = (aRow / rowsPerSuperTile) * rowsPerSuperTile;
            
        String lockFilePath = buildTilePath(getLayerDir(aLayerName), aLevel, superTileRow, superTileColumn);
        // The lock file sits at the super tile's origin tile path, with its own suffix.
        String pathToLck = lockFilePath + strings[9];
    	
        return (new File(pathToLck)).exists();
    }
 
    /**
     * Row and column are always written as 8-digit hex, which is the same width the bundle reader
     * uses only for lock files.
     */
    private String buildTilePath(String baseCacheDirectory, int levelOfDetail, int startRow, int startCol)
    {
       	StringBuilder builder = new StringBuilder(baseCacheDirectory);

       	builder.append("");
       	String lodString = String.valueOf(levelOfDetail);

       	if (levelOfDetail < 10)
       	{
       		lodString = ""+lodString;
       	}
        
       	builder.append("");
        builder.append(lodString);
        builder.append("");
		builder.append("");
        builder.append(toHexString(startRow, 8));
        builder.append("");
		builder.append("");
        builder.append(toHexString(startCol, 8));

        return builder.toString();
    }

    /**
     * Callers get null here rather than an empty TileMap.
     */
    @Override
	public TileMap generateTileMap(String layerName, int level, long row,
			long column, short width, short height) {
    	// No tile map is produced for exploded caches
		return null;
	}
}
