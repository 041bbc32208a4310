/*
 * Serves service instances from a fixed list in configuration instead of a live registry. The
 * constructor flattens every configured service's comma-separated endpoint string into instances
 * once. Later changes to the properties object are therefore never seen. Lookups filter that
 * cached list by service id, ignoring case.
 */
package com.ixtatia.smaragd.core.discovery.staticconfig;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;

public class SmaragdStaticDiscoveryClient implements DiscoveryClient {

    private final List<ServiceInstance> instances;

    public SmaragdStaticDiscoveryClient(StaticServices properties) {
        this.instances = transformAll(properties);
    }

    private List<ServiceInstance> transformAll(StaticServices properties) {
        return properties
                .getServices()
                .stream()
                .flatMap(SmaragdStaticDiscoveryClient::transform)
                .collect(Collectors.toList());
    }

    /**
     * Splits on commas and silently drops entries without a colon. For example, "a:80,b,c:81"
     * yields two instances, a:80 and c:81. Spaces are not trimmed, so "a:80, c:81" gives the host
     * " c". A null endpoints value throws here, during construction.
     */
    private static Stream<ServiceInstance> transform(StaticServices.StaticService serviceProperties) {
        String endpoints = serviceProperties.getEndpoints();
        return Arrays.stream(endpoints.split(","))
                .filter(endpoint -> endpoint.contains(":"))
                .map(endpoint -> {
                    // The host is the text before the first colon and the port is the text after
                    // it, so "h:80:90" becomes h and 80. The port is parsed only when getPort or
                    // getUri is called, so "h:x" fails later with NumberFormatException.
                    final String[] hostPort = endpoint.split(":");
                    return new ServiceInstance() {
                        @Override
                        public String getServiceId() {
                            return serviceProperties.getName();
                        }

                        @Override
                        public String getHost() {
                            return hostPort[0];
                        }

                        @Override
                        public int getPort() {
                            return Integer.valueOf(hostPort[1]);
                        }

                        @Override
                        public boolean isSecure() {
                            return false;
                        }

                        @Override
                        public URI getUri() {
                            // Always builds an http URI, matching isSecure returning false.
                            return URI.create("http://" + getHost() + ":" + getPort());
                        }

                        @Override
                        public Map<String, String> getMetadata() {
                            return null;
                        }
                    };
                });
    }

    @Override
    public String description() {
        return null;
    }

    @Override
    public List<ServiceInstance> getInstances(String serviceId) {
        return instances
                .stream()
                .filter(p -> p
                        .getServiceId()
                        .equalsIgnoreCase(
                                serviceId))
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getServices() {
        // Ids are listed in order of first appearance. Ids that differ only in case are listed
        // separately here, while getInstances treats them as one.
        return instances
                .stream()
                .map(ServiceInstance::getServiceId)
                .distinct()
                .collect(Collectors.toList());
    }
}
