/*
 * Tests four util helpers: StreamUtil reads and copies streams, ExceptionUtil searches cause
 * chains, ThreadUtil formats stack traces and makes daemon threads, and ServiceNameBuilder joins
 * and validates folder, service and type names. Each test uses in-memory data or its own temporary
 * file.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.CommonLogCode;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.ConnectException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilitiesTest {

    /**
     * Records that close was called without discarding the bytes, so the test can check which copy
     * methods close their output.
     */
    static class Out extends ByteArrayOutputStream {
        boolean closed;

        @Override
        public void close() {
            closed = true;
        }
    }

    @Test
    void streamsAreReadAndCopiedWhole(@TempDir Path dir) throws Exception {
        // 5000 bytes of the value 7; comparing whole arrays catches a copier that stops early or
        // drops a chunk.
        byte[] data = new byte[5000];
        Arrays.fill(data, (byte) 7);
        assertArrayEquals(data, StreamUtil.readBytesFromStream(new ByteArrayInputStream(data)));
        // With a second argument of 0 the result is empty, although the stream holds 5000 bytes.
        assertEquals(0, StreamUtil.readBytesFromStream(new ByteArrayInputStream(data), 0).length);
        Path file = Files.write(dir.resolve("f"), data);
        try (InputStream in = new FileInputStream(file.toFile())) {
            assertArrayEquals(data, StreamUtil.readBytesFromStream(in));
        }
        assertThrows(NullPointerException.class, () -> StreamUtil.readBytesFromStream(null));
        assertThrows(NullPointerException.class, () -> StreamUtil.writeBytesToStream(null, new Out()));
        Out[] outs = {new Out(), new Out(), new Out(), new Out()};
        StreamUtil.writeBytesToStream(data, outs[0]);
        StreamUtil.writeToStream(new ByteArrayInputStream(data), outs[1]);
        StreamUtil.writeToStreamNoBuffer(new ByteArrayInputStream(data), outs[2]);
        StreamUtil.writeToStreamNoClose(new ByteArrayInputStream(data), outs[3]);
        for (Out out : outs) {
            assertArrayEquals(data, out.toByteArray());
            // Only writeToStreamNoClose, used for outs[3], leaves its stream open; the other three
            // close it.
            assertEquals(out != outs[3], out.closed);
        }
    }

    @Test
    void causeChainsAreSearched() {
        InterruptedException interrupted = new InterruptedException();
        ConnectException refused = new ConnectException("Refused");
        // The chain runs from the top exception through a RuntimeException and an
        // IllegalStateException down to the ConnectException, three causes deep.
        Exception chain = new Exception("top",
                new RuntimeException(new IllegalStateException("Deep CAUSE", refused)));
        Exception wrapped = new Exception(interrupted);
        assertSame(interrupted, ExceptionUtil.getInterruptedException(wrapped));
        assertTrue(ExceptionUtil.isInterruptedException(wrapped));
        assertFalse(ExceptionUtil.isInterruptedException(chain));
        assertNull(ExceptionUtil.getInterruptedException(chain));
        assertSame(refused, ExceptionUtil.getConnectException(chain));
        assertTrue(ExceptionUtil.isConnectException(chain));
        assertFalse(ExceptionUtil.isConnectException(wrapped));
        // java.rmi.ConnectException is an IOException subclass, so getContained matches by type,
        // not by exact class.
        assertSame(refused, ExceptionUtil.getContained(chain, java.io.IOException.class));
        assertTrue(ExceptionUtil.contains(chain, IllegalStateException.class));
        assertFalse(ExceptionUtil.contains(chain, Error.class));
        // The message match ignores case and reaches nested causes: "deep cause" finds "Deep
        // CAUSE".
        assertTrue(ExceptionUtil.containsMessage(chain, "deep cause"));
        assertFalse(ExceptionUtil.containsMessage(chain, "absent"));
        // An ExecutionException is unwrapped to its cause, while a plain Exception is returned as
        // it is, even when it has a cause.
        assertSame(interrupted, ExceptionUtil.getActualCause(new ExecutionException(interrupted)));
        assertSame(wrapped, ExceptionUtil.getActualCause(wrapped));
        assertTrue(ExceptionUtil.getExceptionString(chain).contains("Deep CAUSE"));
    }

    @Test
    void stackTracesAndDaemonThreads() throws Exception {
        String trace = ThreadUtil.getStackTrace();
        // The no-argument form keeps the Thread.getStackTrace frame at its top.
        assertTrue(trace.contains("Thread.getStackTrace") && trace.contains("UtilitiesTest.stackTraces"));
        // Given a class name, the trace drops the frames above that class and starts at it, each
        // frame written as a newline and a tab followed by class.method.
        String own = ThreadUtil.getStackTrace(UtilitiesTest.class.getName());
        assertTrue(own.startsWith("\n\t" + UtilitiesTest.class.getName() + ".stackTraces"));
        assertFalse(own.contains("Thread.getStackTrace"));
        String all = ThreadUtil.getStackTraceForAllThreads();
        assertTrue(all.contains(Thread.currentThread().getName()));
        assertTrue(all.contains("stackTracesAndDaemonThreads"));
        boolean[] ran = {false};
        // The one-element array lets the lambda set a flag; joining the thread makes that write
        // visible to this thread.
        Thread thread = ThreadUtil.getDaemonThreadFactory().newThread(() -> ran[0] = true);
        assertTrue(thread.isDaemon());
        thread.start();
        thread.join();
        assertTrue(ran[0]);
    }

    @Test
    void serviceNamesAreBuiltAndValidated() throws Exception {
        // A null or empty folder and type leave just the service name.
        assertEquals("Svc", ServiceNameBuilder.buildFQServiceName(null, "Svc", null));
        assertEquals("Svc", ServiceNameBuilder.buildFQServiceName("", "Svc", ""));
        String full = ServiceNameBuilder.buildFQServiceName("Fold", "Svc", "MapServer");
        assertTrue(full.startsWith("Fold") && full.contains("Svc") && full.endsWith("MapServer"), full);
        // The key is the full name in lower case, so keys that differ only in case are the same.
        assertEquals(full.toLowerCase(),
                ServiceNameBuilder.buildFQServiceNameKey("Fold", "Svc", "MapServer"));
        // A missing service name is rejected even when a folder is given.
        assertThrows(IllegalArgumentException.class,
                () -> ServiceNameBuilder.buildFQServiceName("Fold", null, null));
        ServiceNameBuilder.validateServiceName("Svc");
        ServiceNameBuilder.validateFolderName("Fold");
        // Expected message: the invalid-name code filled with the empty-name text, which is the
        // same for null and for "".
        String empty = CommonLogCode.INVALID_SVC_NAME.params(CommonLogCode.EMPTY_NAME.message()).message();
        for (String name : new String[] {null, ""}) {
            Exception e = assertThrows(Exception.class, () -> ServiceNameBuilder.validateServiceName(name));
            assertEquals(empty, e.getMessage());
        }
    }
}
