/*
 * Builds a composite discovery client from up to four backend clients: ZooKeeper, Marathon,
 * OpenShift and a static file. Each backend bean exists only when its conditional annotation
 * matches, and the composite receives null for every backend that is absent, so it must work with
 * any subset. A single HealthChecker is also passed in, chosen by whether health checking is
 * enabled. Nested configurations add a health aggregator and a service registry endpoint, but only
 * when the actuator Endpoint class is on the classpath.
 */
package com.ixtatia.smaragd.core.discovery;

import com.ixtatia.smaragd.core.discovery.composite.HealthChecker;
import com.ixtatia.smaragd.core.discovery.composite.SmaragdCompositeDiscoveryClient;
import com.ixtatia.smaragd.core.discovery.composite.health.ActuatorHealthChecker;
import com.ixtatia.smaragd.core.discovery.composite.health.ConditionalOnHealthCheckDisabled;
import com.ixtatia.smaragd.core.discovery.composite.health.ConditionalOnHealthCheckEnabled;
import com.ixtatia.smaragd.core.discovery.composite.health.EmptyErrorHandlingRestTemplate;
import com.ixtatia.smaragd.core.discovery.marathon.ConditionalOnMarathonEnabled;
import com.ixtatia.smaragd.core.discovery.marathon.SmaragdMarathonDiscoveryClient;
import com.ixtatia.smaragd.core.discovery.openshift.ConditionalOnOpenshiftEnabled;
import com.ixtatia.smaragd.core.discovery.openshift.SmaragdOpenshiftDiscoveryClient;
import com.ixtatia.smaragd.core.discovery.staticconfig.ConditionalOnStaticFileEnabled;
import com.ixtatia.smaragd.core.discovery.staticconfig.SmaragdStaticDiscoveryClient;
import com.ixtatia.smaragd.core.discovery.staticconfig.StaticServices;
import com.ixtatia.smaragd.core.discovery.watchdog.WatchdogHandlers;
import com.ixtatia.smaragd.core.discovery.zookeeper.SmaragdZookeeperDiscoveryClient;

import mesosphere.marathon.client.Marathon;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.endpoint.condition.ConditionalOnEnabledEndpoint;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.health.HealthAggregator;
import org.springframework.boot.actuate.health.OrderedHealthAggregator;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.discovery.health.DiscoveryClientHealthIndicator;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryClientAutoConfiguration;
import org.springframework.cloud.client.serviceregistry.ServiceRegistry;
import org.springframework.cloud.client.serviceregistry.endpoint.ServiceRegistryEndpoint;
import org.springframework.cloud.kubernetes.discovery.KubernetesDiscoveryClient;
import org.springframework.cloud.kubernetes.registry.KubernetesRegistration;
import org.springframework.cloud.kubernetes.registry.KubernetesServiceRegistry;
import org.springframework.cloud.zookeeper.ConditionalOnZookeeperEnabled;
import org.springframework.cloud.zookeeper.discovery.ZookeeperDiscoveryClient;
import org.springframework.cloud.zookeeper.serviceregistry.ZookeeperRegistration;
import org.springframework.cloud.zookeeper.serviceregistry.ZookeeperServiceRegistry;
import org.springframework.cloud.zookeeper.serviceregistry.ZookeeperServiceRegistryAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Configuration
@PropertySources({
        // Default autoconfig for the lib
        @PropertySource("classpath:discovery-library.properties"),
        // User defined static services (!! Order matters !!)
        @PropertySource(
                value = "${spring.cloud.static.file:classpath:services-config.yml}",
                ignoreResourceNotFound = true,
                factory = YamlPropertySourceLoaderFactory.class
        )
})
@AutoConfigureBefore(SimpleDiscoveryClientAutoConfiguration.class)
// The service registry endpoint below needs the ZooKeeper registry bean to be defined first.
@AutoConfigureAfter(ZookeeperServiceRegistryAutoConfiguration.class)
@EnableConfigurationProperties({StaticServices.class, WatchdogHandlers.class})
public class SmaragdCompositeDiscoveryAutoConfiguration {

    // Defaults to /actuator when the management base path is not configured, and is handed to
    // ActuatorHealthChecker.
    @Value("${management.endpoints.web.base-path:/actuator}")
    private String managementBasePath;

    // Loaded only when actuator's Endpoint class is present, so applications without actuator get
    // no aggregator or indicator handling.
    @Configuration
    @ConditionalOnClass(Endpoint.class)
    protected static class HealthConfig {
        public HealthConfig(@Autowired(required = false) DiscoveryClientHealthIndicator indicator) {
            // notify the indicator right away instead of waiting for a registration event
            if (indicator != null) {
                indicator.onApplicationEvent(null);
            }
        }

        @Bean
        @ConditionalOnMissingBean
        public HealthAggregator healthAggregator() {
            // Created only when the application defines no HealthAggregator of its own.
            return new OrderedHealthAggregator();
        }
    }

    @Bean
    @ConditionalOnMissingBean
    EmptyErrorHandlingRestTemplate restTemplate() {
        // Backs off if any bean of this exact type already exists; the actuator health checker is
        // given whichever one is present.
        return new EmptyErrorHandlingRestTemplate();
    }

    @Bean
    @ConditionalOnHealthCheckEnabled
    HealthChecker actuatorHealthChecker(EmptyErrorHandlingRestTemplate restTemplate) {
        // Only one of this method and emptyHealthChecker should match. The composite autowires a
        // single required HealthChecker, so it needs exactly one bean of that type.
        return new ActuatorHealthChecker(restTemplate, managementBasePath);
    }

    @Bean
    @ConditionalOnHealthCheckDisabled
    HealthChecker emptyHealthChecker() {
        // Reports every service instance as healthy and makes no request.
        return serviceInstance -> true;
    }

    @ConditionalOnStaticFileEnabled
    @Bean
    public SmaragdStaticDiscoveryClient smaragdStaticDiscoveryClient(StaticServices services) {
        return new SmaragdStaticDiscoveryClient(services);
    }

    @ConditionalOnZookeeperEnabled
    @Bean
    public SmaragdZookeeperDiscoveryClient smaragdZookeeperDiscoveryClient(ZookeeperDiscoveryClient zookeeperDiscoveryClient) {
        return new SmaragdZookeeperDiscoveryClient(zookeeperDiscoveryClient);
    }

    @ConditionalOnMarathonEnabled
    @Bean
    public SmaragdMarathonDiscoveryClient smaragdMarathonDiscoveryClient(Marathon marathon) {
        return new SmaragdMarathonDiscoveryClient(marathon);
    }

    @ConditionalOnOpenshiftEnabled
    @Bean
    public SmaragdOpenshiftDiscoveryClient smaragdOpenshiftDiscoveryClient(KubernetesDiscoveryClient discoveryClient) {
        return new SmaragdOpenshiftDiscoveryClient(discoveryClient);
    }

    @Bean
    @Primary
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public SmaragdCompositeDiscoveryClient smaragdCompositeDiscoveryClient(
            @Autowired(required = false) SmaragdZookeeperDiscoveryClient zookeeper,
            @Autowired(required = false) SmaragdMarathonDiscoveryClient marathon,
            @Autowired(required = false) SmaragdOpenshiftDiscoveryClient openshift,
            @Autowired(required = false) SmaragdStaticDiscoveryClient staticDiscoveryClient,
            @Autowired HealthChecker healthChecker,
            WatchdogHandlers watchdogHandlers
    ) {
        return new SmaragdCompositeDiscoveryClient(zookeeper, marathon, openshift, staticDiscoveryClient, healthChecker,
                watchdogHandlers);
    }

    // Both endpoint methods need a ServiceRegistry bean to exist, which is why the outer class is
    // set to run after ZooKeeper's registry auto-configuration.
    @ConditionalOnBean(ServiceRegistry.class)
    @ConditionalOnClass(Endpoint.class)
    protected static class ServiceRegistryEndpointConfiguration {
        @Bean
        @ConditionalOnEnabledEndpoint
         @ConditionalOnMissingBean
         @ConditionalOnOpenshiftEnabled
         public ServiceRegistryEndpoint kubeServiceRegistryEndpoint(@Autowired(required = false) KubernetesServiceRegistry serviceRegistry,
                                                                    @Autowired(required = false)KubernetesRegistration registration) {
             ServiceRegistryEndpoint endpoint = new ServiceRegistryEndpoint(serviceRegistry);
             endpoint.setRegistration(registration);
             return endpoint;
         }

        @Bean
        @ConditionalOnEnabledEndpoint
        @ConditionalOnMissingBean
        @ConditionalOnZookeeperEnabled
        public ServiceRegistryEndpoint zooServiceRegistryEndpoint(@Autowired(required = false) ZookeeperServiceRegistry serviceRegistry,
                                @Autowired(required = false)ZookeeperRegistration registration) {
            ServiceRegistryEndpoint endpoint = new ServiceRegistryEndpoint(serviceRegistry);
            endpoint.setRegistration(registration);
            return endpoint;
        }
    }
}
