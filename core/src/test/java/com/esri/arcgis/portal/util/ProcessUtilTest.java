/*
 * Runs real programs through ProcessUtil, so sh, ls, echo and true must be on the path. The tests
 * cover starting a program in a folder and piping its output, waiting for an exit code, collecting
 * command output, and parsing an integer result. They also check the pid file under PathFinder's
 * pids folder and RMIUtil's named ports in a properties file.
 */
package com.esri.arcgis.portal.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessUtilTest {
    @TempDir
    Path dir;

    @Test
    void execProcessPipesTheOutputOfAProgramRunInTheHomeFolder() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The expected text holds the pwd line followed by the stderr line, so with these
        // arguments stderr reaches out as well; the folder is compared in its resolved form.
        Pipe pipe = ProcessUtil.execProcess(dir.toString(), "sh", new String[] {"-c", "pwd; echo oops >&2"}, true, out);
        // Pipe is waited on like a thread, for up to 5 s, so the whole output has been copied
        // before out is read.
        pipe.join(5000);
        assertFalse(pipe.isAlive());
        assertEquals(dir.toRealPath() + "\noops\n", out.toString());
    }

    @Test
    void waitForProcessExecReturnsTheFinishedProcess() throws Exception {
        ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(dir.toString(), "sh", new String[] {"-c", "exit 3"});
        // The process comes back already finished, so exitValue gives 3 without throwing.
        assertEquals(3, ProcessUtil.waitForProcessExec(pb, OutputStream.nullOutputStream()).exitValue());
    }

    @Test
    void runCommandGathersStdoutThenStderr() throws Exception {
        Path file = Files.createFile(dir.resolve("present"));
        String missing = dir.resolve("missing").toString();
        String out = ProcessUtil.runCommand("ls " + file + " " + missing);
        // ls writes the present file to stdout and an error naming the missing one to stderr; the
        // result begins with "[", the file and a comma, so stdout comes first.
        assertTrue(out.startsWith("[" + file + ", ") && out.contains(missing), out);
        assertEquals("", ProcessUtil.runCommand("true"));
        // A program that cannot be started gives an empty string, not an exception.
        assertEquals("", ProcessUtil.runCommand(dir.resolve("no-program").toString()));
    }

    @Test
    void runIntCommandFallsBackToTheDefault() {
        assertEquals(42, ProcessUtil.runIntCommand(new String[] {"echo", "42"}, -1));
        // Output that is not an integer, or a program that cannot run, gives the default -1.
        assertEquals(-1, ProcessUtil.runIntCommand(new String[] {"echo", "forty"}, -1));
        assertEquals(-1, ProcessUtil.runIntCommand(new String[] {dir.resolve("no-program").toString()}, -1));
    }

    @Test
    void pidFileIsWrittenAndDeleted() throws Exception {
        // This test writes to the real pids folder that PathFinder reports, not to dir.
        File pids = new File(PathFinder.getPidsDir(false));
        String pid = ProcessUtil.writePidFile("owner");
        // the pid is cut by a hidden separator: only a prefix of the runtime name is checked
        assertTrue(ManagementFactory.getRuntimeMXBean().getName().startsWith(pid), pid);
        File[] written = pids.listFiles((d, n) -> n.startsWith(pid));
        assertEquals(1, written.length);
        assertEquals("owner", Files.readString(written[0].toPath()));
        assertTrue(ProcessUtil.deletePidFile());
        assertEquals(0, pids.listFiles((d, n) -> n.startsWith(pid)).length);
        // Deleting again, with no file left, still returns true.
        assertTrue(ProcessUtil.deletePidFile());
    }

    @Test
    void rmiPortsAreKeptInTheEtcFolder() throws Exception {
        String etc = dir.toString();
        // With no properties file yet, the result is empty rather than an error.
        assertTrue(RMIUtil.readRMIProperties(etc).isEmpty());
        RMIUtil.writePortToRMIProperties("registry", 4000, etc);
        RMIUtil.writePortToRMIProperties("server", 4001, etc);
        Properties props = RMIUtil.readRMIProperties(etc);
        assertEquals("4000", props.getProperty("registry"));
        assertEquals("4001", props.getProperty("server"));
    }
}
