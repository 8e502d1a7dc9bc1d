/*
 * Receives the change of a single property.
 */
package com.pribeza.kit.prop;

/**
 * 属性变动回调
 */
public interface PropChangeCallback {

    void onChange(PropChange change);
}
