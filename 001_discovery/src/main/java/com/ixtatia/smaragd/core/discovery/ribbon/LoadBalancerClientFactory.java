package com.ixtatia.smaragd.core.discovery.ribbon;

import com.netflix.client.DefaultLoadBalancerRetryHandler;
import com.netflix.client.config.DefaultClientConfigImpl;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.ConfigurationBasedServerList;

import feign.ribbon.LBClient;
import feign.ribbon.LBClientFactory;

/**
 * Builds each client from the Ribbon properties of its name as they stand now, so the servers
 * and retry settings that JsonRibbonBuilder has just written are the ones used.
 */
public class LoadBalancerClientFactory implements LBClientFactory {

    @Override
    public LBClient create(String clientName) {
        IClientConfig config = DefaultClientConfigImpl.getClientConfigWithDefaultValues(clientName);
        ConfigurationBasedServerList serverList = new ConfigurationBasedServerList();
        serverList.initWithNiwsConfig(config);
        BaseLoadBalancer loadBalancer = new BaseLoadBalancer();
        loadBalancer.setServersList(serverList.getInitialListOfServers());
        LBClient client = LBClient.create(loadBalancer, config);
        client.setRetryHandler(new DefaultLoadBalancerRetryHandler(config));
        return client;
    }
}
