/*
 * Probes an instance over HTTP in two steps to decide whether it is healthy. A GET on the
 * management base path decides whether the instance is treated as a Spring Boot app. If it is not,
 * the instance counts as healthy. If it is, a GET on the base path plus "/health" decides the
 * result. The status-code checks only see 4xx and 5xx responses when the RestTemplate's error
 * handler returns without throwing, as the handler in EmptyErrorHandlingRestTemplate does.
 */
package com.ixtatia.smaragd.core.discovery.composite.health;

import com.ixtatia.smaragd.core.discovery.composite.HealthChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class ActuatorHealthChecker implements HealthChecker {
    private static final Logger log = LoggerFactory.getLogger(ActuatorHealthChecker.class);

    private final RestTemplate restTemplate;
    private final String managementBasePath;

    public ActuatorHealthChecker(RestTemplate restTemplate, String managementBasePath) {
        this.restTemplate = restTemplate;
        this.managementBasePath = managementBasePath;
    }

    @Override
    public boolean isActuatorHealthy(ServiceInstance serviceInstance) {
        if (isSpringBootInstance(serviceInstance)) {
            ResponseEntity<String> responseEntity;
            try {
                responseEntity = httpCall(serviceInstance, managementBasePath + "/health");
            } catch (ResourceAccessException rae) {
                // An I/O error on /health, after the base probe answered, counts as unhealthy.
                return false;
            }
            // A 4xx from /health is read as "no actuator" and counts as healthy. Otherwise the
            // result is healthy only for a 2xx status. For example, 404 gives true, 200 gives true
            // and 503 gives false.
            return !springBootAppHasActuator(responseEntity) || springBootAppAnsweredHealthy(responseEntity);
        }
        return true;
    }

    private boolean springBootAppAnsweredHealthy(ResponseEntity<String> responseEntity) {
        return responseEntity.getStatusCode().is2xxSuccessful();
    }

    private boolean springBootAppHasActuator(ResponseEntity<?> responseEntity) {
        return !responseEntity.getStatusCode().is4xxClientError();
    }

    /**
     * Only a 2xx answer on the base path marks the instance as Spring Boot. Any
     * RestClientException, including an I/O failure, yields false, so an unreachable instance is
     * passed as healthy.
     */
    private boolean isSpringBootInstance(ServiceInstance serviceInstance) {
        try {
            return springBootAppAnsweredHealthy(httpCall(serviceInstance, managementBasePath));
        } catch (RestClientException rae) {
            log.trace("Trying to connect to service instance {} via http but IO error occurs, skip non spring boot app", serviceInstance);
            log.trace("Stacktrace", rae);
            return false;
        }

    }

    private ResponseEntity<String> httpCall(ServiceInstance serviceInstance, String uri) {
        // The path is appended to the instance URI by plain string concatenation, so the base path
        // must carry its own leading slash.
        return restTemplate.exchange(serviceInstance.getUri() + uri, HttpMethod.GET, null, String.class);
    }
}
