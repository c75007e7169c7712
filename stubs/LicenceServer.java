import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the licence server that EagletInstaller asks at string eaglet_auth_url: it listens
 * on that port of localhost, reads each request and refuses every one.
 * Start: java stubs/LicenceServer.java
 */
public class LicenceServer {

    public static final int PORT = 8765;

    public static volatile int requests = 0;

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            System.out.println("licence request " + exchange.getRequestURI() + ": refused");
            requests++;
            byte[] answer = "refused\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("licence server stand-in on localhost:" + PORT);
    }
}
