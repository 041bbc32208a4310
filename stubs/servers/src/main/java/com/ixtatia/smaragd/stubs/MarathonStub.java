/*
 * Stand-in for a Marathon server's app API, which cannot be had here. It answers from a JSON file
 * of apps (id, labels, tasks with appId, host, ports and healthCheckResults with alive):
 * GET /v2/apps lists them, GET /v2/apps?id=X those whose id contains X, GET /v2/apps/{id} one by
 * exact id, and an unknown id gets 404 with a JSON message.
 * Run: java -cp stub-servers.jar com.ixtatia.smaragd.stubs.MarathonStub PORT apps.json
 */
package com.ixtatia.smaragd.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class MarathonStub {

    private static final String APPS = "/v2/apps";

    private MarathonStub() {
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Marathon stand-in listening on port " + args[0]);
    }

    public static HttpServer start(int port, Path appsFile) throws IOException {
        JsonArray apps;
        try (Reader reader = Files.newBufferedReader(appsFile)) {
            apps = new Gson().fromJson(reader, JsonObject.class).getAsJsonArray("apps");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(APPS, exchange -> answer(exchange, apps));
        server.start();
        return server;
    }

    /**
     * Every HTTP method gets the same read-only answer here, whereas Marathon itself creates,
     * changes or deletes apps on POST, PUT and DELETE.
     */
    private static void answer(HttpExchange exchange, JsonArray apps) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject body = new JsonObject();
        if (path.length() <= APPS.length() + 1) {
            String filter = queryId(exchange.getRequestURI().getRawQuery());
            JsonArray matched = new JsonArray();
            for (JsonElement app : apps) {
                if (filter == null || id(app).contains(filter)) {
                    matched.add(app);
                }
            }
            body.add("apps", matched);
            send(exchange, 200, body);
            return;
        }
        String wanted = "/" + path.substring(APPS.length()).replaceAll("^/+", "");
        for (JsonElement app : apps) {
            if (id(app).equals(wanted)) {
                body.add("app", app);
                send(exchange, 200, body);
                return;
            }
        }
        body.addProperty("message", "App '" + wanted + "' does not exist");
        send(exchange, 404, body);
    }

    private static String id(JsonElement app) {
        return app.getAsJsonObject().get("id").getAsString();
    }

    /**
     * Only the id parameter is read. Marathon's label and embed parameters are ignored, so a label
     * selector does not narrow the list as it would on Marathon.
     */
    private static String queryId(String rawQuery) throws IOException {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith("id=")) {
                return URLDecoder.decode(pair.substring(3), "UTF-8");
            }
        }
        return null;
    }

    static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
