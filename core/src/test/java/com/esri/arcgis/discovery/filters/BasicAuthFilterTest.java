/*
 * Starts an embedded Jetty server on a free loopback port with BasicAuthFilter in front of a
 * servlet that only counts its calls. It then checks that requests get 401 both without
 * credentials and with a Basic header, and that none of them reaches the servlet. BeforeEach and
 * AfterEach give each test its own server.
 */
package com.esri.arcgis.discovery.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BasicAuthFilterTest {

    /**
     * Counts calls that got past the filter; it is atomic because the servlet runs on a Jetty
     * worker thread rather than the test thread.
     */
    private final AtomicInteger reached = new AtomicInteger();
    private Server server;
    private URL url;

    @BeforeEach
    void start() throws Exception {
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        // The filter is mapped to every path for REQUEST dispatch, so it runs before the servlet
        // on each request the test sends.
        context.addFilter(new FilterHolder(new BasicAuthFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
                reached.incrementAndGet();
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        url = new URL("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/data");
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    // init finds no readable key file, so the password stays empty and no credentials can match it
    @Test
    void refusesRequestsWithAndWithoutCredentials() throws Exception {
        HttpURLConnection plain = (HttpURLConnection) url.openConnection();
        assertEquals(401, plain.getResponseCode());
        HttpURLConnection basic = (HttpURLConnection) url.openConnection();
        // Basic credentials are the Base64 form of "user:password", sent after the word "Basic" in
        // the Authorization header.
        String credentials = Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));
        basic.setRequestProperty("Authorization", "Basic " + credentials);
        assertEquals(401, basic.getResponseCode());
        // Zero shows that the filter answered both requests itself and the servlet never ran.
        assertEquals(0, reached.get());
    }
}
