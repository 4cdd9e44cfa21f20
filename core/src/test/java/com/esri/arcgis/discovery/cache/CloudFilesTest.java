/*
 * Checks the cloud random access files of both provider types against the object store CloudStore
 * starts, and checks CloudEndpointLocator lookups in regions files. The file test reads ranges,
 * the whole object and a missing key. It then shows the cached head surviving a change on disk
 * until clearCache.
 */
package com.esri.arcgis.discovery.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.cache.CacheRandomAccessFile.CacheRandomAccessFileType;
import com.esri.arcgis.discovery.util.CloudEndpointLocator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class CloudFilesTest {

    @ParameterizedTest
    @EnumSource(value = CacheRandomAccessFileType.class, names = { "AMAZON_S3", "ALIBABA_OSS" })
    void readsAnObjectInRangesAndWhole(CacheRandomAccessFileType type) throws Exception {
        // A fixed seed gives the same 200,000 bytes on each run. That is more than the
        // 131,072-byte head, so the read at 150,000 lies beyond it.
        byte[] data = new byte[200_000];
        new Random(7).nextBytes(data);
        Path file = CloudStore.put("bucket/" + type + "/object.bin", data);
        // The modified time set on the file is the one lastModified must report.
        Files.setLastModifiedTime(file, FileTime.fromMillis(1_600_000_000_000L));
        CacheRandomAccessFileFactory factory = CloudStore.factory(type);

        CacheRandomAccessFile object = factory.connect("/bucket/" + type + "/object.bin");
        assertTrue(object.exists());
        assertEquals(1_600_000_000_000L, object.lastModified());
        // within the first 128 KB, a range comes from the cached head of the object
        assertArrayEquals(Arrays.copyOfRange(data, 10, 20), object.read(10, 20));
        assertArrayEquals(Arrays.copyOfRange(data, 150_000, 150_010), object.read(150_000, 150_010));
        assertArrayEquals(data, object.read());
        assertFalse(factory.connect("/bucket/" + type + "/missing.bin").exists());

        // Flipping every bit of byte 10 guarantees the new value differs from the old one. The
        // next assertion expects the complement of the new value, which is the original byte.
        data[10] = (byte) ~data[10];
        Files.write(file, data);
        assertEquals(data[10], (byte) ~object.read(10, 11)[0], "the cached head is kept");
        object.clearCache();
        assertArrayEquals(Arrays.copyOfRange(data, 10, 20), object.read(10, 20));
    }

    @Test
    void locatorLooksUpEndpointsAndRegionsInTheRegionsFile() throws Exception {
        String regions = CloudStore.REGIONS;
        String endpoint = CloudStore.ENDPOINT;
        String amazon = CacheRandomAccessFileType.AMAZON_S3.getProviderNameInRegionsFile();
        // the hidden names are empty, so a region entry's id and its endpoint are one field
        assertEquals(endpoint, CloudEndpointLocator.getS3EndPoint(regions, endpoint.toUpperCase()));
        assertEquals(endpoint, CloudEndpointLocator.getS3Region(regions, endpoint.toUpperCase()));
        assertEquals(endpoint, CloudEndpointLocator.getProperty(amazon, endpoint, new String[] { "x", "" }, regions));
        assertNull(CloudEndpointLocator.getProperty(amazon, endpoint, new String[] { "x" }, regions));
        // A name the regions file does not hold gives null, not an exception.
        assertNull(CloudEndpointLocator.getS3EndPoint(regions, "elsewhere"));
        assertNull(CloudEndpointLocator.getS3Region(regions, "http://elsewhere"));
        assertNull(CloudEndpointLocator.getProperty("nobody", endpoint, new String[] { "" }, regions));
        // another regions file is read in its turn, not answered from the first one
        String other = Files.writeString(CloudStore.ROOT.resolve("other-regions.json"),
                "{\"" + amazon + "\": {\"\": [{\"\": \"http://other\"}]}}").toString();
        // Querying the second file and then the first again shows that each call answers from the
        // file it is given.
        assertEquals("http://other", CloudEndpointLocator.getS3EndPoint(other, "http://other"));
        assertNull(CloudEndpointLocator.getS3EndPoint(other, endpoint));
        assertEquals(endpoint, CloudEndpointLocator.getS3EndPoint(regions, endpoint));
    }
}
