/*
 * Immutable record of one changed property: its name and its value before and after the change.
 */
package com.pribeza.kit.prop;

/**
 * 发生变动的属性
 */
public class PropChange {

    private String name;

    private String oldValue;

    private String newValue;

    public PropChange(String name, String oldValue, String newValue) {
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getName() {
        return name;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }
}
