/*
 * Serves the openshift actuator endpoint over HTTP, returning the delegate's report wrapped in a
 * web response.
 */
package com.ixtatia.smaragd.core.discovery.openshift.actuator;

import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.web.WebEndpointResponse;
import org.springframework.boot.actuate.endpoint.web.annotation.EndpointWebExtension;

@EndpointWebExtension(endpoint = OpenshiftEndpoint.class)
public class OpenshiftEndpointExtension {

    private OpenshiftEndpoint delegate;

    public OpenshiftEndpointExtension(OpenshiftEndpoint delegate) {
        this.delegate = delegate;
    }

    @ReadOperation
    public WebEndpointResponse<OpenshiftEndpoint.OpenshiftData> invoke() {
        // Always answers 200; an exception from the delegate propagates out of this method rather
        // than becoming a status.
        return new WebEndpointResponse<>(delegate.invoke(), WebEndpointResponse.STATUS_OK);
    }

}
