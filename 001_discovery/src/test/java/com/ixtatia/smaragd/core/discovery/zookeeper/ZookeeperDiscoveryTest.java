/*
 * Tests Zookeeper registration and discovery with an in-process Curator TestingServer. Two servlet
 * applications named zoo-app register on random ports, each is found through the other's
 * DiscoveryClient, and closing one removes it from the results. A property value other than true
 * is shown to leave the Zookeeper client out.
 */
package com.ixtatia.smaragd.core.discovery.zookeeper;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixtatia.smaragd.core.discovery.TestApplication;

import java.util.stream.Collectors;

import org.apache.curator.test.TestingServer;
import org.junit.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.serviceregistry.endpoint.ServiceRegistryEndpoint;
import org.springframework.context.ConfigurableApplicationContext;

public class ZookeeperDiscoveryTest {

    @Test
    public void instancesRegisterAndAreFoundThroughZookeeper() throws Exception {
        // try-with-resources closes in reverse order, so both applications shut down before the
        // Zookeeper server stops.
        try (TestingServer zookeeper = new TestingServer();
             ConfigurableApplicationContext first = start(zookeeper);
             ConfigurableApplicationContext second = start(zookeeper)) {
            DiscoveryClient client = second.getBean(DiscoveryClient.class);
            assertThat(client.getServices()).contains("zoo-app");
            // The order of the instances is not fixed, hence containsExactlyInAnyOrder.
            assertThat(ports(client)).containsExactlyInAnyOrder(port(first), port(second));
            // The service registry actuator endpoint reports the second application's registration
            // status as UP.
            assertThat(second.getBean(ServiceRegistryEndpoint.class).getStatus().getBody()).isEqualTo("UP");

            // Closing the first context deregisters it, and closing it again at the end of the try
            // block does nothing.
            first.close();
            assertThat(ports(client)).containsExactly(port(second));
        }
    }

    @Test
    public void onlyTrueTurnsZookeeperOn() {
        // "yes" does not count as true, so no SmaragdZookeeperDiscoveryClient bean is created.
        try (ConfigurableApplicationContext context = TestApplication.run("--spring.cloud.zookeeper.enabled=yes")) {
            assertThat(context.getBeansOfType(SmaragdZookeeperDiscoveryClient.class)).isEmpty();
        }
    }

    private static ConfigurableApplicationContext start(TestingServer zookeeper) {
        // A servlet application gets a real server port from server.port=0, and that is the port
        // it registers under the fixed host 127.0.0.1.
        return new SpringApplicationBuilder(TestApplication.class).web(WebApplicationType.SERVLET).run(
                "--server.port=0", "--spring.application.name=zoo-app",
                "--spring.cloud.zookeeper.enabled=TRUE",
                "--spring.cloud.zookeeper.connect-string=" + zookeeper.getConnectString(),
                "--spring.cloud.zookeeper.discovery.instance-host=127.0.0.1");
    }

    private static int port(ConfigurableApplicationContext context) {
        // Spring Boot sets local.server.port once the embedded server has started, giving the
        // random port chosen through server.port=0.
        return Integer.parseInt(context.getEnvironment().getProperty("local.server.port"));
    }

    private static java.util.List<Integer> ports(DiscoveryClient client) {
        return client.getInstances("zoo-app").stream().map(ServiceInstance::getPort).collect(Collectors.toList());
    }
}
