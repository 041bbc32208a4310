/*
 * Delegates discovery to the Spring Cloud Zookeeper client and rewraps each returned instance as a
 * WrapperServiceInstance, keeping the order. Service names pass through unchanged. description
 * returns null. Unlike the static client, each lookup queries Zookeeper afresh, so registrations
 * and removals show up on the next call.
 */
package com.ixtatia.smaragd.core.discovery.zookeeper;

import com.ixtatia.smaragd.core.discovery.model.WrapperServiceInstance;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.zookeeper.discovery.ZookeeperDiscoveryClient;

public class SmaragdZookeeperDiscoveryClient implements DiscoveryClient {

    private final ZookeeperDiscoveryClient zookeeper;

    public SmaragdZookeeperDiscoveryClient(ZookeeperDiscoveryClient zookeeper) {
        this.zookeeper = zookeeper;
    }

    @Override
    public String description() {
        return null;
    }

    @Override
    public List<ServiceInstance> getInstances(String serviceId) {
        return zookeeper
                .getInstances(serviceId)
                .stream()
                .map(WrapperServiceInstance::new)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getServices() {
        return zookeeper.getServices();
    }
}
