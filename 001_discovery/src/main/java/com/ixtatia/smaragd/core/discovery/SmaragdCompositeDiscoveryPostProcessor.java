/*
 * Runs as an environment post-processor and builds one map of discovery settings, which it
 * installs as the highest-precedence property source named smaragd-discovery. The map rewrites the
 * ZooKeeper and OpenShift switches as strict booleans and turns the Kubernetes and secrets
 * properties on exactly when OpenShift is on. When OpenShift is on, it also lists the configured
 * config maps by index, adding the application name if it is missing. Spring Cloud's own composite
 * discovery and service registry auto-configurations are excluded.
 */
package com.ixtatia.smaragd.core.discovery;

import com.ixtatia.smaragd.core.discovery.openshift.ConditionalOnOpenshiftEnabled;
import com.ixtatia.smaragd.core.discovery.openshift.OpenshiftAutoConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

public class SmaragdCompositeDiscoveryPostProcessor implements EnvironmentPostProcessor {

    private static final String ZOOKEEPER_ENABLED_PROPERTY = "spring.cloud.zookeeper.enabled";
    private static final String SPRING_APPLICATION_NAME = "spring.application.name";
    private static final String DEFAULT_APPLICATION_NAME = "";


    @Override
    public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication application) {
        MapPropertySource source = new MapPropertySource("smaragd-discovery", populateDiscoveryDefaultValues(env));
        // addFirst lets these values override every other source, including user properties. A
        // user's own spring.autoconfigure.exclude is therefore replaced, not merged.
        env.getPropertySources().addFirst(source);
    }

    private Map<String, Object> populateDiscoveryDefaultValues(ConfigurableEnvironment env) {
        Map<String, Object> runtime = new HashMap<>();
        addZookeeperProperties(env, runtime);
        addOpenshiftProperties(env, runtime);
        // Stored as a String array under the standard exclude key, so both classes are skipped
        // during auto-configuration.
        runtime.put("spring.autoconfigure.exclude",
                new String[]{
                        "org.springframework.cloud.client.discovery.composite.CompositeDiscoveryClientAutoConfiguration",
                        "org.springframework.cloud.client.serviceregistry.ServiceRegistryAutoConfiguration"
                });
        return runtime;
    }

    private void addOpenshiftProperties(ConfigurableEnvironment env, Map<String, Object> runtime) {
        boolean openshiftEnabled = isOpenshiftEnabled(env);
        String openshiftEnabledStr = String.valueOf(openshiftEnabled);
        // Both properties receive the string "true" or "false", mirroring the OpenShift switch.
        runtime.put(ConditionalOnOpenshiftEnabled.OPENSHIFT_KUBERNETES_PROPERTY, openshiftEnabledStr);
        runtime.put(ConditionalOnOpenshiftEnabled.OPENSHIFT_SECRETS_PROPERTY, openshiftEnabledStr);

        if (openshiftEnabled) {
            String applicationName = getApplicationName(env);
            AtomicInteger position = new AtomicInteger(0);
            AtomicBoolean appNameConfigFound = new AtomicBoolean(false);

            // Config maps are written to consecutive indexed keys. For example, maps [a, b] and
            // application name c give 0=a, 1=b and 2=c. With application name a, only 0=a and 1=b
            // are written. Atomic holders are used because a lambda can only capture effectively
            // final locals.
            OpenshiftAutoConfiguration.getAllConfigMapsConfigured(env).forEach(configMap -> {
                        if (configMap.equals(applicationName)) {
                            appNameConfigFound.set(true);
                        }
                        runtime.put(
                                OpenshiftAutoConfiguration.getConfigMapPropertyKeyAtPosition(position.getAndIncrement()),
                                configMap
                        );
                    }
            );
            if (!appNameConfigFound.get()) {
                // position already points one past the last config map, so the application name
                // lands at the next free index.
                runtime.put(OpenshiftAutoConfiguration.getConfigMapPropertyKeyAtPosition(position.get()),
                        applicationName);
            }

        }
    }

    private String getApplicationName(ConfigurableEnvironment env) {
        return Optional.ofNullable(env.getProperty(SPRING_APPLICATION_NAME)).orElse(DEFAULT_APPLICATION_NAME);
    }

    private void addZookeeperProperties(ConfigurableEnvironment env, Map<String, Object> runtime) {
        // Stored as a Boolean object, unlike the OpenShift values, which are stored as strings.
        runtime.put(ZOOKEEPER_ENABLED_PROPERTY, isZookeeperEnabled(env));
    }


    private boolean isZookeeperEnabled(ConfigurableEnvironment env) {
        // Any value other than "true" in any letter case, including an absent property, gives
        // false. ZooKeeper stays off unless it is explicitly enabled.
        return "true".equalsIgnoreCase(env.getProperty(ZOOKEEPER_ENABLED_PROPERTY));
    }

    private boolean isOpenshiftEnabled(ConfigurableEnvironment env) {
        return "true".equalsIgnoreCase(env.getProperty(ConditionalOnOpenshiftEnabled.OPENSHIFT_ENABLED_PROPERTY));
    }

}
