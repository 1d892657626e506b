/*
 * Runs HttpRunnable.run synchronously on the test thread against an in-process HttpServer on a
 * free loopback port. Each request the server sees and each callback the runnable makes are
 * recorded as strings. The server answers /track with 201 and a padded JSON body, and any other
 * path with 404.
 */
package com.king.amp.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The POST against a local HTTP server, an error status and a refused connection. */
public class HttpRunnableTest {
    private HttpServer server;
    private final List<String> received = new ArrayList<>();
    private final List<String> completed = new ArrayList<>();
    private final HttpCallback callback = (id, status, body) -> completed.add(id + " " + status + " " + body);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean known = exchange.getRequestURI().getPath().equals("/track");
            // The body has spaces and line breaks around and inside it, but the expected callback
            // body has none, so the test expects the runnable to drop that whitespace.
            byte[] body = (known ? " {\"ok\":\n true} \n" : "no such path").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 201 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void postReportsStatusAndBody() {
        new HttpRunnable("r1", url("/track"), "application/json", "{\"event\":1}", callback).run();
        assertEquals(List.of("POST application/json {\"event\":1}"), received);
        assertEquals(List.of("r1 201 {\"ok\":true}"), completed);
    }

    @Test
    public void errorStatusAndRefusedConnectionReportMinusOne() throws Exception {
        new HttpRunnable("r2", url("/unknown"), "text/plain", "x", callback).run();
        // A 404 is expected to report -1 with the request URL as the message, not the 404 body.
        assertEquals("r2 -1 " + url("/unknown"), completed.get(0));

        int closedPort;
        // Closing the socket right after binding it leaves a port with no listener, so the
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        new HttpRunnable("r3", "http://127.0.0.1:" + closedPort + "/track", "text/plain", "x", callback).run();
        assertTrue(completed.get(1), completed.get(1).startsWith("r3 -1 Connection refused"));
    }
}
