/*
 * Defines a condition annotation that matches exactly when ConditionalOnHealthCheckEnabled does
 * not, by placing that annotation on a nested holder class and letting NoneNestedConditions
 * require that it fail.
 */
package com.ixtatia.smaragd.core.discovery.composite.health;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.NoneNestedConditions;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.ConfigurationCondition;

/**
 * The negation of {@link ConditionalOnHealthCheckEnabled}, so that for any value of the property
 * exactly one of the two matches.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Conditional(ConditionalOnHealthCheckDisabled.OnHealthCheckDisabledCondition.class)
public @interface ConditionalOnHealthCheckDisabled {

    // NoneNestedConditions evaluates the conditions on each nested member class and matches only
    // when none of them match; with HealthCheckEnabled as the sole member, the result is a plain
    // negation.
    class OnHealthCheckDisabledCondition extends NoneNestedConditions {
        public OnHealthCheckDisabledCondition() {
            // REGISTER_BEAN has the condition checked when the annotated bean or configuration is
            // registered, rather than while configuration classes are parsed.
            super(ConfigurationCondition.ConfigurationPhase.REGISTER_BEAN);
        }

        /**
         * This class only carries the annotation being negated; it takes no other part in the
         * condition.
         */
        @ConditionalOnHealthCheckEnabled
        static class HealthCheckEnabled {
        }
    }
}
