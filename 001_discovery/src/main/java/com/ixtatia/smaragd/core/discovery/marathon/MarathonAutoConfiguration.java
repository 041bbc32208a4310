/*
 * Registers Marathon beans once Marathon is enabled: a client for the Marathon REST API and, when
 * actuator's Endpoint annotation is on the classpath, an actuator endpoint plus its extension that
 * report what SmaragdMarathonDiscoveryClient finds. The endpoint bean takes that discovery client
 * bean as its argument, and the extension is created only when an endpoint bean exists.
 */
package com.ixtatia.smaragd.core.discovery.marathon;

import com.ixtatia.smaragd.core.discovery.marathon.actuator.MarathonEndpoint;
import com.ixtatia.smaragd.core.discovery.marathon.actuator.MarathonEndpointExtension;

import mesosphere.marathon.client.Marathon;
import mesosphere.marathon.client.MarathonClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.endpoint.condition.ConditionalOnEnabledEndpoint;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnMarathonEnabled
public class MarathonAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public Marathon marathon(@Value("${spring.cloud.marathon.endpoint:http://localhost:8080}") String endpoint) {
        return MarathonClient.getInstance(endpoint);
    }

    /**
     * Nested so that the Endpoint class check guards only the actuator beans; the Marathon client
     * bean above does not depend on it.
     */
    @Configuration
    @ConditionalOnClass(Endpoint.class)
    protected static class MarathonHealthConfig {

        @Bean
        @ConditionalOnMissingBean
        @ConditionalOnEnabledEndpoint
        public MarathonEndpoint marathonEndpoint(SmaragdMarathonDiscoveryClient client) {
            return new MarathonEndpoint(client);
        }

        @Bean
        @ConditionalOnMissingBean
        @ConditionalOnBean(MarathonEndpoint.class)
        public MarathonEndpointExtension marathonEndpointExtension(MarathonEndpoint endpoint) {
            return new MarathonEndpointExtension(endpoint);
        }
    }
}
