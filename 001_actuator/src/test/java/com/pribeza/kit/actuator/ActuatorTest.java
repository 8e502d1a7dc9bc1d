/*
 * Runs one Spring Boot context for the whole class. It exports EchoService over Dubbo on a free
 * port and builds a client reference to it, then checks the actuator kit's metrics: Prometheus on
 * server.port + 50000, per-method dubbo_invoke counters, a dubbo_health gauge that drops once the
 * checker service is unexported, and alert gauges driven by a MockClock. The static fields are set
 * once in start() and shared by every test, so the order in which tests run can affect gauge and
 * health state.
 */
package com.pribeza.kit.actuator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.pribeza.kit.actuator.dubbo.health.biz.DubboHealthBizData;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.MockClock;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.ResponseEntity;

public class ActuatorTest {

    private static int port;
    private static int dubboPort;
    private static ConfigurableApplicationContext context;
    private static MeterRegistry registry;
    private static EchoService echoService;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 and closing the socket picks a free port that the Dubbo protocol bean can
        // bind next.
        try (ServerSocket socket = new ServerSocket(0)) {
            dubboPort = socket.getLocalPort();
        }
        // Maps the port into 10000..14999 so that port + 50000 stays within 65535. For example,
        // dubboPort 53211 gives 3211, so port 13211 and Prometheus on 63211.
        port = 10000 + dubboPort % 5000;
        // management.server.port is set to port + 1, yet prometheusAnswersOnServerPortPlus50000
        // queries port + 50000. The test therefore expects the kit to replace the configured
        // management port when the offset fits.
        context = new SpringApplicationBuilder(App.class).properties("server.port=" + port,
                "management.server.port=" + (port + 1), "management.endpoints.web.exposure.include=prometheus").run();
        // The shared registry, which assertions use to read counters and gauges directly.
        registry = context.getBean(MeterRegistry.class);

        ReferenceConfig<EchoService> reference = new ReferenceConfig<>();
        reference.setApplication(context.getBean(ApplicationConfig.class));
        reference.setInterface(EchoService.class);
        // A direct URL to the local provider means no registry is needed. The 10-second timeout
        // gives the blocked hold() call time until the alert test releases it.
        reference.setUrl("dubbo://127.0.0.1:" + dubboPort);
        reference.setTimeout(10000);
        // Called after the context has run, so echoServiceConfig has already exported the
        // provider.
        echoService = reference.get();
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void prometheusAnswersOnServerPortPlus50000() {
        ResponseEntity<String> response = new RestTemplateBuilder().build()
                .getForEntity("http://127.0.0.1:" + (port + 50000) + "/actuator/prometheus", String.class);
        assertEquals(200, response.getStatusCodeValue());
        // The body must list dubbo_alert_invoke_3 whichever test runs first, so the gauge exists
        // even with no held call.
        assertTrue(response.getBody().contains("dubbo_alert_invoke_3"));
    }

    @Test
    public void providerCallsAreCountedAndHealthFollowsChecker() {
        echoService.echo("a");
        echoService.echo("b");
        // The counter is tagged with the interface's full name plus the method. Only this test
        // calls echo, so the two calls must give exactly 2.0 with delta 0.
        assertEquals(2, registry.get("dubbo_invoke").tag("method", EchoService.class.getName() + ".echo").counter().count(), 0);

        // dubbo_health reads 1 while the bean named dubboCheckerServiceConfig is exported.
        // Unexporting it must drop the gauge to 0 at once, with no wait.
        assertEquals(1, registry.get("dubbo_health").gauge().value(), 0);
        context.getBean("dubboCheckerServiceConfig", ServiceConfig.class).unexport();
        assertEquals(0, registry.get("dubbo_health").gauge().value(), 0);
    }

    @Test
    public void alertGaugesCountOnlyCallsPastTheirThreshold() throws Exception {
        // hold() blocks on EchoService.RELEASE, so it runs on another thread while the test
        // inspects the gauges.
        CompletableFuture<String> held = CompletableFuture.supplyAsync(() -> {
            try {
                return echoService.hold();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Polls until DubboHealthBizData.taskTimerSet records the in-flight call, so the clock is
        // moved only once the call is tracked.
        while (DubboHealthBizData.taskTimerSet.isEmpty()) {
            Thread.sleep(10);
        }
        // The gauges read time from this MockClock bean. After 4 seconds the held call must count
        // in dubbo_alert_invoke_3 but not in dubbo_alert_invoke_5.
        context.getBean(MockClock.class).add(4, TimeUnit.SECONDS);
        assertEquals(1, registry.get("dubbo_alert_invoke_3").gauge().value(), 0);
        assertEquals(0, registry.get("dubbo_alert_invoke_5").gauge().value(), 0);

        // RELEASE is a one-shot latch shared through the interface, so from here on hold() no
        // longer blocks for any caller.
        EchoService.RELEASE.countDown();
        assertEquals("released", held.get());
        // Once the call returns it must leave the tracked set, which drops the gauge back to 0.
        assertEquals(0, registry.get("dubbo_alert_invoke_3").gauge().value(), 0);
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {

        /**
         * Supplies the clock for metrics, so the alert test can move time by hand.
         */
        @Bean
        public MockClock mockClock() {
            return new MockClock();
        }

        @Bean
        public ApplicationConfig applicationConfig() {
            ApplicationConfig applicationConfig = new ApplicationConfig("actuator-test");
            // QoS is switched off so the test does not open Dubbo's QoS port.
            applicationConfig.setQosEnable(false);
            return applicationConfig;
        }

        @Bean
        public ProtocolConfig protocolConfig() {
            ProtocolConfig protocolConfig = new ProtocolConfig("dubbo", dubboPort);
            // Binds to loopback to match the URL the reference uses in start().
            protocolConfig.setHost("127.0.0.1");
            return protocolConfig;
        }

        @Bean
        public ServiceConfig<EchoService> echoServiceConfig(ApplicationConfig applicationConfig, ProtocolConfig protocolConfig) {
            ServiceConfig<EchoService> serviceConfig = new ServiceConfig<>();
            serviceConfig.setApplication(applicationConfig);
            serviceConfig.setProtocol(protocolConfig);
            // NO_AVAILABLE means no registry, so the service is reached only through the direct
            // URL.
            serviceConfig.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
            serviceConfig.setInterface(EchoService.class);
            serviceConfig.setRef(new EchoService.Impl());
            // Exported inside the bean method, so the provider is listening as soon as the context
            // is up.
            serviceConfig.export();
            return serviceConfig;
        }
    }
}
