/*
 * Registers the OpenShift actuator endpoint and its web extension when OpenShift is enabled,
 * ordered ahead of the service registry auto-configuration, and offers static helpers that read
 * configured config map names from the Spring Environment. The endpoint bean needs
 * StandardPodUtils and SmaragdOpenshiftDiscoveryClient beans supplied elsewhere in the context,
 * and the extension bean is created only once an endpoint bean exists. Config map names are stored
 * as indexed properties, and the helper streams them lazily until it reaches the first missing
 * index.
 */
package com.ixtatia.smaragd.core.discovery.openshift;

import com.ixtatia.smaragd.core.discovery.openshift.actuator.OpenshiftEndpoint;
import com.ixtatia.smaragd.core.discovery.openshift.actuator.OpenshiftEndpointExtension;

import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.springframework.boot.actuate.autoconfigure.endpoint.condition.ConditionalOnEnabledEndpoint;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.client.serviceregistry.ServiceRegistryAutoConfiguration;
import org.springframework.cloud.kubernetes.StandardPodUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
@ConditionalOnOpenshiftEnabled
@AutoConfigureBefore(ServiceRegistryAutoConfiguration.class)
public class OpenshiftAutoConfiguration {

    /**
     * Also guarded by the actuator Endpoint class, so applications without actuator skip both
     * beans.
     */
    @Configuration
    @ConditionalOnClass(Endpoint.class)
    @ConditionalOnOpenshiftEnabled
    protected static class OpenshiftHealthConfig {

        @Bean
        @ConditionalOnMissingBean
        @ConditionalOnEnabledEndpoint
        public OpenshiftEndpoint openshiftEndpoint(StandardPodUtils pod, SmaragdOpenshiftDiscoveryClient client) {
            return new OpenshiftEndpoint(pod,  client);
        }

        /**
         * If the endpoint above is disabled and no other OpenshiftEndpoint bean exists, no
         * extension is registered.
         */
        @Bean
        @ConditionalOnMissingBean
        @ConditionalOnBean(OpenshiftEndpoint.class)
        public OpenshiftEndpointExtension openshiftEndpointExtension(OpenshiftEndpoint endpoint) {
            return new OpenshiftEndpointExtension(endpoint);
        }
    }

    /**
     * For position 2 this yields spring.cloud.kubernetes.config.sources[2].name.
     */
    public static String getConfigMapPropertyKeyAtPosition(int position) {
        return ConditionalOnOpenshiftEnabled.OPENSHIFT_CONFIGMAP_SOURCES_PROPERTY + "[" + position + "].name";
    }

    /**
     * The stream is sequential: with sources[0] and sources[1] set, sources[2] missing and
     * sources[3] set, it yields two names and never reaches sources[3].
     */
    public static Stream<String> getAllConfigMapsConfigured(Environment env) {
        return StreamSupport.stream(new SequenceConfigMapKeySupplier(env), false);
    }

    /**
     * Yields the configured config map names in order until the first missing position.
     */
    private static class SequenceConfigMapKeySupplier extends Spliterators.AbstractSpliterator<String> {

        private final Environment environment;
        /**
         * The counter advances on every lookup, including the one that finds nothing, so each
         * supplier instance can be used only once.
         */
        private final AtomicInteger position = new AtomicInteger(0);

        SequenceConfigMapKeySupplier(Environment env) {
            // The size is reported as unknown and no characteristics are declared.
            super(Long.MAX_VALUE, 0);
            this.environment = env;
        }

        @Override
        public boolean tryAdvance(Consumer<? super String> consumer) {
            String cfgMap = getNextConfigMap();
            if (cfgMap != null) {
                consumer.accept(cfgMap);
                return true;
            }
            // A missing property ends the stream.
            return false;
        }

        private String getNextConfigMap() {
            return environment.getProperty(OpenshiftAutoConfiguration.getConfigMapPropertyKeyAtPosition(position.getAndIncrement()));
        }
    }
}
