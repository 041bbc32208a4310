/*
 * Tests OpenShift discovery and config map loading against a mock Kubernetes API server seeded
 * from kube-objects.yml, and the rules for which config map names are read from the environment.
 * The static helpers of OpenshiftAutoConfiguration run directly on a MockEnvironment. The
 * post-processor is invoked by hand to show where the application's own config map lands in the
 * list.
 */
package com.ixtatia.smaragd.core.discovery.openshift;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixtatia.smaragd.core.discovery.SmaragdCompositeDiscoveryPostProcessor;
import com.ixtatia.smaragd.core.discovery.TestApplication;
import com.ixtatia.smaragd.core.discovery.openshift.actuator.OpenshiftEndpointExtension;
import com.ixtatia.smaragd.stubs.KubernetesApiStub;

import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;

import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.mock.env.MockEnvironment;

public class OpenshiftDiscoveryTest {

    @Test
    public void findsKubernetesServicesAndReadsTheirConfigMaps() {
        // Port 0 makes the mock server choose a free port, which then becomes the Kubernetes
        // master URL.
        KubernetesMockServer kubernetes = KubernetesApiStub.start(0, getClass().getResourceAsStream("/kube-objects.yml"));
        // The application name and the config source named extra are the config map names whose
        // properties greeting.text and extra.flag are read at the end.
        try (ConfigurableApplicationContext context = TestApplication.run("--spring.application.name=smaragd-example",
                "--spring.cloud.openshift.enabled=true",
                "--spring.cloud.kubernetes.client.master-url=http://localhost:" + kubernetes.getPort(),
                "--spring.cloud.kubernetes.client.namespace=test",
                "--spring.cloud.kubernetes.config.sources[0].name=extra")) {
            DiscoveryClient client = context.getBean(DiscoveryClient.class);
            assertThat(client.getServices()).contains("orders", "payments");
            // The hosts of orders are expected in exactly this order.
            assertThat(client.getInstances("orders").stream().map(ServiceInstance::getHost)
                    .collect(Collectors.toList())).containsExactly("127.0.0.1", "127.0.0.2");
            // An unknown service id yields an empty list.
            assertThat(client.getInstances("unknown")).isEmpty();
            Object openshiftData = context.getBean(OpenshiftEndpointExtension.class).invoke().getBody();
            // The endpoint data's toString shows podInfo=null and insideOpenshift=false, as
            // expected for a process running outside OpenShift, and port 9702 among the listed
            // instances.
            assertThat(openshiftData.toString()).contains("podInfo=null, insideOpenshift=false, apps=[orders, payments]", "port=9702");

            Environment env = context.getEnvironment();
            // Properties from the config maps are expected in the context's Environment once
            // start-up has finished.
            assertThat(env.getProperty("greeting.text")).isEqualTo("hello from the config map");
            assertThat(env.getProperty("extra.flag")).isEqualTo("on");
        } finally {
            kubernetes.destroy();
        }
    }

    @Test
    public void configMapsStopAtTheFirstMissingIndex() {
        // Positions 0 and 2 are set, but position 1 is not.
        MockEnvironment env = new MockEnvironment()
                .withProperty(OpenshiftAutoConfiguration.getConfigMapPropertyKeyAtPosition(0), "a")
                .withProperty(OpenshiftAutoConfiguration.getConfigMapPropertyKeyAtPosition(2), "c");
        // Reading stops at the first missing index, so "c" at position 2 is never reached.
        assertThat(OpenshiftAutoConfiguration.getAllConfigMapsConfigured(env)).containsExactly("a");
    }

    @Test
    public void theApplicationsConfigMapIsAddedOnceAfterTheConfiguredOnes() {
        // Application name c is not among a and b, so it is appended last.
        assertThat(configMaps("c")).containsExactly("a", "b", "c");
        // Name b is already configured at position 1, so it is not added a second time.
        assertThat(configMaps("b")).containsExactly("a", "b");
    }

    private static Object[] configMaps(String applicationName) {
        MockEnvironment env = new MockEnvironment()
                .withProperty("spring.cloud.openshift.enabled", "TRUE")
                .withProperty("spring.application.name", applicationName)
                .withProperty(OpenshiftAutoConfiguration.getConfigMapPropertyKeyAtPosition(0), "a")
                .withProperty(OpenshiftAutoConfiguration.getConfigMapPropertyKeyAtPosition(1), "b");
        // Null is passed for the SpringApplication argument; these cases depend on
        // postProcessEnvironment working from the environment alone.
        new SmaragdCompositeDiscoveryPostProcessor().postProcessEnvironment(env, null);
        // The resulting names are read back with the same helper used in the previous test.
        return OpenshiftAutoConfiguration.getAllConfigMapsConfigured(env).toArray();
    }
}
