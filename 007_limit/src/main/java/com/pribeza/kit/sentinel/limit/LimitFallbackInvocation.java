/*
 * Pairs a fallback bean with one of its methods and calls that method reflectively with the given
 * arguments.
 */
package com.pribeza.kit.sentinel.limit;

import java.lang.reflect.Method;

import org.springframework.util.ReflectionUtils;

/**
 * Fallback方法
 */
public class LimitFallbackInvocation {

    private Object bean;

    private Method method;

    public LimitFallbackInvocation(Object bean, Method method) {
        this.bean = bean;
        this.method = method;
    }

    public Object invoke(Object[] args) {
        ReflectionUtils.makeAccessible(method);
        return ReflectionUtils.invokeMethod(method, bean, args);
    }

    /**
     * Fallback方法要求无返回值, 有返回值的方法不执行Fallback, 继续调用服务
     */
    public boolean isRollback() {
        // True for any method whose return type is not void.
        return method.getReturnType() != void.class;
    }
}
