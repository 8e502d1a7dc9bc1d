/*
 * Moves the management (actuator) server to server.port plus 50000 during bean initialisation, and
 * fails start-up when server.port is unset. If the result would pass 65535, it uses
 * management.server.port instead, or server.port itself when that is also unset. The chosen port
 * is set on the injected ManagementServerProperties and also kept in the static actuatorPort.
 */
package com.pribeza.kit.actuator.config;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.autoconfigure.web.server.ManagementServerProperties;
import org.springframework.core.env.Environment;

/**
 * actuator & prometheus 端口 = server.port + 50000
 * (超过65535时不移动, 沿用management.server.port, 未配置时为server.port)
 */
public class ActuatorPortInit implements InitializingBean {
    private ManagementServerProperties managementServerProperties;
    public static int actuatorPort;

    @Autowired
    private Environment environment;


    public ActuatorPortInit(ManagementServerProperties managementServerProperties) {
        this.managementServerProperties = managementServerProperties;
    }

    @Override
    public void afterPropertiesSet() {
        int port = environment.getProperty("server.port", Integer.class, -1);
        if (port == -1) {
            throw new RuntimeException("[project-kit-actuator] please config the server.port first");
        }
        actuatorPort = 50000 + port;
        // For example, 8080 gives 58080, but 20000 would give 70000, so the fallback applies.
        if (actuatorPort > 65535) {
            actuatorPort = environment.getProperty("management.server.port", Integer.class, port);
        }
        managementServerProperties.setPort(actuatorPort);
    }
}
