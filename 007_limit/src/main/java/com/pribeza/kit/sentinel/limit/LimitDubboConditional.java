/*
 * Spring condition that matches only when Dubbo's ServiceConfig class can be loaded, so
 * Dubbo-specific beans are skipped when Dubbo is absent.
 */
package com.pribeza.kit.sentinel.limit;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class LimitDubboConditional implements Condition {
    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        try {
            Class.forName("com.alibaba.dubbo.config.ServiceConfig");
            return true;
        } catch (ClassNotFoundException e) {
            // A missing class means "no match" rather than a startup failure.
            return false;
        }
    }
}
