package com.ixtatia.smaragd.core.discovery.watchdog.kafka.access;

import java.util.List;

import lombok.Getter;

/**
 * The Kafka scheduler's answer to GET /api/broker/list, decoded by Gson.
 */
@Getter
public class BrokerList {
    private List<Broker> brokers;
}
