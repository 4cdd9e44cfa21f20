/*
 * Runs Tile as an input stream over two sources: an in-memory stream, and a RandomAccessFile
 * already moved to an offset and given a fixed length. The file case shows that a tile starts at
 * the file's current position and stops after its own length, even when the file holds more bytes.
 * The last test checks that the Location and TileMap constructors throw IllegalArgumentException
 * on bad arguments.
 */
package com.esri.arcgis.discovery.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TileTest {
    /**
     * Ten ASCII digits, so each byte read equals the character at its position and offsets are
     * easy to read in the asserts.
     */
    private static final byte[] DATA = "0123456789".getBytes();

    @Test
    void tileOverAStreamReadsItsBytes() throws Exception {
        try (Tile tile = new Tile(new ByteArrayInputStream(DATA), "type", DATA.length, 5L)) {
            assertEquals('0', tile.read());
            assertEquals(9, tile.available());
            // The mark is set at position 1. Skipping 2 and then reading 3 gives "345", and reset
            // goes back to position 1, so readAllBytes returns the nine bytes after '0'.
            tile.mark(10);
            assertEquals(2, tile.skip(2));
            byte[] part = new byte[3];
            assertEquals(3, tile.read(part));
            assertArrayEquals("345".getBytes(), part);
            tile.reset();
            assertArrayEquals("123456789".getBytes(), tile.readAllBytes());
        }
    }

    @Test
    void tileOverAFileReadsNoMoreThanItsLength(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("bundle"), DATA);
        RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r");
        // With seek(2) and length 4 the tile covers offsets 2 to 5 ("2345"), so available reports
        // 4, not the 8 bytes left in the file.
        raf.seek(2);
        try (Tile tile = new Tile(raf, 4, "type", 5L)) {
            assertEquals(4, tile.available());
            assertArrayEquals("2345".getBytes(), tile.readAllBytes());
        }
        // A new RandomAccessFile at the same offset is opened for the second tile.
        raf = new RandomAccessFile(file.toFile(), "r");
        raf.seek(2);
        try (Tile tile = new Tile(raf, 4, "type", 5L)) {
            assertEquals('2', tile.read());
            // Trace: read takes '2' (1 of 4 bytes), skip takes 2 more (3 used), so 1 is left;
            // after '5' the tile is at its end, so read gives -1 and skip gives 0.
            assertEquals(2, tile.skip(2));
            assertEquals(1, tile.available());
            assertEquals('5', tile.read());
            assertEquals(-1, tile.read());
            assertEquals(0, tile.skip(1));
        }
    }

    @Test
    void locationAndTileMapRefuseBadArguments() {
        assertThrows(IllegalArgumentException.class, () -> new Location(-1, 0, (short) 1, (short) 1));
        assertThrows(IllegalArgumentException.class, () -> new Location(0, -1, (short) 1, (short) 1));
        assertThrows(IllegalArgumentException.class, () -> new Location(0, 0, (short) 0, (short) 1));
        assertThrows(IllegalArgumentException.class, () -> new Location(0, 0, (short) 1, (short) -1));
        Location location = new Location(0, 0, (short) 1, (short) 0);
        // TileMap refuses a null location, an empty list and a null list.
        assertThrows(IllegalArgumentException.class, () -> new TileMap(true, false, null, Arrays.asList((byte) 1)));
        assertThrows(IllegalArgumentException.class, () -> new TileMap(true, false, location, List.of()));
        assertThrows(IllegalArgumentException.class, () -> new TileMap(true, false, location, null));
    }
}
