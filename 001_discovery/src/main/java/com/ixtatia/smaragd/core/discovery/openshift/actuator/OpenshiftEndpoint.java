/*
 * Actuator endpoint with id openshift whose read operation reports the current pod, whether the
 * application runs inside Kubernetes, the known service names and the instances of each service,
 * gathered through the wrapping discovery client.
 */
package com.ixtatia.smaragd.core.discovery.openshift.actuator;

import com.ixtatia.smaragd.core.discovery.openshift.SmaragdOpenshiftDiscoveryClient;

import io.fabric8.kubernetes.api.model.Pod;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.kubernetes.StandardPodUtils;

@Endpoint(id = "openshift")
public class OpenshiftEndpoint {

    private StandardPodUtils podUtils;
    private SmaragdOpenshiftDiscoveryClient client;

    public OpenshiftEndpoint(StandardPodUtils podUtils, SmaragdOpenshiftDiscoveryClient client) {
        this.podUtils = podUtils;
        this.client = client;
    }

    @ReadOperation
    OpenshiftData invoke() {
        // The service list is fetched twice, here and in buildInstances, so apps and instances may
        // disagree if services change between the two calls.
        return OpenshiftData.builder()
                .podInfo(podUtils.currentPod().get())
                .insideOpenshift(podUtils.isInsideKubernetes())
                .apps(client.getServices())
                .instances(buildInstances())
                .build();
    }

    /**
     * An app whose lookup fails contributes no instances, because the client returns an empty list
     * for it.
     */
    private List<ServiceInstance> buildInstances() {
        return client.getServices().stream()
                .map(app -> client.getInstances(app))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    @Data
    @Builder
    static class OpenshiftData {
        Pod podInfo;
        boolean insideOpenshift;
        List<String> apps;
        List<ServiceInstance> instances;
    }
}
