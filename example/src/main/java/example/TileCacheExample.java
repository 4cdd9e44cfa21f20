package example;

import com.esri.arcgis.discovery.cache.AccessCredentials;
import com.esri.arcgis.discovery.cache.CacheRandomAccessFile.CacheRandomAccessFileType;
import com.esri.arcgis.discovery.cache.CacheRandomAccessFileFactory;
import com.esri.arcgis.discovery.cache.ExplodedTileReader;
import com.esri.arcgis.discovery.cache.Tile;
import com.esri.arcgis.discovery.util.FileUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import stubs.ObjectStore;

/*
 * The library's example: starts the stand-in object store over a new folder, puts a one-tile
 * exploded cache in it and reads the tile back through ExplodedTileReader, as from Amazon S3.
 */
public class TileCacheExample {

	public static void main(String[] args) throws Exception {
		Path folder = Files.createTempDirectory("tile-cache");
		ObjectStore store = ObjectStore.start(folder);
		try {
			// The regions file lists the stand-in as the endpoint of the region that the credentials name.
			Path regions = Files.writeString(folder.resolve("regions.json"),
					"{\"amazon\": {\"\": [{\"\": \"" + store.endpoint() + "\"}]}}");
			AccessCredentials credentials = new AccessCredentials(AccessCredentials.CredentialType.ACCESS_KEY, "key",
					"secret", store.endpoint(), regions.toString());

			// Where the reader looks for level 3, row 5, column 7 of layer "layer" in bucket "bucket".
			Path tileFile = folder.resolve("bucket/cache/layer30000000500000007png");
			Files.createDirectories(tileFile.getParent());
			Files.write(tileFile, new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });

			ExplodedTileReader reader = new ExplodedTileReader("/bucket/cache", null, "png", null);
			reader.cacheRandomAccessFileFactory = new CacheRandomAccessFileFactory(CacheRandomAccessFileType.AMAZON_S3,
					credentials);
			try (Tile tile = reader.readMapTile("layer", 3, 5, 7)) {
				System.out.println("tile length: " + tile.getContentLength() + " bytes, content type: "
						+ tile.getContentType());
			}
		} finally {
			store.stop();
			FileUtil.deleteDir(folder.toString());
		}
	}
}
