/*
 * A RestTemplate whose error handler does nothing, so 4xx and 5xx responses come back as ordinary
 * ResponseEntity values for callers to inspect instead of raising exceptions.
 */
package com.ixtatia.smaragd.core.discovery.composite.health;

import java.io.IOException;
import java.net.URI;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

public class EmptyErrorHandlingRestTemplate extends RestTemplate {
    public EmptyErrorHandlingRestTemplate() {
        this.setErrorHandler(new DefaultResponseErrorHandler() {
            public void handleError(URI url, HttpMethod method, ClientHttpResponse response) throws IOException {}
        });
    }
}
