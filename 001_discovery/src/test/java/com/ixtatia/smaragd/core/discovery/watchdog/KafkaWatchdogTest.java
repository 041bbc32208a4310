/*
 * Tests a watchdog handler configured for a service. With the Kafka watchdog attached to the
 * static service kafka, its instances are replaced by the broker endpoints that the scheduler
 * stubs report, while other services stay as configured. It also checks that a handler class that
 * cannot be loaded aborts start-up with WatchdogCreateException in the cause chain.
 */
package com.ixtatia.smaragd.core.discovery.watchdog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixtatia.smaragd.core.discovery.TestApplication;
import com.ixtatia.smaragd.stubs.KafkaSchedulerStub;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ConfigurableApplicationContext;

public class KafkaWatchdogTest {

    /**
     * Prefix for the properties of a handler named broker: service-name picks the service it
     * watches, and class-name picks the watchdog implementation.
     */
    private static final String HANDLER = "--spring.cloud.marathon.watchdog-handlers.broker.";

    @Test
    public void brokersOfTheSchedulerReplaceTheServiceInstances() throws Exception {
        Path brokers = Paths.get(getClass().getResource("/kafka-brokers.json").toURI());
        // Both stubs serve the same kafka-brokers.json, so either one alone yields the same two
        // brokers.
        HttpServer first = KafkaSchedulerStub.start(0, brokers);
        HttpServer second = KafkaSchedulerStub.start(0, brokers);
        // The static endpoints of kafka are the two scheduler stubs, not the brokers themselves.
        try (ConfigurableApplicationContext context = TestApplication.run(
                "--spring.cloud.static.services[0].name=kafka",
                "--spring.cloud.static.services[0].endpoints=localhost:" + first.getAddress().getPort()
                        + ",localhost:" + second.getAddress().getPort(),
                "--spring.cloud.static.services[1].name=billing",
                "--spring.cloud.static.services[1].endpoints=localhost:9101",
                HANDLER + "service-name=kafka",
                HANDLER + "class-name=com.ixtatia.smaragd.core.discovery.watchdog.kafka.KafkaWatchdog")) {
            DiscoveryClient client = context.getBean(DiscoveryClient.class);
            assertThat(endpoints(client, "kafka")).containsExactly("kafka@127.0.0.1:9092", "kafka@127.0.0.1:9093");
            // billing has no handler, so its static endpoint comes back unchanged.
            assertThat(endpoints(client, "billing")).containsExactly("billing@localhost:9101");

            // round robin starts every other call on the stopped server: each must go on to the next one
            first.stop(0);
            // Three calls ensure that at least one begins on the stopped server whichever server
            // round robin starts with; each call must still yield both brokers from the live stub.
            for (int call = 0; call < 3; call++) {
                assertThat(endpoints(client, "kafka")).hasSize(2);
            }
        } finally {
            // Stopping in finally also covers an assertion failure before the first stop.
            first.stop(0);
            second.stop(0);
        }
    }

    @Test
    public void aHandlerWhoseClassDoesNotExistStopsStartUp() {
        // The class name cannot be loaded, so the context fails to start: the root cause is the
        // ClassNotFoundException, and WatchdogCreateException appears within the chain.
        assertThatThrownBy(() -> TestApplication.run(HANDLER + "service-name=kafka", HANDLER + "class-name=no.such.Watchdog"))
                .hasRootCauseInstanceOf(ClassNotFoundException.class)
                .satisfies(e -> assertThat(e).hasStackTraceContaining(WatchdogCreateException.class.getName()));
    }

    private static java.util.List<String> endpoints(DiscoveryClient client, String serviceId) {
        // Formats each instance as serviceId@host:port, so service id, host and port are all
        // checked in one string.
        return client.getInstances(serviceId).stream()
                .map(instance -> instance.getServiceId() + "@" + instance.getHost() + ":" + instance.getPort())
                .collect(Collectors.toList());
    }
}
