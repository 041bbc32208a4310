/*
 * Tests Marathon discovery against a stub Marathon server fed from marathon-apps.json. It covers
 * the services and instances found through the DiscoveryClient, the actuator extension's view of
 * them, and the result once the server has stopped. It also checks conversion between service ids
 * and Marathon app ids, and the rule MarathonPing applies to decide whether a server is alive.
 */
package com.ixtatia.smaragd.core.discovery.marathon;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixtatia.smaragd.core.discovery.TestApplication;
import com.ixtatia.smaragd.core.discovery.marathon.actuator.MarathonEndpointExtension;
import com.ixtatia.smaragd.core.discovery.marathon.ribbon.MarathonPing;
import com.ixtatia.smaragd.core.discovery.marathon.ribbon.MarathonServer;
import com.ixtatia.smaragd.core.discovery.marathon.utils.ServiceIdConverter;
import com.ixtatia.smaragd.stubs.MarathonStub;
import com.netflix.loadbalancer.Server;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import mesosphere.marathon.client.model.v2.HealthCheckResults;

import org.junit.Test;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ConfigurableApplicationContext;

public class MarathonDiscoveryTest {

    @Test
    public void findsHealthyTasksOfMarathonApps() throws Exception {
        // Port 0 lets the stub bind a free port, which is then passed to the context as
        // spring.cloud.marathon.endpoint.
        HttpServer marathon = MarathonStub.start(0, Paths.get(getClass().getResource("/marathon-apps.json").toURI()));
        // Marathon must be turned on explicitly, because its condition does not match when the
        // property is unset.
        try (ConfigurableApplicationContext context = TestApplication.run("--spring.cloud.marathon.enabled=true",
                "--spring.cloud.marathon.endpoint=http://localhost:" + marathon.getAddress().getPort())) {
            DiscoveryClient client = context.getBean(DiscoveryClient.class);
            // Service ids are the app ids converted by ServiceIdConverter, so /shop/cart shows up
            // as shop.cart.
            assertThat(client.getServices()).contains("shop.cart", "shop.cart-v2");

            List<ServiceInstance> cart = client.getInstances("shop.cart");
            // Ports 9501 and 9502 are expected, and each instance carries the app's service id and
            // its metadata, here the team label checkout.
            assertThat(ports(cart)).containsExactly(9501, 9502);
            assertThat(cart).allMatch(instance -> instance.getServiceId().equals("shop.cart")
                    && "checkout".equals(instance.getMetadata().get("team")));
            // no app "/cart": the id filter finds the apps whose id contains it
            assertThat(ports(client.getInstances("cart"))).containsExactly(9501, 9502, 9511);
            // An id that matches no app yields an empty list.
            assertThat(client.getInstances("unknown")).isEmpty();
            // getBody returns the MarathonData built by MarathonEndpoint, which is checked only
            // through its Lombok toString.
            Object marathonData = context.getBean(MarathonEndpointExtension.class).invoke().getBody();
            // port=9511 belongs to shop.cart-v2, since the "cart" filter adds it beside
            // shop.cart's 9501 and 9502, so instances of both apps are listed.
            assertThat(marathonData.toString()).contains("apps=[shop.cart, shop.cart-v2]", "port=9511");

            // With the stub stopped, the same lookup is expected to return an empty list instead
            // of throwing or serving the earlier instances.
            marathon.stop(0);
            assertThat(client.getInstances("shop.cart")).isEmpty();
        } finally {
            // Runs even when an assertion fails before the stop above, so the stub is shut down
            // either way.
            marathon.stop(0);
        }
    }

    @Test
    public void serviceIdsAndAppIdsConvertBothWays() {
        assertThat(ServiceIdConverter.convertToMarathonId("shop.cart")).isEqualTo("/shop/cart");
        // The hyphen in cart-v2 is left alone; only slashes become dots, and the leading one is
        // dropped.
        assertThat(ServiceIdConverter.convertToServiceId("/shop/cart-v2")).isEqualTo("shop.cart-v2");
    }

    @Test
    public void onlyAMarathonServerWithPassingChecksIsAlive() {
        // MarathonPing is used without any context; the four cases below trace its verdict.
        MarathonPing ping = new MarathonPing();
        // Every check is alive, so the server is alive.
        assertThat(ping.isAlive(new MarathonServer("h", 1, Arrays.asList(check(true), check(true))))).isTrue();
        // One failing check out of two makes the server dead.
        assertThat(ping.isAlive(new MarathonServer("h", 1, Arrays.asList(check(true), check(false))))).isFalse();
        // An empty result list counts as not alive, in line with
        // MarathonServer.isHealthChecksPassing, which needs at least one result.
        assertThat(ping.isAlive(new MarathonServer("h", 1, Collections.emptyList()))).isFalse();
        // A plain Ribbon Server carries no Marathon results and is expected to be reported as not
        // alive.
        assertThat(ping.isAlive(new Server("h", 1))).isFalse();
    }

    private static HealthCheckResults check(boolean alive) {
        // Only the alive flag is set; the other fields of the result keep their defaults.
        HealthCheckResults result = new HealthCheckResults();
        result.setAlive(alive);
        return result;
    }

    private static List<Integer> ports(List<ServiceInstance> instances) {
        return instances.stream().map(ServiceInstance::getPort).collect(Collectors.toList());
    }
}
