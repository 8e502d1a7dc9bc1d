/*
 * Before each bean's init callbacks, scans its fields and methods, inherited ones included, for
 * dynamic property annotations and registers them with PropConfig under the bean name. Each
 * annotated field gets an accessor that is registered and refreshed at once. Each annotated method
 * is wrapped as a change callback that is invoked reflectively with the PropChange.
 */
package com.pribeza.kit.prop;

import com.pribeza.kit.prop.annotation.DynamicPropAccessor;
import com.pribeza.kit.prop.annotation.DynamicPropValue;
import com.pribeza.kit.prop.annotation.PropOnChange;
import com.pribeza.kit.prop.annotation.PropOnChangeAccessor;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ReflectionUtils;

/**
 * 注册Bean上的@DynamicPropValue字段和@PropOnChange方法
 */
public class PropBeanPostProcessor implements BeanPostProcessor {

    @Override
    public Object postProcessBeforeInitialization(final Object bean, final String beanName) {
        ReflectionUtils.doWithFields(bean.getClass(), field -> {
            DynamicPropValue dynamicPropValue = field.getAnnotation(DynamicPropValue.class);
            if (dynamicPropValue != null) {
                // Opens private fields so the accessor can write into them.
                ReflectionUtils.makeAccessible(field);
                DynamicPropAccessor accessor = new DynamicPropAccessor(dynamicPropValue.value(), bean, field);
                PropConfig.registerPropAccessor(beanName, dynamicPropValue.value(), accessor);
                // Refreshes right after registration, inside postProcessBeforeInitialization, so
                // the field is handled before any init method of the bean runs.
                accessor.refreshValue();
            }
        });

        ReflectionUtils.doWithMethods(bean.getClass(), method -> {
            PropOnChange propOnChange = method.getAnnotation(PropOnChange.class);
            if (propOnChange != null) {
                ReflectionUtils.makeAccessible(method);
                PropOnChangeAccessor accessor = new PropOnChangeAccessor(bean, propOnChange.value(),
                        change -> ReflectionUtils.invokeMethod(method, bean, change));
                PropConfig.addPropChangeCallback(beanName, accessor.getPropName(), accessor.getCallback());
            }
        });

        return bean;
    }
}
