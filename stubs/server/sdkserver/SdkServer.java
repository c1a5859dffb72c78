/*
 * Stand-in for the SDK server that SdkCore.init asks for an app's remote config; the real one can't
 * be had here. It serves GET /config?pkg=NAME with the JSON config in DIR/NAME.json, and 404 for a
 * package it has no file for. It keeps no keys: as a stand-in for the licence-style key check it
 * always answers verified false, whatever apiKey is sent.
 *
 * Run: java stubs/server/sdkserver/SdkServer.java PORT DIR
 */
package sdkserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class SdkServer {

    public static HttpServer start(int port, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config", exchange -> {
            String pkg = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("pkg=")) pkg = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
            }
            Path file = pkg == null ? null : dir.resolve(pkg + ".json");
            byte[] body = file != null && Files.isRegularFile(file)
                    ? ("{\"verified\":false,\"config\":" + Files.readString(file) + "}").getBytes(StandardCharsets.UTF_8)
                    : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("SDK server stand-in on 127.0.0.1:" + args[0] + ", configs from " + args[1]);
    }
}
