/*
 * Covers LogUtil writing to the standard streams when no logger is given, the field order in
 * LogMessage's text, LogConfig's rules for log folders, its file age and its defaults, and
 * LogQueryFilter reading codes, process ids and users from JSON and applying them for each query
 * type. The tests share only the per-test temp folder.
 */
package com.esri.arcgis.discovery.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingTest {

    @TempDir
    Path dir;

    @Test
    void logUtilWithoutLoggerWritesToStandardStreams() {
        // The original streams are put back in finally, so a failing call cannot leave System.out
        // redirected for later tests.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(outBytes, true));
            System.setErr(new PrintStream(errBytes, true));
            // With a null logger, debug text goes to stdout with a line separator, and a throwable
            // goes to stderr as a stack trace.
            LogUtil.logDebug(null, "debug text");
            LogUtil.logThrowable(null, new IllegalStateException("boom"));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertTrue(outBytes.toString().contains("debug text" + System.lineSeparator()));
        assertTrue(errBytes.toString().startsWith("java.lang.IllegalStateException: boom"));
        // Trace lines start with a tab and "at"; this class appears because the exception was
        // created in this test.
        assertTrue(errBytes.toString().contains("\tat " + getClass().getName()));
    }

    @Test
    void logMessageTextHoldsEveryFieldInOrder() {
        LogMessage m = new LogMessage();
        m.setTime("time-1");
        m.setLevel(Level.INFO);
        m.setCode(4242);
        m.setSource("source-1");
        m.setProcess("proc-1");
        m.setThread("thread-1");
        m.setMethodName("method-1");
        m.setMachine("host-1");
        m.setUser("user-1");
        m.setElapsed("2.5");
        m.setMessage("message-1");
        String text = m.toString();
        // Each indexOf search starts where the last match was found, so the loop checks order as
        // well as presence; the machine name is expected upper-cased, as HOST-1.
        int at = 0;
        for (String part : new String[] {"time-1", "INFO", "4242", "source-1", "proc-1", "thread-1", "method-1",
                "HOST-1", "user-1", "2.5", "message-1"}) {
            at = text.indexOf(part, at);
            assertTrue(at >= 0, part + " missing or out of order in " + text);
        }
        // The text ends with "\n" itself, not with the platform line separator.
        assertTrue(text.endsWith("\n"));
    }

    @Test
    void validLogDirRules() throws Exception {
        // Null, empty and relative paths are refused. A missing absolute folder is created with
        // its missing parent and accepted, an existing folder is accepted again, and a regular
        // file is refused.
        assertFalse(LogConfig.isValidLogDir(null));
        assertFalse(LogConfig.isValidLogDir(""));
        assertFalse(LogConfig.isValidLogDir("relative" + File.separator + "logs"));
        Path missing = dir.resolve("a").resolve("logs");
        assertTrue(LogConfig.isValidLogDir(missing.toString()));
        assertTrue(Files.isDirectory(missing));
        assertTrue(LogConfig.isValidLogDir(missing.toString()));
        Path file = Files.createFile(dir.resolve("file.txt"));
        assertFalse(LogConfig.isValidLogDir(file.toString()));
    }

    @Test
    void logDirEndsWithSeparatorAndHoldsErrorReportsPerHost() {
        String logs = dir.resolve("logs").toString();
        LogConfig config = new LogConfig();
        config.setLogDir(logs);
        // setLogDir adds a trailing separator when it is missing and does not double one that is
        // already there.
        assertEquals(logs + File.separator, config.getLogDir());
        config.setLogDir(logs + File.separator);
        assertEquals(logs + File.separator, config.getLogDir());
        // Error reports for a machine go under logDir/<host>/.
        assertTrue(config.getErrorReportsDirOnMachine("host1").startsWith(logs + File.separator + "host1" + File.separator));
    }

    @Test
    void oldestFileAgeFollowsMaxLogFileAge() {
        LogConfig config = new LogConfig();
        config.setMaxLogFileAge(0);
        // An age of 0 gives 0 rather than the current time.
        assertEquals(0L, config.oldestFileAgeInMillis());
        config.setMaxLogFileAge(3);
        // The lower bound is taken before the call and the upper bound after it, so the result
        // must lie between those two instants shifted back three days.
        long before = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3);
        long oldest = config.oldestFileAgeInMillis();
        assertTrue(oldest >= before && oldest <= System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3));
    }

    @Test
    void defaultLogConfig() {
        String logs = dir.resolve("logs").toString();
        String stats = dir.resolve("stats").toString();
        LogConfig config = LogConfig.defaultLogConfig(logs, stats);
        assertEquals(logs + File.separator, config.getLogDir());
        // The statistics folder is kept as given, with no separator added, unlike the log folder.
        assertEquals(stats, config.getStatisticsDir());
        assertTrue(config.getStatConfig().getStatsEnabled());
        // a missing log folder is tolerated and leaves the folder unset
        assertNull(LogConfig.defaultLogConfig(null, stats).getLogDir());
    }

    @Test
    void queryFilterReadsCodesFromJsonArray() {
        // The "x" entry is skipped, so only the integers 100 and 200 become codes.
        JSONArray codes = new JSONArray().put(100).put("x").put(200);
        String json = new JSONObject().put(LogQueryFilter.CODES_KEY, codes).toString();
        assertEquals(Set.of(100, 200), new LogQueryFilter(json, LogQueryType.SERVER).getCodes());
    }

    @Test
    void serverFilterChecksCodeAndProcessId() {
        // The same array serves as both the code list and the process id list.
        JSONArray values = new JSONArray().put(100).put(200);
        String json = new JSONObject().put(LogQueryFilter.CODES_KEY, values).put(LogQueryFilter.PIDS_KEY, values)
                .toString();
        LogQueryFilter filter = new LogQueryFilter(json, LogQueryType.SERVER);
        // A message passes only when its code is in the code list and its process parses to an id
        // in the id list; a process that is not a number fails the check rather than throwing.
        assertTrue(filter.doesMessagePass(message(100, "200", "")));
        assertFalse(filter.doesMessagePass(message(300, "200", "")));
        assertFalse(filter.doesMessagePass(message(100, "300", "")));
        assertFalse(filter.doesMessagePass(message(100, "not a pid", "")));
    }

    @Test
    void portalFilterChecksUser() {
        JSONArray users = new JSONArray().put("alice").put("bob");
        String json = new JSONObject().put(LogQueryFilter.USERS_KEY, users).toString();
        LogQueryFilter filter = new LogQueryFilter(json, LogQueryType.PORTAL);
        // Only a user list is given, so the result depends on whether the user is in that list.
        assertTrue(filter.doesMessagePass(message(7, "1", "alice")));
        assertFalse(filter.doesMessagePass(message(7, "1", "carol")));
    }

    /**
     * Sets only the fields the filters read; the other fields are left unset.
     */
    private static LogMessage message(int code, String process, String user) {
        LogMessage m = new LogMessage();
        m.setCode(code);
        m.setProcess(process);
        m.setUser(user);
        return m;
    }
}
