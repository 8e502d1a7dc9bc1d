/*
 * Receives a whole change event rather than a single property.
 */
package com.pribeza.kit.prop;

/**
 * 配置变动监听器
 */
public interface PropChangeListener {

    void onChange(PropChangeEvent event);
}
