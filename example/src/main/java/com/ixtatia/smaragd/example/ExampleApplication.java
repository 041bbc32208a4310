package com.ixtatia.smaragd.example;

import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host application: it loads both parts of the library through spring.factories and shows what
 * the injected DiscoveryClient (the library's primary composite client) answers.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    private final DiscoveryClient discoveryClient;

    public ExampleApplication(DiscoveryClient discoveryClient) {
        this.discoveryClient = discoveryClient;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/services")
    public List<String> services() {
        return discoveryClient.getServices();
    }

    @GetMapping("/services/{id}")
    public List<ServiceInstance> instances(@PathVariable String id) {
        return discoveryClient.getInstances(id);
    }
}
