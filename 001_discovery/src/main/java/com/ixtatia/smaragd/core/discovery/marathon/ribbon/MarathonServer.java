package com.ixtatia.smaragd.core.discovery.marathon.ribbon;

import com.netflix.loadbalancer.Server;

import java.util.Collection;

import mesosphere.marathon.client.model.v2.HealthCheckResults;

/**
 * A Ribbon server for one Marathon task, carrying the task's health check results.
 */
public class MarathonServer extends Server {

    private final Collection<HealthCheckResults> healthChecks;

    public MarathonServer(String host, int port, Collection<HealthCheckResults> healthChecks) {
        super(host, port);
        this.healthChecks = healthChecks;
    }

    /**
     * The rule of SmaragdMarathonDiscoveryClient: there are results, and all of them are alive.
     */
    public boolean isHealthChecksPassing() {
        return healthChecks != null && !healthChecks.isEmpty()
                && healthChecks.stream().allMatch(HealthCheckResults::getAlive);
    }
}
