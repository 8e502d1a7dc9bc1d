/*
 * When constructed, installs one fallback object as Sentinel's Dubbo consumer and provider
 * fallback. After each bean is initialized, it checks for @LimitFallbackEnable on the class or any
 * method. If the annotation is found, every interface the bean implements is mapped in
 * LimitManager to a LimitFallbackInvoker that wraps the bean.
 */
package com.pribeza.kit.sentinel.limit;

import com.alibaba.csp.sentinel.adapter.dubbo.fallback.DubboFallbackRegistry;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * 注册sentinel的dubbo fallback, 并收集标注了@LimitFallbackEnable的rpc接口实现
 */
public class DubboSentinelFallbackProcessor implements BeanPostProcessor {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    public DubboSentinelFallbackProcessor() {
        BeastDubboFallback fallback = new BeastDubboFallback();
        // The fallback is registered in the constructor, so it is in place as soon as Spring
        // creates this post-processor.
        DubboFallbackRegistry.setConsumerFallback(fallback);
        DubboFallbackRegistry.setProviderFallback(fallback);
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (isFallbackEnabled(bean.getClass())) {
            LimitFallbackInvoker fallbackInvoker = new LimitFallbackInvoker(bean);
            // getAllInterfacesForClass includes interfaces declared on superclasses. A later bean
            // that implements the same interface replaces the earlier mapping.
            for (Class<?> interfaceClass : ClassUtils.getAllInterfacesForClass(bean.getClass())) {
                LimitManager.addFallbackBean(interfaceClass, fallbackInvoker);
                log.info("--- [sentinel] fallback bean:" + beanName + " interface:" + interfaceClass.getName());
            }
        }
        return bean;
    }

    private boolean isFallbackEnabled(Class<?> beanClass) {
        // findAnnotation on a class also searches its superclasses, interfaces and
        // meta-annotations.
        if (AnnotationUtils.findAnnotation(beanClass, LimitFallbackEnable.class) != null) {
            return true;
        }
        // getAllDeclaredMethods covers superclass methods too, so one annotated method anywhere
        // enables the whole bean. LimitFallbackInvoker later checks each method on its own.
        for (Method method : ReflectionUtils.getAllDeclaredMethods(beanClass)) {
            if (AnnotationUtils.findAnnotation(method, LimitFallbackEnable.class) != null) {
                return true;
            }
        }
        return false;
    }
}
