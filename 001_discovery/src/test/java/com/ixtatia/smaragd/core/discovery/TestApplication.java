package com.ixtatia.smaragd.core.discovery;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * The host's part in the tests: an application that loads the library through spring.factories.
 */
@Configuration
@EnableAutoConfiguration
public class TestApplication {

    public static ConfigurableApplicationContext run(String... args) {
        return new SpringApplicationBuilder(TestApplication.class).web(WebApplicationType.NONE).run(args);
    }
}
