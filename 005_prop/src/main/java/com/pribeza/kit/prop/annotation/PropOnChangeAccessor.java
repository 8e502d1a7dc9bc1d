/*
 * Groups a bean, a property name and a PropChangeCallback. The getters expose the name, the
 * callback and the bean's runtime class, while the bean itself stays private.
 */
package com.pribeza.kit.prop.annotation;

import com.pribeza.kit.prop.PropChangeCallback;

public class PropOnChangeAccessor {
    private Object bean;
    private String propName;
    private PropChangeCallback callback;

    public PropOnChangeAccessor(Object bean, String propName, PropChangeCallback callback) {
        this.bean = bean;
        this.propName = propName;
        this.callback = callback;
    }

    public String getPropName() {
        return propName;
    }

    public PropChangeCallback getCallback() {
        return callback;
    }

    public Class getBeanClass() {
        return bean.getClass();
    }
}
