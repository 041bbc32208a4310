/*
 * Exposes a read-only actuator endpoint with id marathon that reports every service id known to
 * the Marathon discovery client, together with all of their instances. Each call queries the
 * client again; nothing is kept between calls.
 */
package com.ixtatia.smaragd.core.discovery.marathon.actuator;

import com.ixtatia.smaragd.core.discovery.marathon.SmaragdMarathonDiscoveryClient;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.cloud.client.ServiceInstance;

@Endpoint(id = "marathon")
public class MarathonEndpoint {

    private SmaragdMarathonDiscoveryClient client;

    public MarathonEndpoint(SmaragdMarathonDiscoveryClient client) {
        this.client = client;
    }

    @ReadOperation
    MarathonData invoke() {
        // The apps list drives both fields: instances is the concatenation of getInstances for
        // each app, in the order getServices returned them, so an app without instances adds
        // nothing.
        List<String> apps = client.getServices();
        return MarathonData.builder()
                .apps(apps)
                .instances(apps.stream()
                        .map(client::getInstances)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList()))
                .build();
    }

    @Data
    @Builder
    static class MarathonData {
        List<String> apps;
        List<ServiceInstance> instances;
    }
}
