/*
 * Decides for each discovered instance whether discovery results should include it.
 */
package com.ixtatia.smaragd.core.discovery.composite;

import org.springframework.cloud.client.ServiceInstance;

public interface HealthChecker {

    boolean isActuatorHealthy(ServiceInstance serviceInstance);

}
