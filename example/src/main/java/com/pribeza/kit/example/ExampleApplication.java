/*
 * Spring Boot entry point whose main method starts the application context with
 * auto-configuration.
 */
package com.pribeza.kit.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 加载kit各部分的示例应用
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
