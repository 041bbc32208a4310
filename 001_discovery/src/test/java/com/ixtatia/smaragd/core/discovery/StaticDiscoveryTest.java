/*
 * Tests the static-file backend through the whole auto-configured context. The DiscoveryClient
 * bean is the SmaragdCompositeDiscoveryClient, and service ids come from the default file. A
 * different file can be chosen by property, and a missing file yields no services instead of a
 * failed start. The tests also check effects of the post-processor on the environment and the
 * beans, and that an application's own HealthAggregator bean takes the place of the default one.
 */
package com.ixtatia.smaragd.core.discovery;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixtatia.smaragd.core.discovery.composite.SmaragdCompositeDiscoveryClient;

import io.fabric8.kubernetes.client.KubernetesClient;

import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.boot.actuate.health.HealthAggregator;
import org.springframework.boot.actuate.health.OrderedHealthAggregator;
import org.springframework.boot.actuate.health.Status;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.discovery.health.DiscoveryCompositeHealthIndicator;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class StaticDiscoveryTest {

    @Test
    public void servesTheStaticFileThroughTheComposite() {
        try (ConfigurableApplicationContext context = TestApplication.run()) {
            DiscoveryClient client = context.getBean(DiscoveryClient.class);
            assertThat(client).isInstanceOf(SmaragdCompositeDiscoveryClient.class);
            // containsExactly also fixes the order of the services, alpha before beta.
            assertThat(client.getServices()).containsExactly("alpha", "beta");
            // A lookup by "ALPHA" finds the service listed as alpha, so matching of service ids
            // ignores case; ports 1 and 2 come back in file order.
            assertThat(client.getInstances("ALPHA").stream().map(ServiceInstance::getPort)
                    .collect(Collectors.toList())).containsExactly(1, 2);
            // An unknown service id yields an empty list, not null or an exception.
            assertThat(client.getInstances("unknown")).isEmpty();

            // the post-processor's rules: Spring Cloud's composite is left out, Kubernetes mirrors OpenShift
            assertThat(context.getBeansOfType(DiscoveryClient.class)).doesNotContainKey("compositeDiscoveryClient");
            // OpenShift is not enabled in this run, so the environment is expected to hold the
            // string "false"; the next line checks the consequence that no KubernetesClient bean
            // was created.
            assertThat(context.getEnvironment().getProperty("spring.cloud.kubernetes.enabled")).isEqualTo("false");
            assertThat(context.getBeansOfType(KubernetesClient.class)).isEmpty();
            // With only the static backend active, the composite discovery health reports UP.
            assertThat(context.getBean(DiscoveryCompositeHealthIndicator.class).health().getStatus())
                    .isEqualTo(Status.UP);
        }
    }

    @Test
    public void anotherFileReplacesTheDefaultAndAMissingOneIsSkipped() {
        // spring.cloud.static.file takes a Spring resource location; both the classpath: and file:
        // prefixes are accepted here.
        try (ConfigurableApplicationContext context = TestApplication.run(
                "--spring.cloud.static.file=classpath:other-services.yml")) {
            assertThat(context.getBean(DiscoveryClient.class).getServices()).containsExactly("gamma");
        }
        // A file that does not exist leaves the service list empty while the context still starts.
        try (ConfigurableApplicationContext context = TestApplication.run(
                "--spring.cloud.static.file=file:/does/not/exist.yml")) {
            assertThat(context.getBean(DiscoveryClient.class).getServices()).isEmpty();
        }
    }

    @Test
    public void aUsersHealthAggregatorReplacesTheDefault() {
        // spring.main.sources adds OwnAggregator to the application's sources, so its bean is
        // present when auto-configuration decides whether to create a default aggregator.
        try (ConfigurableApplicationContext context = TestApplication.run(
                "--spring.main.sources=" + OwnAggregator.class.getName())) {
            // isSameAs checks identity: the context must hold the very instance that OwnAggregator
            // returned.
            assertThat(context.getBean(HealthAggregator.class)).isSameAs(OwnAggregator.AGGREGATOR);
        }
    }

    @Configuration
    static class OwnAggregator {
        /**
         * Static, so the test can compare against the exact instance that the bean method
         * returned.
         */
        static final HealthAggregator AGGREGATOR = new OrderedHealthAggregator();

        @Bean
        HealthAggregator ownHealthAggregator() {
            return AGGREGATOR;
        }
    }
}
