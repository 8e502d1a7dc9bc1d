package com.pribeza.kit.actuator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.NestedExceptionUtils;

public class ActuatorPortInitTest {

    @Test
    public void startRefusedWithoutServerPort() {
        try {
            new SpringApplicationBuilder(Bare.class).web(WebApplicationType.NONE).run();
            fail();
        } catch (Exception e) {
            assertEquals("[project-kit-actuator] please config the server.port first",
                    NestedExceptionUtils.getMostSpecificCause(e).getMessage());
        }
    }

    @Configuration
    @EnableAutoConfiguration
    static class Bare {
    }
}
