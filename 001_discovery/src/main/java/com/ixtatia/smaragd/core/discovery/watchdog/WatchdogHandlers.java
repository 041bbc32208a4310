package com.ixtatia.smaragd.core.discovery.watchdog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.client.ServiceInstance;

/**
 * Binds handlers under spring.cloud.marathon, but stores them keyed by each handler's own service
 * name, not by the property key.
 */
@ConfigurationProperties(prefix = "spring.cloud.marathon")
public class WatchdogHandlers {
    private Map<String, WatchdogHandler> handlerMap = new HashMap<>();

    public void setWatchdogHandlers(Map<String, WatchdogHandler> handlers) {
        // Two handlers with the same service name leave only the last one. A handler whose name
        // was never set lands under a null key.
        handlers.forEach((key, value) -> {
            handlerMap.put(value.getServiceName(), value);
        });
    }

    Map<String, WatchdogHandler> getWatchdogHandlers() {
        return handlerMap;
    }

    public Stream<ServiceInstance> getWatchedInstances(String serviceName, List<String> watchdogEndpoints) {
        // An unknown service name makes get return null and this throws NullPointerException, so
        // check haveService first.
        return handlerMap.get(serviceName).getWatchedInstances(watchdogEndpoints);
    }

    public boolean haveService(String serviceName) {
        return getWatchdogHandlers().containsKey(serviceName);
    }
}
