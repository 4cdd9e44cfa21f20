/*
 * Checks UnzipHelper's staged workflow: copying a source zip, taken from a path or a stream, into
 * a subfolder of the workspace, refusing steps called out of order, and deleting that subfolder on
 * cleanup. Helper methods build a zip with one entry and assert that a folder has exactly one
 * child. The refusal checks compare the exact CommonMessages text.
 */
package com.esri.arcgis.discovery.helpers;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.CommonMessages;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class UnzipHelperTest {

    @TempDir
    Path dir;

    /**
     * Writes a zip with the single entry a/b.txt holding "text" into the test's temp folder.
     */
    private Path zip() throws Exception {
        Path zip = dir.resolve("source.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a/b.txt"));
            out.write("text".getBytes());
        }
        return zip;
    }

    private static Path onlyChild(Path folder) throws Exception {
        File[] children = folder.toFile().listFiles();
        assertEquals(1, children.length);
        return children[0].toPath();
    }

    /**
     * Any exception type is accepted; only its message is compared.
     */
    private static void assertRefused(String message, Executable call) {
        assertEquals(message, assertThrows(Exception.class, call).getMessage());
    }

    @Test
    void copiedZipIsRemovedByCleanup() throws Exception {
        Path zip = zip();
        Path workspace = Files.createDirectory(dir.resolve("ws"));
        UnzipHelper helper = new UnzipHelper(workspace.toString(), "data", null);
        helper.copySourceZipAsFile(zip.toString());
        // The copy lands two levels down, as workspace/<single subfolder>/source.zip, keeping the
        // source file's name.
        Path copy = onlyChild(onlyChild(workspace));
        assertEquals("source.zip", copy.getFileName().toString());
        assertArrayEquals(Files.readAllBytes(zip), Files.readAllBytes(copy));
        helper.cleanup();
        // Cleanup deletes the subfolder, so the workspace is left empty.
        assertEquals(0, workspace.toFile().list().length);
        // The helper can be used again after cleanup, and a second cleanup empties the workspace
        // too.
        helper.copySourceZipAsFile(zip.toString());
        helper.cleanup();
        assertEquals(0, workspace.toFile().list().length);
    }

    @Test
    void streamIsWrittenOnceAndClosed() throws Exception {
        byte[] bytes = Files.readAllBytes(zip());
        boolean[] closed = {false};
        UnzipHelper helper = new UnzipHelper(dir.resolve("ws").toString(), "data", null);
        // The close override records the call, so the test can show that the helper closes the
        // stream it is given.
        helper.copySourceZipAsStream(new ByteArrayInputStream(bytes) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        assertTrue(closed[0]);
        Path copy = onlyChild(onlyChild(dir.resolve("ws")));
        // A stream has no file name, so the copy's name starts with the second constructor
        // argument, "data".
        assertTrue(copy.getFileName().toString().startsWith("data"));
        assertArrayEquals(bytes, Files.readAllBytes(copy));
        // A second stream copy on the same helper is refused, so the zip is written only once.
        assertRefused(CommonMessages.UNZIP_HELPER_CANNOT_GET_SOURCE_ZIP_AS_STREAM.message(),
                () -> helper.copySourceZipAsStream(new ByteArrayInputStream(bytes)));
        helper.cleanup();
    }

    @Test
    void stepsMustComeInOrder() throws Exception {
        String zip = zip().toString();
        String workspace = dir.resolve("ws").toString();
        String dest = dir.resolve("out").toString();
        UnzipHelper helper = new UnzipHelper(workspace, "data", null);
        // Unzipping before any copy is refused.
        assertRefused(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_TO_UNZIP.message(),
                helper::unzipFileToFolder);
        helper.copySourceZipAsFile(zip);
        // The expected unzip folder is "data" inside the helper's single workspace subfolder, and
        // the refusal message names it.
        String unzipFolder = onlyChild(Path.of(workspace)) + File.separator + "data";
        // Copying to the destination before unzipping is refused.
        assertRefused(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_FOLDER.getMessage(unzipFolder, dest),
                () -> helper.copyFolderToDestination(dest));
        // Copying the zip a second time is refused.
        assertRefused(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_ZIP.getMessage(zip),
                () -> helper.copySourceZipAsFile(zip));
        // None of the refused steps created the destination folder.
        assertFalse(new File(dest).exists());
        helper.cleanup();
    }

    @Test
    void failedCopyCanBeRetried() throws Exception {
        String missing = dir.resolve("missing.zip").toString();
        Path workspace = dir.resolve("ws");
        UnzipHelper helper = new UnzipHelper(workspace.toString(), "data", null);
        // A missing source fails. The message starts with the failed-copy text naming the source
        // and the subfolder, and onlyChild shows that the subfolder was already created.
        Exception e = assertThrows(Exception.class, () -> helper.copySourceZipAsFile(missing));
        String prefix = CommonMessages.UNZIP_HELPER_COPY_SOURCE_ZIP_FAILED
                .getMessage(missing, onlyChild(workspace).toString());
        assertTrue(e.getMessage().startsWith(prefix), e.getMessage());
        // After the failure the same helper accepts a valid copy, so the failed copy did not leave
        // it in the copied state.
        helper.copySourceZipAsFile(zip().toString());
        helper.cleanup();
    }
}
