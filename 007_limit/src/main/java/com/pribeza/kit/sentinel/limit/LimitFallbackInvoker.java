/*
 * Finds the bean's method that has the called method's name and parameter types. It returns that
 * method as a LimitFallbackInvocation only if the class or the method carries
 * @LimitFallbackEnable, and null otherwise.
 */
package com.pribeza.kit.sentinel.limit;

import java.lang.reflect.Method;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Fallback Bean, 查找标注了@LimitFallbackEnable(类或方法上)的同名同参方法
 */
public class LimitFallbackInvoker {

    private Object bean;

    public LimitFallbackInvoker(Object bean) {
        this.bean = bean;
    }

    public LimitFallbackInvocation findFallbackInvocation(String methodName, Class<?>[] parameterTypes) {
        // findMethod also searches superclasses and returns null when no signature matches.
        Method method = ReflectionUtils.findMethod(bean.getClass(), methodName, parameterTypes);
        if (method == null) {
            return null;
        }
        // An annotated class enables all of its methods; without that, only annotated methods
        // qualify.
        if (AnnotationUtils.findAnnotation(bean.getClass(), LimitFallbackEnable.class) == null
                && AnnotationUtils.findAnnotation(method, LimitFallbackEnable.class) == null) {
            return null;
        }
        return new LimitFallbackInvocation(bean, method);
    }
}
