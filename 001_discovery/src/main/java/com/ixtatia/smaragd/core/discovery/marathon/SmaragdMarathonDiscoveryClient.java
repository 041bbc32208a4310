/*
 * Answers discovery queries from a Marathon client. It first looks up the app whose id is the
 * converted service id. If that lookup yields no instances, it lists apps by an id query and
 * fetches each listed app again with getApp to read its tasks. A task becomes an instance only
 * when it reports at least one health-check result and every result is alive. Each resulting
 * instance gets the app's labels copied into its metadata. Failures are logged at debug level and
 * turned into empty lists.
 */
package com.ixtatia.smaragd.core.discovery.marathon;

import com.ixtatia.smaragd.core.discovery.marathon.utils.ServiceIdConverter;
import com.ixtatia.smaragd.core.discovery.model.WrapperServiceInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import mesosphere.marathon.client.Marathon;
import mesosphere.marathon.client.MarathonException;
import mesosphere.marathon.client.model.v2.App;
import mesosphere.marathon.client.model.v2.GetAppResponse;
import mesosphere.marathon.client.model.v2.GetAppsResponse;
import mesosphere.marathon.client.model.v2.HealthCheckResults;
import mesosphere.marathon.client.model.v2.Task;
import mesosphere.marathon.client.model.v2.VersionedApp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;

public class SmaragdMarathonDiscoveryClient implements DiscoveryClient {

	private static final Logger log = LoggerFactory.getLogger(SmaragdMarathonDiscoveryClient.class);
	private static final String SPRING_CLOUD_MARATHON_DISCOVERY_CLIENT_DESCRIPTION = "Spring Cloud Marathon Discovery Client";

	private final Marathon client;

	public SmaragdMarathonDiscoveryClient(Marathon client) {
		this.client = client;
	}

	public String description() {
		return SPRING_CLOUD_MARATHON_DISCOVERY_CLIENT_DESCRIPTION;
	}

	@Override
	public List<ServiceInstance> getInstances(String serviceId) {
		try {
            // The fallback also runs when the exact app exists but has no healthy tasks, because
            // only emptiness is checked.
            List<ServiceInstance> instances = new ArrayList<>(findExactServiceInstances(serviceId));
            if (instances.isEmpty()) {
                instances.addAll(findLikeServiceInstances(serviceId));
            }
            logDiscovery(serviceId).accept(instances);
            return instances;

		} catch (Exception e) {
			// This catch also covers runtime failures from the fallback query, which
			// findLikeServiceInstances does not catch itself.
			log.debug(e.getMessage(), e);
            return new ArrayList<>();
		}
	}

    private List<ServiceInstance> findExactServiceInstances(String serviceId) {
        try {
            return getInstance(serviceId);
        } catch (MarathonException e) {
            log.debug(e.getMessage(), e);
            // A MarathonException on the exact lookup becomes an empty list, which sends
            // getInstances on to the fallback query.
            return Collections.emptyList();
        }
    }

    private List<ServiceInstance> findLikeServiceInstances(String serviceId) {
        Map<String, String> queryMap = new HashMap<>();
        // The converted service id is sent as the "id" query parameter of getApps.
        queryMap.put("id", ServiceIdConverter.convertToMarathonId(serviceId));
        return getInstances(queryMap);
    }

    private List<ServiceInstance> getInstances(Map<String, String> queryMap) {
        GetAppsResponse appsResponse = client.getApps(queryMap);
        // A null app list is treated as empty rather than failing the stream below.
        Optional<List<VersionedApp>> apps = Optional.ofNullable(appsResponse.getApps());
        apps.ifPresent(logDiscovery(queryMap.get("id")));
        return apps.orElse(new ArrayList<>())
                .stream()
                .map(toInstances())
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

	private Consumer<List<?>> logDiscovery(String serviceId) {
		return list -> log.debug("Discovered {} services with ids that contain {}", list.size(), serviceId);
	}

	private Function<VersionedApp, List<ServiceInstance>> toInstances() {
		return app -> {
			// This makes one extra getApp call per listed app, so N matching apps cost N further
			// requests. A null app in the response yields no instances.
			GetAppResponse response = client.getApp(app.getId());
			Optional<VersionedApp> filledApp = Optional.ofNullable(response.getApp());
			return extractServiceInstances(filledApp);
		};
	}

	private List<ServiceInstance> getInstance(String serviceId) {
		GetAppResponse response = client.getApp(ServiceIdConverter.convertToMarathonId(serviceId));
		return extractServiceInstances(Optional.ofNullable(response.getApp()));
	}

	private List<ServiceInstance> extractServiceInstances(Optional<VersionedApp> filledApp) {
		return filledApp.map(this::extractServiceInstances).orElse(Collections.emptyList());
	}

	private List<ServiceInstance> extractServiceInstances(App app) {
		log.debug("Discovered service [{}]", app.getId());
		// The filter order matters: onlyHealthy streams the health-check results without a null
		// check, which onlyNonEmptyHealth guarantees first. Tasks without any health checks are
		// therefore never returned.
		return app.getTasks().stream().filter(onlyNonEmptyHealth())
			.filter(onlyHealthy())
			.map(marathonTaskToDiscoveryInstance())
			.peek(appendLabelsToMetadata(app))
			.collect(Collectors.toList());
	}

	private Predicate<Task> onlyNonEmptyHealth() {
		return task -> task.getHealthCheckResults() != null && !task.getHealthCheckResults().isEmpty();
	}

	private Predicate<Task> onlyHealthy() {
		// For example, results [alive, alive] keep the task, while [alive, dead] drops it.
		return task -> task.getHealthCheckResults().stream().allMatch(HealthCheckResults::getAlive);
	}

	private Function<Task, ServiceInstance> marathonTaskToDiscoveryInstance() {
		// The instance id is null and secure is false. The port is the task's first port, or 0
		// when it has none; ports [31000, 31001] give 31000.
		return task -> new WrapperServiceInstance(new DefaultServiceInstance(
			null,
			ServiceIdConverter.convertToServiceId(task.getAppId()),
			task.getHost(),
			task.getPorts().stream().findFirst().orElse(0),
			false));
	}

	private Consumer<ServiceInstance> appendLabelsToMetadata(App app) {
		return serviceInstance -> {
			if (app.getLabels() != null && !app.getLabels().isEmpty()) {
				// Labels are written into the instance's metadata map in place, so a label
				// overrides any existing key of the same name.
				serviceInstance.getMetadata().putAll(app.getLabels());
			}
		};
	}

	@Override
	public List<String> getServices() {
		try {
			// Every app id is converted and returned with no health filtering. Only
			// MarathonException is caught here.
			return client.getApps()
					.getApps()
					.stream()
					.map(App::getId)
					.map(ServiceIdConverter::convertToServiceId)
					.collect(Collectors.toList());
		} catch (MarathonException e) {
			log.debug(e.getMessage(), e);
			return Collections.emptyList();
		}
	}
}
