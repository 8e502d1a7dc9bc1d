/*
 * Registers three gauges, dubbo_alert_invoke_3, dubbo_alert_invoke_5 and dubbo_alert_invoke_10.
 * Each one reports how many Dubbo calls are still running past that many seconds, recounted by the
 * bean on every read.
 */
package com.pribeza.kit.actuator.dubbo.prometheus.binder;

import com.pribeza.kit.actuator.dubbo.prometheus.binder.bean.DubboInvokeAlertCounterBinderBean;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

public class DubboInvokeAlertCounterBinder implements MeterBinder {
    /**
     * Thresholds are strict and nest. A call at exactly 3 s is not counted, one at 3.2 s is, and a
     * call running 12 s shows up in all three gauges.
     */
    private static final int DUBBO_LONG_TASK_SECONDS_3_THRESHOLD = 3;
    private static final int DUBBO_LONG_TASK_SECONDS_5_THRESHOLD = 5;
    private static final int DUBBO_LONG_TASK_SECONDS_10_THRESHOLD = 10;

    private DubboInvokeAlertCounterBinderBean dubboInvokeAlertCounterBinderBean;

    public DubboInvokeAlertCounterBinder(DubboInvokeAlertCounterBinderBean binderBean) {
        this.dubboInvokeAlertCounterBinderBean = binderBean;
    }


    @Override
    public void bindTo(MeterRegistry registry) {
        Gauge.builder("dubbo_alert_invoke_3", dubboInvokeAlertCounterBinderBean, p -> p.getCount(DUBBO_LONG_TASK_SECONDS_3_THRESHOLD)).register(registry);
        Gauge.builder("dubbo_alert_invoke_5", dubboInvokeAlertCounterBinderBean, p -> p.getCount(DUBBO_LONG_TASK_SECONDS_5_THRESHOLD)).register(registry);
        Gauge.builder("dubbo_alert_invoke_10", dubboInvokeAlertCounterBinderBean, p -> p.getCount(DUBBO_LONG_TASK_SECONDS_10_THRESHOLD)).register(registry);
    }
}
