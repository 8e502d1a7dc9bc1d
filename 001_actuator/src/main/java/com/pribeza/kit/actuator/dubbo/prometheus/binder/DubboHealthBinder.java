/*
 * Exposes the gauge dubbo_health, whose value is read as an int from the bean's getStatus() each
 * time the registry samples it. It therefore tracks the current status rather than the value at
 * bind time.
 */
package com.pribeza.kit.actuator.dubbo.prometheus.binder;

import com.pribeza.kit.actuator.dubbo.prometheus.binder.bean.DubboHealthBinderBean;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

public class DubboHealthBinder implements MeterBinder {

    private DubboHealthBinderBean dubboHealthBinderBean;

    public DubboHealthBinder(DubboHealthBinderBean dubboHealthBinderBean) {
        this.dubboHealthBinderBean = dubboHealthBinderBean;
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        Gauge.builder("dubbo_health", dubboHealthBinderBean, p -> p.getStatus().intValue()).register(registry);
    }
}
