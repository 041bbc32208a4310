package com.ixtatia.smaragd.core.discovery.marathon.ribbon;

import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.Server;

/**
 * Determines if a service is 'up' or not. A server is considered alive only if it is a MarathonServer
 * whose health checks are passing, as reported by isHealthChecksPassing in MarathonServer.
 */
public class MarathonPing implements IPing {
    @Override
    public boolean isAlive(Server server) {
        // Servers of any other type count as dead, never as alive by default.
        if(!(server instanceof MarathonServer))
            return false;
        // Liveness rests entirely on the server's reported health-check state.
        return ((MarathonServer) server).isHealthChecksPassing();
    }
}
