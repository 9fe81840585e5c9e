/*
 * Stand-in for the tracker behind Dorvivia's postback URL, an ad-attribution service that can't be
 * had here. It prints each request's method, path and query as it arrives and answers 200 with an
 * empty body. Run: java stubs/TrackerStub.java PORT (listens on 127.0.0.1).
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class TrackerStub {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Tracker stand-in listening on http://127.0.0.1:" + port + "/postback");
    }
}
