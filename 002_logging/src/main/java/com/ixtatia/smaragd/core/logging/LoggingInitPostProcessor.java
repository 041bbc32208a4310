/*
 * Runs as a Spring Boot environment post-processor: it copies the application name into the JVM
 * system property "springAppName" and, when JSON console logging is requested, adds a property
 * source that sets logging.config. Its package-visible constants and getSpringAppName are shared
 * with LoggingInitBootstrapConfiguration for the host, port and service name lookups.
 */
package com.ixtatia.smaragd.core.logging;

import java.util.Collections;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Prepares logging related properties in the environment.
 * It is executed before an application context is created.
 * If <code>logging.console.useJson</code> is true, the logging configuration is set here:
 * <code>logging.config=classpath:logback-spring-withjson.xml</code>
 */
@Order
public class LoggingInitPostProcessor implements EnvironmentPostProcessor {

    static final String SPRING_APPLICATION_NAME = "spring.application.name";
    static final String SPRING_LOGGING_SPLUNK_PORT = "logging.splunk.port";
    static final String SPRING_LOGGING_SPLUNK_HOST = "logging.splunk.host";
    static final String SPRING_LOGGING_CONSOLE_USE_JSON = "logging.console.useJson";
    static final String NO_APP = "none";
    private static final String APP_NAME = "springAppName";
    private static final String SPRING_LOGGING_CONFIG = "logging.config";
    private static final String LOGBACK_SPRING_WITHJSON_XML = "classpath:logback-spring-withjson.xml";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication application) {
        populateLoggingDefaultValues(env);
    }

    private void populateLoggingDefaultValues(ConfigurableEnvironment env) {
        // The system property is JVM-wide and is overwritten on every call; it holds "none" when
        // no application name is configured.
        System.setProperty(APP_NAME, getSpringAppName(env));
        addLoggingCustomizationProperties(env);
    }

    private void addLoggingCustomizationProperties(ConfigurableEnvironment env) {
        // equalsIgnoreCase returns false for null, so a missing property or any value other than a
        // case-insensitive "true" leaves logging.config untouched.
        if ("true".equalsIgnoreCase(env.getProperty(SPRING_LOGGING_CONSOLE_USE_JSON))) {
            // addFirst gives this source the highest precedence, so it overrides any
            // logging.config from other property sources.
            env.getPropertySources().addFirst(new MapPropertySource("logging-smaragd-customization", Collections.singletonMap(SPRING_LOGGING_CONFIG, LOGBACK_SPRING_WITHJSON_XML)));
        }
    }

    /**
     * Also supplies the "service" value in the JSON pattern of the bootstrap configuration.
     */
    static String getSpringAppName(ConfigurableEnvironment env) {
        String property = env.getProperty(SPRING_APPLICATION_NAME);
        return property != null ? property : NO_APP;
    }

}
