/*
 * Holds one watchdog created by reflection from a configured class name, together with the service
 * name it reports. The two setters may run in either order: setServiceName forwards the name to an
 * existing watchdog, and setClassName passes the stored name to the new one. Lookups delegate to
 * the watchdog and throw NullPointerException if setClassName never ran.
 */
package com.ixtatia.smaragd.core.discovery.watchdog;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;

public class WatchdogHandler {
    private static final Logger log = LoggerFactory.getLogger(WatchdogHandler.class);

    protected Watchdog watchdog;
    private String serviceName;

    @NotNull
    Stream<ServiceInstance> getWatchedInstances(List<String> endpoints) {
        return watchdog.getWatchedInstances(endpoints);
    }

    String getServiceName() {
        return serviceName;
    }
    Class<?> getWatchdogClass() { return watchdog.getClass(); }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
        if (watchdog != null) {
            watchdog.setServiceName(serviceName);
        }
    }
    public void setClassName(String className){
        try {
            // The class needs a public no-argument constructor. If it does not implement Watchdog,
            // asSubclass throws ClassCastException, which is not caught and so is not wrapped.
            Class<? extends Watchdog> watchdogClass = Class.forName(className).asSubclass(Watchdog.class);
            // A repeat call replaces the previous watchdog instance.
            watchdog = watchdogClass.getDeclaredConstructor().newInstance();
            watchdog.setServiceName(serviceName);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException| InvocationTargetException e) {
            log.error("Error creating watchdogs. Cause:", e);
            throw new WatchdogCreateException(e);
        }
    }
}
