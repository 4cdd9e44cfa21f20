/*
 * Runs StreamManager inside a Jetty servlet on loopback. A GET registers its response under an id
 * with writeToResponse and then blocks in await. A POST with the same id passes its request to
 * readFromRequest, which writes the body and content type out as that GET's response. The latch
 * makes the test post only after the GET has registered, and a POST with no waiting GET fails and
 * is answered 404.
 */
package com.esri.arcgis.discovery.security.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StreamManagerTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh manager and ids do not
     * carry over between tests.
     */
    private final StreamManager manager = new StreamManager();
    private final CountDownLatch waiting = new CountDownLatch(1);
    /**
     * Keeps the exception readFromRequest threw, so the test can check its message after the 404.
     */
    private final AtomicReference<Exception> readError = new AtomicReference<>();
    private Server server;
    private String base;

    @BeforeEach
    void start() throws Exception {
        // Port 0 takes any free port; base is then built from the port actually bound.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
                String id = req.getParameter("id");
                manager.writeToResponse(id, resp);
                // Counted down only after writeToResponse, so once the test sees the latch, the id
                // is registered.
                waiting.countDown();
                try {
                    // Holds the GET open for up to 5 s until the POST has written the body;
                    // returning earlier would let the container finish the response without it.
                    manager.await(id, 5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                try {
                    manager.readFromRequest(req.getParameter("id"), req);
                } catch (Exception e) {
                    readError.set(e);
                    resp.sendError(404);
                }
            }
        }), "/stream");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/stream?id=";
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    @Test
    void postBodyBecomesTheWaitingGetResponse() throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            Future<String> get = pool.submit(() -> {
                HttpURLConnection c = open("s1");
                try (InputStream in = c.getInputStream()) {
                    // Only the media type is compared, because a charset may be appended.
                    String type = c.getContentType().split(";")[0];
                    return c.getResponseCode() + " " + type + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            });
            assertTrue(waiting.await(5, TimeUnit.SECONDS));
            assertEquals(200, post("s1", "streamed body"));
            // The GET received the POST's Content-Type, text/csv, and its body with status 200.
            assertEquals("200 text/csv streamed body", get.get(5, TimeUnit.SECONDS));
            // Once the stream has finished, no merge is reported in progress for s1.
            assertFalse(manager.awaitIfMergeInProgress("s1", 1, TimeUnit.MILLISECONDS));
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void postWithoutWaitingGetFails() throws Exception {
        assertEquals(404, post("nobody", "lost"));
        // The failure message names the id that had no waiting GET.
        assertTrue(readError.get().getMessage().contains("nobody"));
        assertFalse(manager.awaitIfMergeInProgress("nobody", 1, TimeUnit.MILLISECONDS));
        // An id that was never used also reports no merge in progress.
        assertFalse(manager.awaitIfMergeInProgress("unknown", 1, TimeUnit.MILLISECONDS));
    }

    private HttpURLConnection open(String id) throws IOException {
        return (HttpURLConnection) new URL(base + id).openConnection();
    }

    private int post(String id, String body) throws IOException {
        HttpURLConnection c = open(id);
        // setDoOutput makes HttpURLConnection send this request as a POST with a body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/csv");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }
}
