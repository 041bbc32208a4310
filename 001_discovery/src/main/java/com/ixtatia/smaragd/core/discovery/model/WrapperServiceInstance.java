package com.ixtatia.smaragd.core.discovery.model;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;

/**
 * A backend-neutral copy of a service instance with a writable metadata map. Two wrappers with the
 * same service id, host and port are equal, whichever backend reported them.
 */
@Getter
@ToString
@EqualsAndHashCode(of = {"serviceId", "host", "port"})
public class WrapperServiceInstance implements ServiceInstance {

    private final String serviceId;
    private final String host;
    private final int port;
    private final boolean secure;
    private final Map<String, String> metadata = new HashMap<>();

    public WrapperServiceInstance(ServiceInstance instance) {
        this(instance.getServiceId(), instance.getHost(), instance.getPort(), instance.isSecure());
        if (instance.getMetadata() != null) {
            metadata.putAll(instance.getMetadata());
        }
    }

    /**
     * The endpoint has the form "host:port".
     */
    public WrapperServiceInstance(String serviceId, String endpoint) {
        this(serviceId, endpoint.substring(0, endpoint.lastIndexOf(':')),
                Integer.parseInt(endpoint.substring(endpoint.lastIndexOf(':') + 1)), false);
    }

    private WrapperServiceInstance(String serviceId, String host, int port, boolean secure) {
        this.serviceId = serviceId;
        this.host = host;
        this.port = port;
        this.secure = secure;
    }

    @Override
    public URI getUri() {
        return DefaultServiceInstance.getUri(this);
    }
}
