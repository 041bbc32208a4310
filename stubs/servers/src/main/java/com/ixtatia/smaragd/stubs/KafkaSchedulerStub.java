/*
 * Stand-in for the Kafka scheduler's broker API, which cannot be had here. It answers
 * GET /api/broker/list with the brokers of a JSON file:
 * {"brokers":[{"id":"0","task":{"endpoint":"host:port"}}]}; a broker that is not running has no task.
 * Run: java -cp stub-servers.jar com.ixtatia.smaragd.stubs.KafkaSchedulerStub PORT brokers.json
 */
package com.ixtatia.smaragd.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class KafkaSchedulerStub {

    private KafkaSchedulerStub() {
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Kafka scheduler stand-in listening on port " + args[0]);
    }

    public static HttpServer start(int port, Path brokersFile) throws IOException {
        JsonObject brokers;
        try (Reader reader = Files.newBufferedReader(brokersFile)) {
            brokers = new Gson().fromJson(reader, JsonObject.class);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/broker/list", exchange -> MarathonStub.send(exchange, 200, brokers));
        server.start();
        return server;
    }
}
