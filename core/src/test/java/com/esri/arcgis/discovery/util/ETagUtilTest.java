/*
 * Exercises ETagUtil on a temporary folder. writeETag stores a numeric tag in a file and returns
 * it, and the read, compare, exists and delete calls then find that file by folder and name. For a
 * missing or non-numeric file, readETag throws and readETagWithRetries returns -1; deleting a
 * missing tag does not throw.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ETagUtilTest {

    @TempDir
    Path dir;

    @Test
    void writeReadCompareAndDelete() throws Exception {
        String d = dir.toString();
        long tag = ETagUtil.writeETag(dir.resolve("res").toString());
        assertTrue(ETagUtil.eTagExists(d, "res"));
        // The folder is given here with a trailing slash and elsewhere without one; both find the
        // same file.
        assertEquals(tag, ETagUtil.readETag(d + "/", "res"));
        assertEquals(tag, ETagUtil.readETagWithRetries(d, "res"));
        assertTrue(ETagUtil.areETagsEqual(d, "res", tag));
        assertFalse(ETagUtil.areETagsEqual(d, "res", tag - 1));
        ETagUtil.deleteETag(d, "res");
        assertFalse(ETagUtil.eTagExists(d, "res"));
    }

    @Test
    void writeReplacesLongerOldTag() throws Exception {
        Path file = dir.resolve("res");
        // The old content is 18 digits long, so reading back exactly the new tag shows that the
        // write leaves none of the old characters behind.
        Files.writeString(file, "123456789012345678");
        long tag = ETagUtil.writeETag(file.toString());
        assertEquals(tag, ETagUtil.readETag(dir.toString(), "res"));
    }

    @Test
    void missingOrBadTag() throws Exception {
        String d = dir.toString();
        assertThrows(Exception.class, () -> ETagUtil.readETag(d, "none"));
        assertEquals(-1, ETagUtil.readETagWithRetries(d, "none"));
        // Although -1 is what readETagWithRetries returns on failure, a missing tag never compares
        // equal to it.
        assertFalse(ETagUtil.areETagsEqual(d, "none", -1));
        assertFalse(ETagUtil.eTagExists(d, "none"));
        ETagUtil.deleteETag(d, "none");

        Files.writeString(dir.resolve("bad"), "x1");
        assertThrows(NumberFormatException.class, () -> ETagUtil.readETag(d, "bad"));
        assertEquals(-1, ETagUtil.readETagWithRetries(d, "bad"));
    }
}
