/*
 * STAND-IN for the licence server, which cannot be had here. It refuses every request with
 * 403 Forbidden, so no licence key is ever made. It listens on this machine only (loopback), on
 * the port of R.string.LICENCE_SERVER_URL, started by what runs it: a test calls start(port), and
 * main(port) runs it on its own.
 */
package za.co.lannelor.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenceServerStandIn {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("Licence server stand-in refusing every request on 127.0.0.1:" + port);
    }
}
