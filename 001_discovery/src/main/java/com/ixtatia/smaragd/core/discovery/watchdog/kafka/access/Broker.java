package com.ixtatia.smaragd.core.discovery.watchdog.kafka.access;

import lombok.Getter;

/**
 * A broker has no task until the scheduler has started it.
 */
@Getter
public class Broker {
    private BrokerTask task;
}
