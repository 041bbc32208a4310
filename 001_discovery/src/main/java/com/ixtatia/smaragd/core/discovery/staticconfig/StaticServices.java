/*
 * Binds spring.cloud.static properties: a list of services, each with a name and a comma-separated
 * host:port string. The static discovery client reads that list. When nothing is configured the
 * list stays an empty immutable list rather than null, so the client finds no instances.
 */
package com.ixtatia.smaragd.core.discovery.staticconfig;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "spring.cloud.static")
public class StaticServices {

    @Getter @Setter private String file;

    private List<StaticService> services = Collections.emptyList();

    public List<StaticService> getServices() {
        return services;
    }
    public void setServices(List<StaticService> services) {
        this.services = services;
    }

    public static class StaticService {
        @Getter private String name;
        @Getter private String endpoints;

        public void setName(String name) { this.name = name; }
        public void setEndpoints(String endpoints) { this.endpoints = endpoints; }
    }
}
