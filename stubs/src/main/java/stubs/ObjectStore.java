// Stand-in for an S3 / Alibaba OSS object store, for tests and the example only.
// It serves the files under one folder over HTTP on loopback (127.0.0.1): GET (whole or
// one byte range) and HEAD of /<bucket>/<key>, read from <root>/<bucket>/<key>.
// It is not the real service: no listing, no uploads, no authentication (signatures are ignored).
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ObjectStore {

    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter
            .ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");

    private final Path root;
    private final HttpServer server;
    private final ExecutorService executor;

    private ObjectStore(Path root, int port) throws IOException {
        if (!Files.isDirectory(root)) {
            throw new NoSuchFileException(root.toString(), null, "not a folder");
        }
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /** Serves the files under root on 127.0.0.1 at an ephemeral port until stop(). */
    public static ObjectStore start(Path root) throws IOException {
        return new ObjectStore(root, 0);
    }

    /** Usage: ObjectStore FOLDER [PORT]; prints the endpoint, then the server thread keeps serving. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs.ObjectStore FOLDER [PORT]");
            System.exit(2);
        }
        ObjectStore store = new ObjectStore(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(store.endpoint());
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // Neither SDK needs these, but they put the id in their exceptions and logs.
            String requestId = HexFormat.of().withUpperCase().toHexDigits(ThreadLocalRandom.current().nextLong());
            Headers headers = exchange.getResponseHeaders();
            headers.set("x-amz-request-id", requestId);
            headers.set("x-oss-request-id", requestId);
            String method = exchange.getRequestMethod();
            boolean head = method.equals("HEAD");
            if (!head && !method.equals("GET")) {
                headers.set("Allow", "GET, HEAD");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Path file = resolve(path);
            if (file == null || !Files.isRegularFile(file)) {
                // Every miss answers NoSuchKey, even when the bucket folder does not exist, where
                // S3 answers NoSuchBucket.
                notFound(exchange, path, requestId, head);
                return;
            }
            long size = Files.size(file);
            // The type is always application/octet-stream, whereas S3 returns the content type
            // stored with the object.
            headers.set("Content-Type", "application/octet-stream");
            headers.set("Last-Modified", HTTP_DATE.format(Files.getLastModifiedTime(file).toInstant()));
            headers.set("ETag", '"' + md5(file) + '"');
            headers.set("Accept-Ranges", "bytes");
            if (head) {
                headers.set("Content-Length", Long.toString(size));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            // Conditional headers such as If-None-Match and If-Modified-Since are not read, so a
            // matching GET still gets the full body with 200, where S3 answers 304. A suffix range
            // such as bytes=-500 does not match the pattern and yields the whole file, where S3
            // sends the last 500 bytes.
            long[] range = parseRange(exchange.getRequestHeaders().getFirst("Range"), size);
            if (range != null && range[0] >= size) {
                headers.set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            long start = range == null ? 0 : range[0];
            long length = range == null ? size : range[1] - range[0] + 1;
            if (range != null) {
                headers.set("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + size);
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, length > 0 ? length : -1);
            try (FileChannel channel = FileChannel.open(file)) {
                channel.transferTo(start, length, Channels.newChannel(exchange.getResponseBody()));
            }
        }
    }

    /** {first, last} of a "bytes=a-b" or "bytes=a-" header, last clamped to size - 1; null means whole file. */
    private static long[] parseRange(String header, long size) {
        Matcher matcher = RANGE.matcher(header == null ? "" : header.trim());
        if (!matcher.matches()) {
            return null;
        }
        long first = Long.parseLong(matcher.group(1));
        long last = matcher.group(2).isEmpty() ? Long.MAX_VALUE : Long.parseLong(matcher.group(2));
        return last < first ? null : new long[] {first, Math.min(last, size - 1)};
    }

    /** Maps /bucket/key... to root/bucket/key...; null when it has no key or would leave root. */
    private Path resolve(String path) {
        Path file = root;
        int segments = 0;
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                return null;
            }
            if (!segment.isEmpty() && !segment.equals(".")) {
                file = file.resolve(segment);
                segments++;
            }
        }
        file = file.normalize();
        return segments >= 2 && file.startsWith(root) ? file : null;
    }

    private static void notFound(HttpExchange exchange, String path, String requestId, boolean head)
            throws IOException {
        if (head) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String key = path.replaceFirst("^/*[^/]*/?", "").replace("&", "&amp;").replace("<", "&lt;");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                + "<Message>The specified key does not exist.</Message><Key>" + key + "</Key>"
                + "<RequestId>" + requestId + "</RequestId></Error>";
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(404, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String md5(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in.transferTo(new DigestOutputStream(OutputStream.nullOutputStream(), digest));
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("every JDK has MD5", e);
        }
    }
}
