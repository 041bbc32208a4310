/*
 * Combines a property check and a classpath check into one annotation, so OpenShift discovery
 * beans and configurations register only when both hold; the nested condition class joins the two
 * checks as a logical AND.
 */
package com.ixtatia.smaragd.core.discovery.openshift;

import io.fabric8.kubernetes.client.KubernetesClient;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.AllNestedConditions;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.ConfigurationCondition;

/**
 * Conditional annotation that allows beans to be loaded only if {@link io.fabric8.kubernetes.client.KubernetesClient} is on the classpath and
 * <code>spring.cloud.openshift.enabled</code> is set (and not set to false).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Conditional(ConditionalOnOpenshiftEnabled.OnOpenshiftEnabledCondition.class)
public @interface ConditionalOnOpenshiftEnabled {
    // Property names shared with other classes; the config map sources key is the prefix that
    // OpenshiftAutoConfiguration indexes to read config map names.
    String OPENSHIFT_ENABLED_PROPERTY = "spring.cloud.openshift.enabled";
    String OPENSHIFT_KUBERNETES_PROPERTY = "spring.cloud.kubernetes.enabled";
    String OPENSHIFT_SECRETS_PROPERTY = "spring.cloud.kubernetes.secrets.enableApi";
    String OPENSHIFT_CONFIGMAP_SOURCES_PROPERTY = "spring.cloud.kubernetes.config.sources";

    class OnOpenshiftEnabledCondition extends AllNestedConditions {
        public OnOpenshiftEnabledCondition() {
            // REGISTER_BEAN evaluates the nested conditions when individual beans are registered,
            // not while configuration classes are parsed.
            super(ConfigurationCondition.ConfigurationPhase.REGISTER_BEAN);
        }

        /**
         * Each static nested class carries one condition, and AllNestedConditions matches only if
         * every one of them matches.
         */
        @ConditionalOnProperty(OPENSHIFT_ENABLED_PROPERTY)
        static class FoundProperty {
        }
        @ConditionalOnClass(KubernetesClient.class)
        static class FoundClass {
        }
    }
}
