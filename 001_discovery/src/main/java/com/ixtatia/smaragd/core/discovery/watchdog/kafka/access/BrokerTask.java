package com.ixtatia.smaragd.core.discovery.watchdog.kafka.access;

import lombok.Getter;

/**
 * The running task of a broker; its endpoint has the form "host:port".
 */
@Getter
public class BrokerTask {
    private String endpoint;
}
