package com.ixtatia.smaragd.core.discovery.composite.health;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * Matches unless <code>spring.cloud.healthcheck.enabled</code> is false; unset counts as enabled.
 * {@link ConditionalOnHealthCheckDisabled} matches in exactly the other cases.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@ConditionalOnProperty(value = ConditionalOnHealthCheckEnabled.HEALTHCHECK_ENABLED_PROPERTY, matchIfMissing = true)
public @interface ConditionalOnHealthCheckEnabled {
    String HEALTHCHECK_ENABLED_PROPERTY = "spring.cloud.healthcheck.enabled";
}
