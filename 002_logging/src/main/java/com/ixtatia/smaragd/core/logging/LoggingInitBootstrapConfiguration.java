/*
 * Attaches a TCP appender to the Logback root logger when the Spring application context is
 * initialized, sending each log event as one line of JSON to a host and port read from the
 * environment. initialize calls createSplunkAppender, which builds a composite JSON layout from an
 * ordered chain of providers and then configures, starts and checks the appender. Every layout,
 * provider and appender is bound to the root logger's LoggerContext held in the rootlogger field.
 * Host and port fall back to defaults, and the service name comes from LoggingInitPostProcessor.
 * Error statuses recorded while starting become an IllegalStateException.
 */
package com.ixtatia.smaragd.core.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.status.Status;

import com.splunk.logging.TcpAppender;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.logstash.logback.composite.JsonProvider;
import net.logstash.logback.composite.JsonProviders;
import net.logstash.logback.composite.loggingevent.ArgumentsJsonProvider;
import net.logstash.logback.composite.loggingevent.CallerDataJsonProvider;
import net.logstash.logback.composite.loggingevent.LogLevelJsonProvider;
import net.logstash.logback.composite.loggingevent.LoggerNameJsonProvider;
import net.logstash.logback.composite.loggingevent.LoggingEventFormattedTimestampJsonProvider;
import net.logstash.logback.composite.loggingevent.LoggingEventPatternJsonProvider;
import net.logstash.logback.composite.loggingevent.LogstashMarkersJsonProvider;
import net.logstash.logback.composite.loggingevent.MdcJsonProvider;
import net.logstash.logback.composite.loggingevent.MessageJsonProvider;
import net.logstash.logback.composite.loggingevent.StackTraceJsonProvider;
import net.logstash.logback.composite.loggingevent.ThreadNameJsonProvider;
import net.logstash.logback.layout.LoggingEventCompositeJsonLayout;

import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;

@Configuration
public class LoggingInitBootstrapConfiguration implements ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered {

    private static final String DEFAULT_SPLUNK_HOST = "localhost";
    private static final int DEFAULT_SPLUNK_PORT = 15000;
    /**
     * Port handed to the appender when the configured port is not a valid integer.
     */
    private static final int NO_PORT = -1;

    /**
     * The cast requires SLF4J to be bound to Logback; with any other binding it fails with
     * ClassCastException when this object is constructed.
     */
    private Logger rootlogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        // Each call adds another appender named "socket"; nothing here removes or replaces an
        // existing one.
        rootlogger.addAppender(createSplunkAppender(applicationContext.getEnvironment()));
    }

    /**
     * Layout, host, port, name and context are all set before start(), because start() works from
     * these settings; the status check runs only after start().
     */
    private Appender<ILoggingEvent> createSplunkAppender(ConfigurableEnvironment environment) {
        TcpAppender appender = new TcpAppender();
        appender.setLayout(createSplunkLayout(environment));
        appender.setRemoteHost(getSplunkHostProperty(environment));
        appender.setPort(getSplunkPortProperty(environment));
        appender.setName("socket");
        appender.setContext(rootlogger.getLoggerContext());
        appender.start();
        // Logback start() records problems as status entries instead of throwing, so the status
        // list reached through the context is scanned here to fail initialization.
        throwIfError(appender.getStatusManager().getCopyOfStatusList());
        return appender;
    }

    private void throwIfError(List<Status> copyOfStatusList) {
        // Only the first ERROR-level entry is reported; WARN and INFO entries are ignored, and an
        // empty list throws nothing.
        Optional<Status> firstError = copyOfStatusList.stream().filter(status -> status.getLevel() == Status.ERROR).findFirst();
        if (firstError.isPresent()) {
            throw new IllegalStateException(firstError.toString());
        }
    }

    private String getSplunkHostProperty(ConfigurableEnvironment env) {
        String property = env.getProperty(LoggingInitPostProcessor.SPRING_LOGGING_SPLUNK_HOST);
        return property != null ? property : DEFAULT_SPLUNK_HOST;
    }

    private int getSplunkPortProperty(ConfigurableEnvironment env) {
        String property = env.getProperty(LoggingInitPostProcessor.SPRING_LOGGING_SPLUNK_PORT);
        try {
            // Example: "16000" gives 16000, an absent property gives 15000, and "abc" raises
            // NumberFormatException and gives -1.
            return property != null ? Integer.parseInt(property) : DEFAULT_SPLUNK_PORT;
        } catch (NumberFormatException ex) {
            return NO_PORT;
        }
    }

    private Layout<ILoggingEvent> createSplunkLayout(ConfigurableEnvironment env) {
        LoggingEventCompositeJsonLayout layout = new LoggingEventCompositeJsonLayout();

        layout.setProviders(createSplunkProviders(env));
        // The newline suffix ends each JSON object with a line break, so events arrive one per
        // line on the TCP stream.
        layout.setSuffix(createSuffix());
        layout.setContext(rootlogger.getLoggerContext());
        layout.start();
        return layout;
    }

    private Layout<ILoggingEvent> createSuffix() {
        PatternLayout patternLayout = new PatternLayout();
        patternLayout.setPattern("\n");
        patternLayout.setContext(rootlogger.getLoggerContext());
        return patternLayout;
    }

    /**
     * Fields appear in each JSON object in the order providers are added: timestamp, level,
     * service and pid, caller data, thread, logger name, MDC, message, arguments, markers, stack
     * trace.
     */
    private JsonProviders<ILoggingEvent> createSplunkProviders(ConfigurableEnvironment env) {
        JsonProviders<ILoggingEvent> providers = new JsonProviders<>();

        providers.addProvider(init(this::timestamp));
        providers.addProvider(init(LogLevelJsonProvider::new));
        // pattern() sets the context and starts its provider itself, so it is added without going
        // through init.
        providers.addProvider(pattern(env));
        providers.addProvider(init(this::callerData));
        providers.addProvider(init(this::thread));
        providers.addProvider(init(LoggerNameJsonProvider::new));
        providers.addProvider(init(MdcJsonProvider::new));
        providers.addProvider(init(MessageJsonProvider::new));
        providers.addProvider(init(this::arguments));
        providers.addProvider(init(LogstashMarkersJsonProvider::new));
        providers.addProvider(init(StackTraceJsonProvider::new));

        return providers;
    }

    /**
     * Binds each supplied provider to the shared LoggerContext and starts it, so the layout only
     * receives started providers.
     */
    private JsonProvider<ILoggingEvent> init(Supplier<JsonProvider<ILoggingEvent>> creator) {
        JsonProvider<ILoggingEvent> jsonProvider = creator.get();
        jsonProvider.setContext(rootlogger.getLoggerContext());
        jsonProvider.start();
        return jsonProvider;
    }

    private JsonProvider<ILoggingEvent> arguments() {
        ArgumentsJsonProvider argumentsJsonProvider = new ArgumentsJsonProvider();
        // Only structured arguments are written as JSON fields; plain placeholder arguments are
        // left out.
        argumentsJsonProvider.setIncludeNonStructuredArguments(false);
        return argumentsJsonProvider;
    }

    private JsonProvider<ILoggingEvent> thread() {
        ThreadNameJsonProvider threadNameJsonProvider = new ThreadNameJsonProvider();
        threadNameJsonProvider.setFieldName("thread");
        return threadNameJsonProvider;
    }

    private JsonProvider<ILoggingEvent> callerData() {
        CallerDataJsonProvider callerDataJsonProvider = new CallerDataJsonProvider();
        // Caller class, method, file and line are written under these custom field names.
        callerDataJsonProvider.setClassFieldName("classname");
        callerDataJsonProvider.setMethodFieldName("method");
        callerDataJsonProvider.setFileFieldName("file");
        callerDataJsonProvider.setLineFieldName("line");
        return callerDataJsonProvider;
    }

    private JsonProvider<ILoggingEvent> pattern(ConfigurableEnvironment env) {
        LoggingEventPatternJsonProvider jsonProvider = new LoggingEventPatternJsonProvider();
        // The application name and pid are evaluated once here and fixed into the pattern, so
        // every event carries the same values; the name is "none" when spring.application.name is
        // unset.
        jsonProvider.setPattern("{\n"
                + "            \"service\": \""+LoggingInitPostProcessor.getSpringAppName(env)+"\",\n"
                + "        \"pid\": \"" + getPid() + "\"\n"
                + "            }");
        jsonProvider.setContext(rootlogger.getLoggerContext());
        jsonProvider.start();
        return jsonProvider;
    }

    private String getPid() {
        try {
            String jvmName = ManagementFactory.getRuntimeMXBean().getName();
            // The runtime name is split at "@" and the first part kept, e.g. "4711@host" gives
            // "4711"; with no "@" the whole name is returned, and any exception gives "".
            return jvmName.split("@", -1)[0];
        } catch (Exception ex) {
            return "";
        }
    }

    private LoggingEventFormattedTimestampJsonProvider timestamp() {
        LoggingEventFormattedTimestampJsonProvider provider = new LoggingEventFormattedTimestampJsonProvider();
        // Timestamps are formatted in UTC regardless of the JVM default time zone.
        provider.setTimeZone("UTC");
        return provider;
    }

    @Override
    public int getOrder() {
        // Spring sorts initializers by ascending order value, so this runs after those with order
        // up to HIGHEST_PRECEDENCE + 10 and before those with larger values.
        return Ordered.HIGHEST_PRECEDENCE + 11;
    }

}
