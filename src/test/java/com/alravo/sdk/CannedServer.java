/*
 * Serves one fixed reply to every request so AlraVoClientTest can drive the client's envelope and
 * status handling. reply() sets the status and body that every later request gets, so the test
 * calls it before each call it checks, and close() stops the server.
 */
package com.alravo.sdk;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A server on 127.0.0.1 that answers every request with the status and body last set, and Retry-After: 30. */
final class CannedServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * volatile because reply() runs on the test thread while the handler reads these fields on the
     * server's thread.
     */
    private volatile int status;
    private volatile String body;

    CannedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Retry-After", "30");
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void reply(int status, String body) {
        this.status = status;
        this.body = body;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
