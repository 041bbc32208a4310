/*
 * Checks the library's Splunk logging by running a bare, non-web Spring Boot context against a
 * local server socket that plays the Splunk TCP input. The first test logs one error and reads the
 * JSON line that arrives over the socket, and the second test expects start-up to fail when no
 * input can be reached. The third test calls LoggingInitPostProcessor directly on a
 * MockEnvironment, which shows how the property logging.console.useJson selects the JSON Logback
 * file and how the system property springAppName is set.
 */
package com.ixtatia.smaragd.core.logging;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.env.MockEnvironment;

public class SplunkLoggingTest {

    @Rule
    public OutputCapture console = new OutputCapture();

    @Test
    public void everyEventGoesToSplunkAsOneJsonLine() throws Exception {
        // The socket is opened before the context, so its port is already listening when the
        // appender connects during start-up; that connection waits in the backlog until accept.
        // The resources close in reverse order: connection, then context, then socket.
        try (ServerSocket splunk = new ServerSocket(0);
             ConfigurableApplicationContext context = run("--spring.application.name=shop",
                     "--logging.splunk.port=" + splunk.getLocalPort(), "--logging.console.useJson=True");
             Socket connection = splunk.accept()) {
            // The error is logged on the test thread, so the thread, method, file and line fields
            // in the event describe this method.
            LoggerFactory.getLogger(SplunkLoggingTest.class).error("payment failed", new IOException("disk gone"));

            // Other lines, such as start-up logs sent over the same connection earlier, are
            // skipped until one contains the message.
            JsonNode event = readEvent(connection, "payment failed");
            assertThat(event.get("message").asText()).isEqualTo("payment failed");
            assertThat(event.get("@timestamp").asText()).endsWith("+00:00");
            assertThat(event.get("level").asText()).isEqualTo("ERROR");
            assertThat(event.get("service").asText()).isEqualTo("shop");
            assertThat(event.get("pid").asText()).matches("\\d+");
            assertThat(event.get("classname").asText()).isEqualTo(SplunkLoggingTest.class.getName());
            assertThat(event.get("method").asText()).isEqualTo("everyEventGoesToSplunkAsOneJsonLine");
            assertThat(event.get("file").asText()).isEqualTo("SplunkLoggingTest.java");
            // A positive line number shows that caller data is included in each event.
            assertThat(event.get("line").asInt()).isPositive();
            assertThat(event.get("thread").asText()).isEqualTo(Thread.currentThread().getName());
            assertThat(event.get("logger_name").asText()).isEqualTo(SplunkLoggingTest.class.getName());
            assertThat(event.get("stack_trace").asText()).contains("java.io.IOException: disk gone");
            // and the console writes JSON too
            assertThat(console.toString()).contains("\"message\":\"payment failed\"", "\"service\":\"shop\"");
        }
    }

    @Test
    public void startUpStopsWhenTheAppenderCannotConnect() throws IOException {
        int closedPort;
        // Binding to port 0 and closing the socket at once yields a port on which nothing listens,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertThatThrownBy(() -> run("--logging.splunk.port=" + closedPort))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("Cannot connect");
        // A port that is not a number reaches the socket as -1, as the expected message shows.
        assertThatThrownBy(() -> run("--logging.splunk.port=abc"))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("port out of range:-1");
    }

    @Test
    public void thePostProcessorSelectsTheJsonConsoleAndNamesTheService() {
        // Here the value is "TRUE" and in the first test it is "True", so the flag must be matched
        // without regard to case.
        MockEnvironment env = new MockEnvironment().withProperty("logging.console.useJson", "TRUE");
        new LoggingInitPostProcessor().postProcessEnvironment(env, null);
        assertThat(env.getProperty("logging.config")).isEqualTo("classpath:logback-spring-withjson.xml");
        // With no spring.application.name, the processor falls back to "none". This is a JVM-wide
        // property, so the next call overwrites it.
        assertThat(System.getProperty("springAppName")).isEqualTo("none");

        env = new MockEnvironment().withProperty("spring.application.name", "shop");
        new LoggingInitPostProcessor().postProcessEnvironment(env, null);
        // Without the flag, logging.config stays unset and the default Logback configuration
        // applies.
        assertThat(env.getProperty("logging.config")).isNull();
        assertThat(System.getProperty("springAppName")).isEqualTo("shop");
    }

    private static ConfigurableApplicationContext run(String... args) {
        // Application declares no beans, so the behaviour under test comes from what Spring Boot
        // loads by itself, and NONE keeps a web server from starting.
        return new SpringApplicationBuilder(Application.class).web(WebApplicationType.NONE).run(args);
    }

    private static JsonNode readEvent(Socket connection, String message) throws IOException {
        BufferedReader lines = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        // readLine blocks until a line arrives. If the stream ends without a match, the method
        // throws instead.
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            if (line.contains(message)) {
                return new ObjectMapper().readTree(line);
            }
        }
        throw new IOException("no event with " + message);
    }

    @Configuration
    static class Application {
    }
}
