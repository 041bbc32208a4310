/*
 * Builds Feign clients that exchange JSON through a Ribbon load-balanced HTTP client.
 * getJsonFeignBuilder first writes per-client Ribbon settings into the process-wide Archaius
 * configuration, then creates one Gson instance shared by the encoder and decoder. It also adds an
 * interceptor that marks every request as JSON. The caller finishes the builder by calling target,
 * and that call picks the Ribbon client whose settings were written here.
 */
package com.ixtatia.smaragd.core.discovery.ribbon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.netflix.config.ConfigurationManager;

import feign.Feign;
import feign.RequestInterceptor;
import feign.RequestTemplate;
import feign.gson.GsonDecoder;
import feign.gson.GsonEncoder;
import feign.ribbon.RibbonClient;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class JsonRibbonBuilder {

    private static final int DEFAULT_SERVICE_RETRY_COUNT = 3;
    private static final int DEFAULT_SERVICE_CONNECTION_TIMEOUT = 1000;
    private static final int DEFAULT_SERVICE_READ_TIMEOUT = 5000;

    private JsonRibbonBuilder(){
    }

    /**
     * The key is the prefix and suffix joined with nothing between them, so the prefix must end
     * with a dot: "kafka.ribbon." plus "ReadTimeout" gives kafka.ribbon.ReadTimeout. The
     * configuration is global, so a second call with the same prefix overwrites the earlier
     * values.
     */
    private static void setRibbonProperty(String servicePrefix, String suffix, Object value) {
        ConfigurationManager.getConfigInstance().setProperty(servicePrefix+suffix, value);
    }

    public static Feign.Builder getJsonFeignBuilder(String servicePrefix, String listOfServers, Map<Type, Object> jsonTypes) {
        // Add ribbon configuration for the service prefix
        setRibbonProperty(servicePrefix, "listOfServers", listOfServers);
        // Retries are allowed for every HTTP method, not only idempotent ones. A failed call moves
        // on to up to 3 further servers from listOfServers.
        setRibbonProperty(servicePrefix, "OkToRetryOnAllOperations", Boolean.TRUE.toString());
        setRibbonProperty(servicePrefix, "MaxAutoRetriesNextServer", DEFAULT_SERVICE_RETRY_COUNT);
        // Ribbon reads both timeouts in milliseconds: 1 s to connect and 5 s to read.
        setRibbonProperty(servicePrefix, "ConnectTimeout", DEFAULT_SERVICE_CONNECTION_TIMEOUT);
        setRibbonProperty(servicePrefix, "ReadTimeout", DEFAULT_SERVICE_READ_TIMEOUT);

        Gson gson = buildGSON(jsonTypes);
        Feign.Builder builder = Feign.builder()
                .client(RibbonClient.builder().lbClientFactory(new LoadBalancerClientFactory()).build())
                .encoder(new GsonEncoder(gson))
                .decoder(new GsonDecoder(gson));
        builder.requestInterceptor(new JsonHeadersInterceptor());
        return builder;
    }

    /**
     * A null map gives a Gson with no custom adapters. Otherwise each entry is registered with its
     * key as the type and its value as the adapter.
     */
    private static Gson buildGSON(Map<Type, Object> typeAdapters) {

        GsonBuilder gsonBuilder = new GsonBuilder()
                .setPrettyPrinting()
                .disableHtmlEscaping();

        Optional.ofNullable(typeAdapters)
                .orElse(new HashMap<>())
                .forEach(gsonBuilder::registerTypeAdapter);

        return gsonBuilder.create();
    }

    /**
     * Overwrites the Accept and Content-Type headers on each request built by the client.
     */
    private static class JsonHeadersInterceptor implements RequestInterceptor {
        @Override
        public void apply(RequestTemplate template) {
            template.header("Accept", "application/json");
            template.header("Content-Type", "application/json");
        }
    }
}
