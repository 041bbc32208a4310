/*
 * Reports Kafka brokers as service instances. The first call builds a Feign client over the given
 * endpoints and keeps it, so endpoints passed on later calls are ignored. Each call fetches the
 * broker list, drops brokers without a task, and wraps each task's endpoint with the configured
 * service name.
 */
package com.ixtatia.smaragd.core.discovery.watchdog.kafka;

import com.ixtatia.smaragd.core.discovery.model.WrapperServiceInstance;
import com.ixtatia.smaragd.core.discovery.ribbon.JsonRibbonBuilder;
import com.ixtatia.smaragd.core.discovery.watchdog.Watchdog;
import com.ixtatia.smaragd.core.discovery.watchdog.kafka.access.Broker;

import java.util.List;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.springframework.cloud.client.ServiceInstance;

public class KafkaWatchdog implements Watchdog {

    private static final String KAFKA_SERVICE = "kafka";
    private static final String KAFKA_SERVICE_ID_RIBBON_PREFIX = KAFKA_SERVICE + ".ribbon.";

    private Kafka kafkaApiAccess;
    private String serviceName;

    @NotNull
    @Override
    public Stream<ServiceInstance> getWatchedInstances(List<String> hostEndpoints) {
        if (kafkaApiAccess == null) {
            kafkaApiAccess = getApiAccess(hostEndpoints);
        }
        return kafkaApiAccess.getBrokers()
                .getBrokers()
                .stream()
                .filter(broker -> broker.getTask() != null)
                .map(this::toDiscoveryInstance);
    }

    @Override
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    private ServiceInstance toDiscoveryInstance(Broker broker) {
        return new WrapperServiceInstance(serviceName, broker.getTask().getEndpoint());
    }

    /**
     * This is protected, so a subclass can supply a different Kafka implementation. No custom Gson
     * adapters are registered.
     */
    protected Kafka getApiAccess(List<String> hostEndpoints) {
        return JsonRibbonBuilder.getJsonFeignBuilder(KAFKA_SERVICE_ID_RIBBON_PREFIX, getListOfServers(hostEndpoints), null)
                .target(Kafka.class, "http://" + KAFKA_SERVICE);
    }

    private String getListOfServers(List<String> endpoints) {

        // ["h1:9000","h2:9000"] becomes "h1:9000,h2:9000", the comma-separated form Ribbon expects
        // for listOfServers.
        return String.join(",", endpoints);
    }
}
