/*
 * Runs a JDK HttpServer on localhost for tests that need an HTTP peer. The constructor binds to a
 * free port and starts serving, and the handler records each request into public volatile fields.
 * Tests read those fields from their own thread and set status and answer before making the
 * request they want answered. close stops the server at once.
 */
package com.welvaren;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * A local HTTP server on a free port for tests: it keeps the last request (method, URI, headers,
 * body) and answers every request with the status and JSON body it was given.
 */
public class LocalHttpServer implements AutoCloseable {

    private final HttpServer server;
    /**
     * The fields are volatile because the server's handler thread writes them and the test thread
     * reads them; each request overwrites the previous one's values.
     */
    public volatile int status = 200;
    public volatile String answer = "{}";
    public volatile String method;
    public volatile String uri;
    public volatile String body;
    public volatile Map<String, List<String>> headers;

    public LocalHttpServer() throws IOException {
        // Port 0 makes the system pick a free port, which port() reports; backlog 0 leaves the
        // queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The context "/" matches every request path, so the recorded uri shows whatever path the
        // client used.
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI().toString();
            headers = exchange.getRequestHeaders();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length passed is the exact byte count of the answer; for an empty answer it is
            // 0, which HttpExchange treats as a chunked body rather than no body.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String port() {
        return String.valueOf(server.getAddress().getPort());
    }

    public String header(String name) {
        // The JDK Headers map normalizes key case, so any capitalization finds the header. Calling
        // this before the first request fails, because headers is still null. Only the first value
        // is returned when a header repeats.
        List<String> values = headers.get(name);
        return values != null ? values.get(0) : null;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
