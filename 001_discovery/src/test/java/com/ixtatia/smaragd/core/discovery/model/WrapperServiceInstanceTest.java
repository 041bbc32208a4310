/*
 * Checks that WrapperServiceInstance equality rests on service id, host and port alone, so copies
 * of one instance reported by different backends collapse under distinct().
 */
package com.ixtatia.smaragd.core.discovery.model;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.stream.Stream;

import org.junit.Test;
import org.springframework.cloud.client.DefaultServiceInstance;

public class WrapperServiceInstanceTest {

    @Test
    public void oneInstanceReportedByTwoBackendsCollapses() {
        // This copy is secure and has instance id id-1, while the other is parsed from "host:8080"
        // and is not secure; neither difference affects equality.
        WrapperServiceInstance fromOne = new WrapperServiceInstance(
                new DefaultServiceInstance("id-1", "shop", "host", 8080, true));
        WrapperServiceInstance fromOther = new WrapperServiceInstance("shop", "host:8080");

        assertThat(Stream.of(fromOne, fromOther).distinct().count()).isEqualTo(1);
        // Changing only the port, or only the service id, is enough to make two wrappers unequal.
        assertThat(fromOne).isNotEqualTo(new WrapperServiceInstance("shop", "host:8081"))
                .isNotEqualTo(new WrapperServiceInstance("cart", "host:8080"));
    }
}
