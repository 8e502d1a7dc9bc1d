/*
 * Counts the in-flight samples in DubboHealthBizData's shared set whose elapsed seconds strictly
 * exceed the threshold. It scans the whole set on each call, and an empty set yields 0.
 */
package com.pribeza.kit.actuator.dubbo.prometheus.binder.bean;

import com.pribeza.kit.actuator.dubbo.health.biz.DubboHealthBizData;

import io.micrometer.core.instrument.LongTaskTimer;

import java.util.concurrent.TimeUnit;

public class DubboInvokeAlertCounterBinderBean {

    public double getCount(int threshold) {
        double count = 0;
        for (LongTaskTimer.Sample sample : DubboHealthBizData.taskTimerSet) {
            if (sample.duration(TimeUnit.SECONDS) > threshold) {
                count++;
            }
        }
        return count;
    }

}
