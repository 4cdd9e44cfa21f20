package com.esri.arcgis.discovery.cache;

import com.esri.arcgis.discovery.cache.AccessCredentials.CredentialType;
import com.esri.arcgis.discovery.cache.CacheRandomAccessFile.CacheRandomAccessFileType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.ObjectStore;

/*
 * One stand-in object store for the whole test run, and the regions file that names it as the
 * endpoint of both providers: the cloud files read that file when they first connect.
 */
final class CloudStore {
    static final Path ROOT;
    static final String ENDPOINT;
    static final String REGIONS;

    static {
        try {
            ROOT = Files.createTempDirectory("object-store");
            ENDPOINT = ObjectStore.start(ROOT).endpoint();
            // Its keys are the locator's hidden (empty) names: a region entry's id is its endpoint.
            String region = "{\"\": [{\"\": \"" + ENDPOINT + "\"}]}";
            REGIONS = Files.writeString(ROOT.resolve("regions.json"),
                    "{\"amazon\": " + region + ", \"alibaba\": " + region + "}").toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private CloudStore() {
    }

    static CacheRandomAccessFileFactory factory(CacheRandomAccessFileType type) {
        return new CacheRandomAccessFileFactory(type,
                new AccessCredentials(CredentialType.ACCESS_KEY, "key", "secret", ENDPOINT, REGIONS));
    }

    /* Writes an object of the store: key is "bucket/path". */
    static Path put(String key, byte[] data) throws IOException {
        Path file = ROOT.resolve(key);
        Files.createDirectories(file.getParent());
        return Files.write(file, data);
    }
}
