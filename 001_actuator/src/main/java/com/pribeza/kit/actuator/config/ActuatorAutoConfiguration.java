/*
 * Registers Spring beans that create the actuator port initializer, pass the Micrometer registry
 * to DubboHealthBizData, and expose an alert counter binder. When both an ApplicationConfig and a
 * ProtocolConfig bean exist, the nested configuration exports a checker service over the
 * application's own protocol without any registry. It then builds a direct Dubbo reference to that
 * exported URL, so the health binder calls the service back through Dubbo. The health binder bean
 * takes the service bean as a parameter, so the export always happens before the reference is
 * built.
 */
package com.pribeza.kit.actuator.config;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.pribeza.kit.actuator.dubbo.checker.DubboCheckerService;
import com.pribeza.kit.actuator.dubbo.checker.DubboCheckerServiceImpl;
import com.pribeza.kit.actuator.dubbo.health.biz.DubboHealthBizData;
import com.pribeza.kit.actuator.dubbo.prometheus.binder.DubboHealthBinder;
import com.pribeza.kit.actuator.dubbo.prometheus.binder.DubboInvokeAlertCounterBinder;
import com.pribeza.kit.actuator.dubbo.prometheus.binder.bean.DubboHealthBinderBean;
import com.pribeza.kit.actuator.dubbo.prometheus.binder.bean.DubboInvokeAlertCounterBinderBean;

import io.micrometer.core.instrument.binder.MeterBinder;

import org.springframework.boot.actuate.autoconfigure.web.server.ManagementServerProperties;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * actuator & prometheus 端口, dubbo调用统计和dubbo健康检查
 */
@Configuration
public class ActuatorAutoConfiguration {

    @Bean
    public ActuatorPortInit actuatorPortInit(ManagementServerProperties managementServerProperties) {
        return new ActuatorPortInit(managementServerProperties);
    }

    /**
     * 把MeterRegistry交给DubboHealthBizData, 用于dubbo_invoke和dubbo_long_invoke
     */
    @Bean
    public MeterBinder dubboHealthBizDataBinder() {
        // The method reference is the MeterBinder's bindTo, so the MeterRegistry that Micrometer
        // binds with is handed straight to DubboHealthBizData.setRegistry.
        return DubboHealthBizData::setRegistry;
    }

    @Bean
    public DubboInvokeAlertCounterBinder dubboInvokeAlertCounterBinder() {
        return new DubboInvokeAlertCounterBinder(new DubboInvokeAlertCounterBinderBean());
    }

    /**
     * 应用配置了dubbo时, 暴露DubboCheckerService, 并通过dubbo调用本服务检查健康
     */
    @Configuration
    @ConditionalOnBean({ApplicationConfig.class, ProtocolConfig.class})
    static class DubboHealthConfiguration {

        @Bean
        public ServiceConfig<DubboCheckerService> dubboCheckerServiceConfig(ApplicationConfig applicationConfig, ProtocolConfig protocolConfig) {
            ServiceConfig<DubboCheckerService> serviceConfig = new ServiceConfig<DubboCheckerService>();
            serviceConfig.setApplication(applicationConfig);
            serviceConfig.setProtocol(protocolConfig);
            // With RegistryConfig.NO_AVAILABLE the export goes to no registry, so only a caller
            // that holds the direct URL can reach it.
            serviceConfig.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
            serviceConfig.setInterface(DubboCheckerService.class);
            serviceConfig.setRef(new DubboCheckerServiceImpl());
            // export() runs inside the bean method, so the exported URLs already exist when
            // dubboHealthBinder reads them.
            serviceConfig.export();
            return serviceConfig;
        }

        @Bean
        public DubboHealthBinder dubboHealthBinder(ApplicationConfig applicationConfig, ServiceConfig<DubboCheckerService> dubboCheckerServiceConfig) {
            // Takes the first exported URL; get(0) throws if nothing was exported.
            URL url = dubboCheckerServiceConfig.getExportedUrls().get(0);
            ReferenceConfig<DubboCheckerService> referenceConfig = new ReferenceConfig<DubboCheckerService>();
            referenceConfig.setApplication(applicationConfig);
            referenceConfig.setInterface(DubboCheckerService.class);
            referenceConfig.setUrl(url.getProtocol() + "://" + url.getAddress());
            return new DubboHealthBinder(new DubboHealthBinderBean(referenceConfig.get()));
        }
    }
}
