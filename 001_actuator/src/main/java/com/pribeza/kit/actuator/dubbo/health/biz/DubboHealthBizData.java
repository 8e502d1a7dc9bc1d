/*
 * Times Dubbo invocations with Micrometer once setRegistry has supplied a registry; until then,
 * calls pass straight through. Each call increments a per-method counter. It also holds a
 * long-task sample in the shared static set while the call runs, and the alert gauges scan that
 * set to count slow in-flight calls.
 */
package com.pribeza.kit.actuator.dubbo.health.biz;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.google.common.collect.Sets;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.LongTaskTimer;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用micrometer的计数器
 * 1. dubbo_invoke 总调用量
 * 2. dubbo_long_invoke 当前未完成的调用耗时, 方便看调用是否堵塞在某个方法
 * 3. 超过3、5、10秒的调用数量(dubbo_alert_invoke_3/5/10) 方便告警
 */
public class DubboHealthBizData {
    private static Logger log = LoggerFactory.getLogger(DubboHealthBizData.class);

    private static MeterRegistry registry;

    /**
     * Concurrent because calling threads add and remove samples while the gauges iterate over it.
     */
    public static Set<LongTaskTimer.Sample> taskTimerSet = Sets.newConcurrentHashSet();

    public static void setRegistry(MeterRegistry registry) {
        DubboHealthBizData.registry = registry;
    }

    public static Result timer(Invoker<?> invoker, Invocation invocation) {
        if (registry == null) {
            return invoker.invoke(invocation);
        }

        Result result = null;
        // Builds the method tag, such as FooService.bar, from the interface's full name and the
        // method name.
        String methodName = invocation.getInvoker().getInterface().getName() + "." + invocation.getMethodName();

        // 统计调用量
        Counter counter = registry.counter("dubbo_invoke", "method", methodName);
        counter.increment();

        // 记录未完成的调用, 预警用
        LongTaskTimer longTaskTimer = LongTaskTimer.builder("dubbo_long_invoke").tag("method", methodName).register(registry);
        LongTaskTimer.Sample sample = longTaskTimer.start();
        taskTimerSet.add(sample);

        try {
            result = invoker.invoke(invocation);
        } finally {
            sample.stop();
            taskTimerSet.remove(sample);
        }

        return result;
    }

}
