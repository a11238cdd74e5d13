/*
 * STAND-IN for the licence server, which cannot be had here. It refuses every request with
 * 403 Forbidden, so no licence key is ever made. It listens on this machine only (loopback), on
 * the port of R.string.LICENCE_SERVER_URL, started by what runs it: a test makes one, and main
 * runs one on its own. It counts the requests it refused and keeps the last one's body.
 */
package za.co.lannelor.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class LicenceServerStandIn {
    private final HttpServer server;
    private final AtomicInteger refusedRequests = new AtomicInteger();
    private volatile String lastRequest;

    public LicenceServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            lastRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            refusedRequests.incrementAndGet();
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
    }

    public int refusedRequests() {
        return refusedRequests.get();
    }

    public String lastRequest() {
        return lastRequest;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new LicenceServerStandIn(Integer.parseInt(args[0]));
        System.out.println("Licence server stand-in refusing every request on 127.0.0.1:" + args[0]);
    }
}
