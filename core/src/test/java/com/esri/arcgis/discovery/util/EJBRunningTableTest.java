/*
 * Checks EJBRunningTable against a temporary folder. Instances registered after createTable are
 * counted by getNumAttempts, one per distinct id. A table is chosen by folder, service and type,
 * and a null folder and an empty folder name the same table. deleteTable, or the static clean over
 * the whole folder, brings the count back to 0.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EJBRunningTableTest {

    @TempDir
    Path dir;

    @Test
    void registeredInstancesAreCountedUntilTableIsDeleted() throws Exception {
        EJBRunningTable t = new EJBRunningTable("f", "svc", "Map", dir.toString());
        t.createTable();
        t.registerInstance("ctx1", "id1");
        t.registerInstance("ctx2", "id2");
        // The second registration of id1 replaces the context in that id's file instead of adding
        // an entry, so three calls give a count of 2 and the file holds ctx3.
        t.registerInstance("ctx3", "id1");
        assertEquals(2, t.getNumAttempts());
        assertEquals("ctx3", Files.readString(Path.of(t.tablePath + "id1")));
        t.deleteTable();
        assertEquals(0, t.getNumAttempts());
    }

    @Test
    void eachFolderHasItsOwnTableAndNoTableTakesNoInstance() throws Exception {
        EJBRunningTable root = new EJBRunningTable(null, "svc", "Map", dir.toString());
        EJBRunningTable rootToo = new EJBRunningTable("", "svc", "Map", dir.toString());
        EJBRunningTable inFolder = new EJBRunningTable("f", "svc", "Map", dir.toString());
        // createTable has not been called for this folder's table, so the registration is dropped
        // and the count stays 0.
        inFolder.registerInstance("ctx", "id");
        assertEquals(0, inFolder.getNumAttempts());
        root.createTable();
        root.registerInstance("ctx", "id");
        assertEquals(1, rootToo.getNumAttempts());
        assertEquals(0, inFolder.getNumAttempts());
    }

    @Test
    void cleanDropsTablesAndStartedFlag() throws Exception {
        EJBRunningTable t = new EJBRunningTable("f", "svc", "Map", dir.toString());
        t.createTable();
        t.registerInstance("ctx", "id");
        // The started flag is static, so it is shared by every table in the JVM; clean resets it
        // along with the tables.
        EJBRunningTable.setServicesStarted(true);
        EJBRunningTable.clean(dir.toString());
        assertFalse(EJBRunningTable.areServicesStarted());
        assertEquals(0, t.getNumAttempts());
    }
}
