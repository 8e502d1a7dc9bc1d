/*
 * Starts a bare auto-configured Spring Boot context twice to check how the actuator kit treats
 * server.port. With no port the start must fail with the kit's message. With a port whose +50000
 * offset would pass 65535, the configured management.server.port must serve the Prometheus
 * endpoint.
 */
package com.pribeza.kit.actuator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.junit.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.NestedExceptionUtils;

public class ActuatorPortInitTest {

    @Test
    public void startRefusedWithoutServerPort() {
        try {
            // There is no web server and no server.port, so run() is expected to throw; fail()
            // marks a start that succeeds.
            new SpringApplicationBuilder(Bare.class).web(WebApplicationType.NONE).run();
            fail();
        } catch (Exception e) {
            // Context startup can wrap the thrown exception, so the message of the innermost cause
            // is compared.
            assertEquals("[project-kit-actuator] please config the server.port first",
                    NestedExceptionUtils.getMostSpecificCause(e).getMessage());
        }
    }

    @Test
    public void serverPortAbove15535KeepsTheConfiguredManagementPort() throws Exception {
        int port;
        int managementPort;
        // ephemeral ports lie above 15535, where server.port + 50000 passes 65535
        try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(0)) {
            port = first.getLocalPort();
            managementPort = second.getLocalPort();
        }
        // Both sockets are closed before this point, which frees the two ports for the context. A
        // port of 52000, for example, gives 102000 under the +50000 rule, past 65535, so the test
        // expects management.server.port to be kept as configured.
        ConfigurableApplicationContext context = new SpringApplicationBuilder(Bare.class).properties("server.port=" + port,
                "management.server.port=" + managementPort, "management.endpoints.web.exposure.include=prometheus").run();
        try {
            // A 200 from the configured management port shows that the Prometheus endpoint was
            // exposed there.
            assertEquals(200, new RestTemplateBuilder().build()
                    .getForEntity("http://127.0.0.1:" + managementPort + "/actuator/prometheus", String.class).getStatusCodeValue());
        } finally {
            // The context is closed in finally so both ports are released even when the assertion
            // fails.
            context.close();
        }
    }

    /**
     * An empty configuration, so auto-configuration alone decides which beans start.
     */
    @Configuration
    @EnableAutoConfiguration
    static class Bare {
    }
}
