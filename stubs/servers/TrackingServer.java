/*
 * Stand-in for the tracking (ad measurement) server, which is not part of this project.
 * A small HTTP server on 127.0.0.1:80 (stubs/hosts points the tracking host name here): it
 * records and prints each request (method, path and parameters), answers 200 to one that carries
 * a device id, 400 to one that lacks it, and shows a plain page for the browser URL.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class TrackingServer implements HttpHandler {
    private static TrackingServer running;
    private final List<String> requests = new ArrayList<>();

    /** Starts the server once; later calls give the running one. */
    public static synchronized TrackingServer start() throws IOException {
        if (running == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            running = new TrackingServer();
            server.createContext("/", running);
            server.start();
        }
        return running;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String params = (query == null ? "" : query) + (body.isEmpty() ? "" : "&" + body);
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + params;
        System.out.println("TrackingServer: " + request);
        synchronized (requests) {
            requests.add(request);
            requests.notifyAll();
        }
        boolean complete = params.matches("(.*&)?did=[^&]+(&.*)?");
        byte[] answer = (!complete ? "missing did"
                : exchange.getRequestURI().getPath().equals("/browser") ? "<html><body>SysaVik</body></html>"
                : "OK").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(complete ? 200 : 400, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Waits up to 10 s for a request whose "METHOD /path" starts with the given text, and removes it. */
    public String take(String start) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (requests) {
            while (System.currentTimeMillis() < end) {
                for (String request : requests) {
                    if (request.startsWith(start)) {
                        requests.remove(request);
                        return request;
                    }
                }
                requests.wait(200);
            }
        }
        return null;
    }
}
