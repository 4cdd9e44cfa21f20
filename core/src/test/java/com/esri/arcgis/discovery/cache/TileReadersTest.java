package com.esri.arcgis.discovery.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.cache.CacheRandomAccessFile.CacheRandomAccessFileType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TileReadersTest {
    private static final byte[] TILE_A = "first tile".getBytes();
    private static final byte[] TILE_B = "second tile, the last one".getBytes();
    // its size, 0x10000, lies wholly in the top byte of its index entry
    private static final byte[] TILE_64K = new byte[65536];

    /*
     * A compact V2 bundle of level 2: a 64-byte header, 128 x 128 index entries of 8 bytes
     * (offset in the low 40 bits, size above) and each tile after its 4-byte length.
     */
    @BeforeAll
    static void putBundle() throws Exception {
        ByteBuffer bundle = ByteBuffer.allocate(64 + 128 * 128 * 8 + 12 + TILE_A.length + TILE_B.length + TILE_64K.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        bundle.position(64 + 128 * 128 * 8);
        putTile(bundle, 1, 2, TILE_A);
        putTile(bundle, 3, 4, TILE_B);
        putTile(bundle, 5, 6, TILE_64K);
        // where the reader looks for the bundle of rows and columns 0 to 127 (hidden separators are empty)
        Path file = CloudStore.put("bucket/cache/layer/2/00000000", bundle.array());
        Files.setLastModifiedTime(file, FileTime.fromMillis(1_500_000_000_000L));
    }

    private static void putTile(ByteBuffer bundle, int row, int column, byte[] tile) {
        long offset = bundle.position() + 4;
        bundle.putInt(tile.length).put(tile);
        bundle.putLong(64 + (row * 128 + column) * 8, offset | (long) tile.length << 40);
    }

    private static CompactV2TileReader compactReader() {
        CompactV2TileReader reader = new CompactV2TileReader("/bucket/cache");
        reader.cacheRandomAccessFileFactory = CloudStore.factory(CacheRandomAccessFileType.AMAZON_S3);
        return reader;
    }

    @Test
    void compactV2ReaderReadsTilesOfABundle() throws Exception {
        try (Tile tile = compactReader().readMapTile("layer", 2, 1, 2)) {
            assertEquals(TILE_A.length, tile.getContentLength());
            assertEquals(1_500_000_000_000L, tile.getLastModifiedDateTime());
            assertArrayEquals(TILE_A, tile.readAllBytes());
        }
        try (Tile tile = compactReader().readMapTile("layer", 2, 3, 4)) {
            assertArrayEquals(TILE_B, tile.readAllBytes());
        }
        assertNull(compactReader().readMapTile("layer", 2, 0, 0));
        assertNull(compactReader().readMapTile("layer", 3, 1, 2), "no bundle at that level");
    }

    @Test
    void compactV2TileMapMarksTheTilesPresent() {
        TileMap map = compactReader().generateTileMap("layer", 2, 0, 0, (short) 8, (short) 8);
        assertTrue(map.isValid());
        assertFalse(map.isAdjusted());
        assertEquals(8, map.getLocation().getWidth());
        List<Byte> expected = new ArrayList<>(Collections.nCopies(64, (byte) 0));
        expected.set(1 * 8 + 2, (byte) 1);
        expected.set(3 * 8 + 4, (byte) 1);
        expected.set(5 * 8 + 6, (byte) 1);
        assertEquals(expected, map.getData());

        // a block reaching past the bundle's last row and column is cut at its edge
        TileMap edge = compactReader().generateTileMap("layer", 2, 124, 125, (short) 8, (short) 8);
        assertTrue(edge.isAdjusted());
        assertFalse(edge.isValid());
        assertEquals(3, edge.getLocation().getWidth());
        assertEquals(4, edge.getLocation().getHeight());
        assertEquals(12, edge.getData().size());
    }

    @Test
    void superTileIsLockedWhileItsLockFileExists(@TempDir Path cache) throws Exception {
        CompactV2TileReader reader = new CompactV2TileReader(cache.toString());
        // a super tile spans 32 rows and columns; with its hidden extension empty, the lock of
        // level 2, rows and columns 32 to 63 lies here
        Files.createDirectories(cache.resolve("layer/2"));
        Files.createFile(cache.resolve("layer/2/00200020"));
        assertTrue(reader.isSuperTileLocked("layer", 2, 40, 63));
        assertFalse(reader.isSuperTileLocked("layer", 2, 40, 64));
    }

    @Test
    void explodedReaderReadsOneFileATile() throws Exception {
        // level 3, row 5, column 7 with the extension png, its separators hidden (empty)
        CloudStore.put("bucket/exploded/layer30000000500000007png", TILE_A);
        ExplodedTileReader reader = new ExplodedTileReader("/bucket/exploded", null, "png", null);
        reader.cacheRandomAccessFileFactory = CloudStore.factory(CacheRandomAccessFileType.ALIBABA_OSS);
        try (Tile tile = reader.readMapTile("layer", 3, 5, 7)) {
            assertEquals("png", tile.getContentType());
            assertArrayEquals(TILE_A, tile.readAllBytes());
        }
        assertNull(reader.readMapTile("layer", 3, 5, 8));
    }
}
