/*
 * Runs a Dubbo provider and consumer in one Spring Boot context, loads Sentinel flow rules that
 * block three methods, and checks what each blocked call produces. start picks a free port and
 * boots App, whose beans export both interfaces on that port. It then builds direct references and
 * loads the rules. Each test calls through a reference and reads OrderService.CALLS, which
 * providers and fallbacks append to and clear empties first.
 */
package com.pribeza.kit.sentinel.limit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.NestedExceptionUtils;

public class LimitTest {

    /**
     * Set in start before the context boots, because App.export reads it when the service beans
     * are created.
     */
    private static int dubboPort;
    private static ConfigurableApplicationContext context;
    private static OrderService orderService;
    private static StockService stockService;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the OS choose a free port; the socket is closed at once so Dubbo can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            dubboPort = socket.getLocalPort();
        }
        // No web server is started. The context must be running before reference, which reads
        // ApplicationConfig from it.
        context = new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).run();
        orderService = reference(OrderService.class);
        stockService = reference(StockService.class);

        List<FlowRule> rules = new ArrayList<>();
        // Each name is interface, colon, method and parameter types, e.g.
        // com.pribeza.kit.sentinel.limit.OrderService:cancel(java.lang.String); it must match the
        // resource name the calls are counted under.
        for (String resource : new String[]{OrderService.class.getName() + ":cancel(java.lang.String)",
                OrderService.class.getName() + ":status(java.lang.String)", StockService.class.getName() + ":reserve(java.lang.String)"}) {
            FlowRule rule = new FlowRule(resource);
            // A count of zero under the rule's default QPS grade puts the first call over the
            // limit, so every call to these methods is blocked.
            rule.setCount(0);
            rules.add(rule);
        }
        FlowRuleManager.loadRules(rules);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Before
    public void clear() {
        // CALLS is static and shared by all tests, so each test starts from an empty list.
        OrderService.CALLS.clear();
    }

    @Test
    public void blockedVoidCallRunsFallbackWithItsArguments() {
        assertBlocked(() -> orderService.cancel("o-1"));
        assertEquals("[fallback cancel o-1]", OrderService.CALLS.toString());
    }

    @Test
    public void blockedCallWithValueGoesOnToProvider() {
        // status is under a zero-count rule too, yet the provider's value is expected rather than
        // the fallback's.
        assertEquals("provider status o-2", orderService.status("o-2"));
    }

    @Test
    public void blockedCallWithoutFallbackBeanFails() {
        assertBlocked(() -> stockService.reserve("s-1"));
        // StockService has no fallback bean, so neither a provider entry nor a fallback entry
        // should be recorded.
        assertTrue(OrderService.CALLS.isEmpty());
    }

    private static void assertBlocked(Runnable call) {
        try {
            call.run();
            // fail throws AssertionError, an Error, so the catch below does not swallow it.
            fail();
        } catch (Exception e) {
            // The block can arrive wrapped in other exceptions, so the deepest cause is the one
            // checked.
            assertTrue(NestedExceptionUtils.getMostSpecificCause(e) instanceof BlockException);
        }
    }

    private static <T> T reference(Class<T> type) {
        ReferenceConfig<T> reference = new ReferenceConfig<>();
        reference.setApplication(context.getBean(ApplicationConfig.class));
        reference.setInterface(type);
        // A direct URL skips any registry, matching the provider exported without one.
        reference.setUrl("dubbo://127.0.0.1:" + dubboPort);
        return reference.get();
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {

        @Bean
        public ApplicationConfig applicationConfig() {
            ApplicationConfig applicationConfig = new ApplicationConfig("limit-test");
            // Keeps Dubbo's QoS command server from starting and taking another port.
            applicationConfig.setQosEnable(false);
            return applicationConfig;
        }

        @Bean
        public OrderService.Fallback orderFallback() {
            return new OrderService.Fallback();
        }

        @Bean
        public ServiceConfig<OrderService> orderServiceConfig(ApplicationConfig applicationConfig) {
            return export(applicationConfig, OrderService.class);
        }

        @Bean
        public ServiceConfig<StockService> stockServiceConfig(ApplicationConfig applicationConfig) {
            return export(applicationConfig, StockService.class);
        }

        private static <T> ServiceConfig<T> export(ApplicationConfig applicationConfig, Class<T> type) {
            ServiceConfig<T> serviceConfig = new ServiceConfig<>();
            serviceConfig.setApplication(applicationConfig);
            serviceConfig.setProtocol(new ProtocolConfig("dubbo", dubboPort));
            // NO_AVAILABLE exports without a registry; consumers connect by URL instead.
            serviceConfig.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
            serviceConfig.setInterface(type);
            // Impl implements both interfaces, so the cast succeeds for OrderService and
            // StockService; any other type would throw ClassCastException.
            serviceConfig.setRef(type.cast(new OrderService.Impl()));
            serviceConfig.export();
            return serviceConfig;
        }
    }
}
