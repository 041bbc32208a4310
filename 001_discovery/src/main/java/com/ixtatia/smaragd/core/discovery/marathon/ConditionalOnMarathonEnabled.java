/*
 * Defines a condition annotation that matches only when the Marathon client class can be loaded
 * and the enabled property holds a value other than false. AllNestedConditions requires the
 * condition on every nested holder class to match, so either one failing turns all Marathon beans
 * off.
 */
package com.ixtatia.smaragd.core.discovery.marathon;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import mesosphere.marathon.client.Marathon;

import org.springframework.boot.autoconfigure.condition.AllNestedConditions;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.ConfigurationCondition;

/**
 * Conditional annotation that allows beans to be loaded only if {@link mesosphere.marathon.client.Marathon} is on the classpath and
 * <code>spring.cloud.marathon.enabled</code> is set (and not set to false).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Conditional(ConditionalOnMarathonEnabled.OnMarathonEnabledCondition.class)
public @interface ConditionalOnMarathonEnabled {
    // Without havingValue or matchIfMissing, an unset property fails the match, so Marathon stays
    // off by default, unlike the health check and static file conditions.
    String MARATHON_ENABLED_PROPERTY = "spring.cloud.marathon.enabled";

    class OnMarathonEnabledCondition extends AllNestedConditions {
        public OnMarathonEnabledCondition() {
            // Evaluated in the REGISTER_BEAN phase, the same as the health check negation.
            super(ConfigurationCondition.ConfigurationPhase.REGISTER_BEAN);
        }

        @ConditionalOnProperty(MARATHON_ENABLED_PROPERTY)
        static class FoundProperty {
        }
        /**
         * Fails the whole condition when the Marathon client library is absent from the classpath,
         * even if the property is set.
         */
        @ConditionalOnClass(Marathon.class)
        static class FoundClass {
        }
    }
}
