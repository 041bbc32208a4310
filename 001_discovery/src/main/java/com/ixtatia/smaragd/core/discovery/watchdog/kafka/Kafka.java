/*
 * Feign interface for the HTTP call that lists Kafka brokers, decoded from JSON into a BrokerList.
 */
package com.ixtatia.smaragd.core.discovery.watchdog.kafka;

import com.ixtatia.smaragd.core.discovery.watchdog.kafka.access.BrokerList;

import feign.RequestLine;

public interface Kafka {

    @RequestLine("GET /api/broker/list")
    BrokerList getBrokers();
}
