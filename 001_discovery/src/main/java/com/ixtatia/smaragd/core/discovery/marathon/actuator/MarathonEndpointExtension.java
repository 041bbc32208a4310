/*
 * Exposes the Marathon actuator endpoint over HTTP by wrapping whatever MarathonEndpoint's read
 * operation returns in a web response.
 */
package com.ixtatia.smaragd.core.discovery.marathon.actuator;

import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.web.WebEndpointResponse;
import org.springframework.boot.actuate.endpoint.web.annotation.EndpointWebExtension;

@EndpointWebExtension(endpoint = MarathonEndpoint.class)
public class MarathonEndpointExtension {

    private MarathonEndpoint delegate;

    public MarathonEndpointExtension(MarathonEndpoint delegate) {
        this.delegate = delegate;
    }

    @ReadOperation
    public WebEndpointResponse<MarathonEndpoint.MarathonData> invoke() {
        // The status is fixed at 200, and nothing here maps delegate results to other codes.
        return new WebEndpointResponse<>(delegate.invoke(), WebEndpointResponse.STATUS_OK);
    }

}
