/*
 * Contract for a pluggable source that turns a list of endpoints into service instances labelled
 * with the given service name.
 */
package com.ixtatia.smaragd.core.discovery.watchdog;

import java.util.List;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.springframework.cloud.client.ServiceInstance;

public interface Watchdog {
    @NotNull Stream<ServiceInstance> getWatchedInstances(List<String> endpoints);

    void setServiceName(String serviceName);
}
