/*
 * Gates the static-file discovery backend, which is therefore on by default, in contrast to
 * ConditionalOnMarathonEnabled, where an unset property means off.
 */
package com.ixtatia.smaragd.core.discovery.staticconfig;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * Matches unless <code>spring.cloud.static.enabled</code> is false; unset counts as enabled.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@ConditionalOnProperty(value = ConditionalOnStaticFileEnabled.STATIC_ENABLED_PROPERTY, matchIfMissing = true)
public @interface ConditionalOnStaticFileEnabled {
    // Setting this property to false is the only way to make the condition fail.
    String STATIC_ENABLED_PROPERTY = "spring.cloud.static.enabled";
}
