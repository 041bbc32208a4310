/*
 * Tests that discovery drops a static instance when its /actuator answers 200 but its
 * /actuator/health answers with an error or no answer at all, and that every instance is kept when
 * the health check property is false. Each instance is a small JDK HTTP server on a free port that
 * answers the two paths with chosen statuses. The servers are collected in a list and stopped
 * after each test.
 */
package com.ixtatia.smaragd.core.discovery;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ConfigurableApplicationContext;

public class HealthFilterTest {

    private final List<HttpServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        servers.forEach(server -> server.stop(0));
    }

    @Test
    public void dropsOnlyInstancesWhoseActuatorHealthAnswersAnError() throws IOException {
        // Only this instance pairs a working actuator (200) with a failing health status (503), so
        // the filter is expected to drop it.
        int unhealthy = instance(200, 503);
        int healthy = instance(200, 200);
        int noHealthEndpoint = instance(200, 404);
        // /actuator answers 404 here, so the 503 from health is not held against this instance and
        // it stays.
        int noActuator = instance(404, 503);
        // Status 0 makes the handler throw, so the health request gets no answer at all; the
        // expectations below count this as unhealthy.
        int dropsHealthProbe = instance(200, 0);
        int silent;
        // The port comes from a socket that is closed at once, so nothing listens on it; an
        // instance that refuses connections is expected to be kept.
        try (ServerSocket socket = new ServerSocket(0)) {
            silent = socket.getLocalPort();
        }
        String name = "--spring.cloud.static.services[0].name=shop";
        String endpoints = "--spring.cloud.static.services[0].endpoints=" + String.join(",", endpoint(unhealthy),
                endpoint(healthy), endpoint(noHealthEndpoint), endpoint(noActuator), endpoint(silent), endpoint(dropsHealthProbe));

        // Results keep the configured order, minus the two instances that failed the health probe.
        assertThat(ports(name, endpoints)).containsExactly(healthy, noHealthEndpoint, noActuator, silent);
        // With the health check disabled, all six instances come back in configured order,
        // including the two that failed the probe.
        assertThat(ports(name, endpoints, "--spring.cloud.healthcheck.enabled=false"))
                .containsExactly(unhealthy, healthy, noHealthEndpoint, noActuator, silent, dropsHealthProbe);
    }

    private List<Integer> ports(String... args) {
        // Each call starts and closes its own context, so runs with different arguments share no
        // beans.
        try (ConfigurableApplicationContext context = TestApplication.run(args)) {
            return context.getBean(DiscoveryClient.class).getInstances("shop").stream()
                    .map(ServiceInstance::getPort).collect(Collectors.toList());
        }
    }

    private int instance(int actuatorStatus, int healthStatus) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path other than the two actuator paths gets 404.
            int status = path.equals("/actuator") ? actuatorStatus : path.equals("/actuator/health") ? healthStatus : 404;
            if (status == 0) {
                throw new IOException("connection dropped without an answer");
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    private static String endpoint(int port) {
        return "localhost:" + port;
    }
}
