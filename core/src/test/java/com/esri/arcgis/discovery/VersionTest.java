/*
 * Checks the text Version.main prints, and how SecurityCredential joins a user name and roles into
 * one user info string, giving null when both are absent.
 */
package com.esri.arcgis.discovery;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void mainPrintsTwoLinesTheLastEndingWithTheBuild() {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer, and the finally block restores the real
        // stream even when main throws.
        System.setOut(new PrintStream(out, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        // The -1 limit keeps the trailing empty string, so three parts mean exactly two lines,
        // each ended by the line separator.
        String[] lines = out.toString().split(System.lineSeparator(), -1);
        assertEquals(3, lines.length, out.toString());
        assertEquals("", lines[2]);
        assertTrue(lines[1].endsWith("9270"), lines[1]);
    }

    // the separator between user and roles is a hidden string
    @Test
    void userInfoJoinsUserAndRoles() {
        SecurityCredential c = new SecurityCredential();
        c.setUsername("alice");
        c.setRoles("admin,viewer");
        String info = c.toUserInfoString();
        assertTrue(info.startsWith("alice") && info.endsWith("admin,viewer"), info);
    }

    @Test
    void userInfoWithOneOrNeitherPart() {
        SecurityCredential c = new SecurityCredential();
        c.setPassword("pw");
        c.setToken("tok");
        // Password and token alone do not count: with no user and no roles the result is null.
        assertNull(c.toUserInfoString());
        c.setUsername("alice");
        String userOnly = c.toUserInfoString();
        assertTrue(userOnly.startsWith("alice") && !userOnly.contains("null"), userOnly);
        c.setUsername(null);
        c.setRoles("admin");
        String rolesOnly = c.toUserInfoString();
        assertTrue(rolesOnly.endsWith("admin") && !rolesOnly.contains("null"), rolesOnly);
    }
}
