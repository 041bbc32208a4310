/*
 * Adapts the Kubernetes discovery client to the DiscoveryClient interface, wrapping each returned
 * instance in WrapperServiceInstance. Instance lookups that throw are logged at debug level and
 * reported as an empty list, so callers cannot tell a failure from an app with no instances.
 * Service listing passes straight through without that protection.
 */
package com.ixtatia.smaragd.core.discovery.openshift;

import com.ixtatia.smaragd.core.discovery.model.WrapperServiceInstance;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.kubernetes.discovery.KubernetesDiscoveryClient;

public class SmaragdOpenshiftDiscoveryClient implements DiscoveryClient {
    private static Logger log = LoggerFactory.getLogger(SmaragdOpenshiftDiscoveryClient.class);
    private KubernetesDiscoveryClient kubernetesDiscoveryClient;

    public SmaragdOpenshiftDiscoveryClient(KubernetesDiscoveryClient client) {
        this.kubernetesDiscoveryClient = client;
    }

    @Override
    public String description() {
        return null;
    }

    @Override
    public List<ServiceInstance> getInstances(String app) {
        try {
            return this.kubernetesDiscoveryClient.getInstances(app).stream()
                    .map(WrapperServiceInstance::new)
                    .collect(Collectors.toList());
        } catch(Exception e) {
            log.debug(e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    @Override
    public List<String> getServices() {
        // Exceptions from the underlying client propagate from here, unlike in getInstances.
        return kubernetesDiscoveryClient.getServices();
    }
}
