/*
 * Lets @PropertySource read YAML through Spring Boot's YamlPropertySourceLoader, returning a
 * property source for an existing file and throwing FileNotFoundException for a missing one.
 */
package com.ixtatia.smaragd.core.discovery;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;
import org.springframework.lang.Nullable;

public class YamlPropertySourceLoaderFactory implements PropertySourceFactory {

    private static final Logger log = LoggerFactory.getLogger(YamlPropertySourceLoaderFactory.class);

    @NotNull
    public PropertySource<?> createPropertySource(@Nullable String name, @NotNull EncodedResource resource)
            throws IOException {
        if (resource.getResource().exists()) {
            // Only the first YAML document is returned, so later documents separated by --- are
            // dropped. A file that yields no documents raises an IOException with no message.
            return new YamlPropertySourceLoader().load(name, resource.getResource()).stream()
                    .findFirst()
                    .orElseThrow(IOException::new);
        } else {
            String msg = "Configuration file not found: " + resource.getResource().getFilename();
            log.warn(msg);
            // Throwing FileNotFoundException, rather than returning an empty source, lets a
            // @PropertySource with ignoreResourceNotFound skip the file after the warning is
            // logged.
            throw new FileNotFoundException(msg);
        }
    }
}
