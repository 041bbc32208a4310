/*
 * Merges service instances and service names from four optional discovery clients (Marathon,
 * ZooKeeper, OpenShift, static) into one deduplicated list. Each instance must pass the health
 * checker before it is merged. When the watchdog handlers know the requested service id, the
 * merged instances are reduced to host:port strings and handed to the watchdogs, and their result
 * is returned instead of the merged list. Service names are merged without any health filtering.
 */
package com.ixtatia.smaragd.core.discovery.composite;

import com.ixtatia.smaragd.core.discovery.marathon.SmaragdMarathonDiscoveryClient;
import com.ixtatia.smaragd.core.discovery.openshift.SmaragdOpenshiftDiscoveryClient;
import com.ixtatia.smaragd.core.discovery.staticconfig.SmaragdStaticDiscoveryClient;
import com.ixtatia.smaragd.core.discovery.watchdog.WatchdogHandlers;
import com.ixtatia.smaragd.core.discovery.zookeeper.SmaragdZookeeperDiscoveryClient;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;

public class SmaragdCompositeDiscoveryClient implements DiscoveryClient {

	private final HealthChecker healthChecker;
	private final WatchdogHandlers watchdogs;

	private final SmaragdZookeeperDiscoveryClient zookeeper;
	private final SmaragdMarathonDiscoveryClient marathon;
	private final SmaragdOpenshiftDiscoveryClient openshift;
	private final SmaragdStaticDiscoveryClient staticClient;

	public SmaragdCompositeDiscoveryClient(
			SmaragdZookeeperDiscoveryClient zookeeper,
			SmaragdMarathonDiscoveryClient marathon,
			SmaragdOpenshiftDiscoveryClient openshift,
			SmaragdStaticDiscoveryClient staticClient,
			HealthChecker healthChecker, WatchdogHandlers handlers) {
		this.zookeeper = zookeeper;
		this.marathon = marathon;
		this.openshift = openshift;
		this.staticClient = staticClient;
		this.healthChecker = healthChecker;
		this.watchdogs = handlers;
	}

	public String description() {
		return null;
	}

	private List<ServiceInstance> getInstancesFromProviders(String serviceId) {
		// Instances are gathered in the order Marathon, ZooKeeper, OpenShift, static. distinct
		// keeps the first occurrence and compares instances with their equals method, so
		// duplicates collapse only as far as that equality defines them.
		return Stream.of(
				instances(serviceId).apply(marathon),
				instances(serviceId).apply(zookeeper),
				instances(serviceId).apply(openshift),
				instances(serviceId).apply(staticClient))
				.flatMap(s -> s)
				.distinct()
				.collect(Collectors.toList());
	}

	@Override public List<ServiceInstance> getInstances(String serviceId) {
		List<ServiceInstance> fromInternal = getInstancesFromProviders(serviceId);
		// The health-filtered list is computed first in both branches, so the health probes run
		// even when the watchdogs supply the answer.
		if (watchdogs.haveService(serviceId)) {
			return watchdogs.getWatchedInstances(serviceId, toEndpointList(fromInternal))
					.collect(Collectors.toList());
		}
		return fromInternal;
	}

	private List<String> toEndpointList(List<ServiceInstance> fromInternal) {
		return fromInternal
				.stream()
				.map(this::toEndpoint)
				.collect(Collectors.toList());
	}

	private String toEndpoint(ServiceInstance serviceInstance) {
		return serviceInstance.getHost() + ":" + serviceInstance.getPort();
	}

	private <T extends DiscoveryClient> Function<T, Stream<ServiceInstance>> instances(String serviceId) {
		// A null client contributes an empty stream, so any provider may be left unconfigured.
		// Each instance is checked separately by the health checker, which may cost HTTP calls per
		// instance.
		return client -> Optional.ofNullable(client)
				.map(in -> in.getInstances(serviceId).stream().filter(healthChecker::isActuatorHealthy))
				.orElse(Stream.empty());
	}

	private <T extends DiscoveryClient> Function<T, Stream<String>> services() {
		return client -> Optional.ofNullable(client)
				.map(in -> in.getServices().stream())
				.orElse(Stream.empty());
	}

	@Override
	public List<String> getServices() {
		// Names are collected in the order ZooKeeper, Marathon, OpenShift, static, and a name
		// reported by several providers appears once.
		return Stream.of(
				services().apply(zookeeper),
				services().apply(marathon),
				services().apply(openshift),
				services().apply(staticClient))
				.flatMap(s -> s)
				.distinct()
				.collect(Collectors.toList());
	}
}
