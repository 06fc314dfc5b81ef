// Stand-in for the LanvaZa ad server and tracking server, which can't be had here.
// Run: java stubs/adserver/AdServer.java PORT [FOLDER]   (FOLDER defaults to stubs/adserver/inventory)
//   /ads/ad?ad_unit_id=U  the folder's ads/U.json, with ${server} replaced by this server's root,
//                         or {"status":{"value":"no_fill"}} for a unit it doesn't have
//   /ads/config           the folder's config.json
//   /ads/ping             {"OK"}
//   any other path        the folder's file there (media), else an empty reply (beacons)
// Each request's path and query is printed and kept in requests.
package com.lanvaza.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServer {

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;
    private final Path folder;

    public AdServer(int port, Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String line = path + (query == null ? "" : "?" + query);
        requests.add(line);
        System.out.println("[ad server] " + exchange.getRequestMethod() + " " + line);

        byte[] body;
        if (path.equals("/ads/ad")) {
            Path ad = folder.resolve("ads").resolve(parameter(query, "ad_unit_id") + ".json");
            body = Files.isRegularFile(ad)
                    ? Files.readString(ad).replace("${server}", root()).getBytes(StandardCharsets.UTF_8)
                    : "{\"status\":{\"value\":\"no_fill\"}}".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/ads/ping")) {
            body = "{\"OK\"}".getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = folder.resolve(path.equals("/ads/config") ? "config.json" : path.substring(1)).normalize();
            body = file.startsWith(folder) && Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String parameter(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    public static void main(String[] args) throws IOException {
        AdServer adServer = new AdServer(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : "stubs/adserver/inventory"));
        System.out.println("Ad server at " + adServer.root() + " serving " + adServer.folder);
    }
}
