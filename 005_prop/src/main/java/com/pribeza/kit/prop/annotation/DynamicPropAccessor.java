/*
 * Binds one property name to one field of one bean. refreshValue reads the property's current text
 * from PropConfig, converts it to the field's declared type and writes it into the bean through
 * reflection. The field type is captured once, when the accessor is built.
 */
package com.pribeza.kit.prop.annotation;

import com.alibaba.fastjson.JSON;
import com.pribeza.kit.prop.PropConfig;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

public class DynamicPropAccessor {
    private String propName;
    private Object bean;
    private Field field;
    private Class fieldType;

    public DynamicPropAccessor(String propName, Object bean, Field field) {
        this.propName = propName;
        this.bean = bean;
        this.field = field;
        this.fieldType = field.getType();
    }

    /**
     * Strings pass through unchanged, primitives and their boxes are parsed, enums are matched by
     * constant name, and any other type goes through fastjson; for example, "42" gives 42 for an
     * int field. A parse failure such as "abc" for an int throws out of refreshValue.
     */
    private Object convertFieldValue(String newValue) {
        if (newValue == null) {
            return null;
        }

        if (CharSequence.class.isAssignableFrom(fieldType)) {
            return newValue;
        }

        if (byte.class.isAssignableFrom(fieldType) || Byte.class.isAssignableFrom(fieldType)) {
            return Byte.parseByte(newValue);
        } else if (char.class.isAssignableFrom(fieldType)) {
            // Only the first character is kept, so "yes" gives 'y'; an empty string throws.
            return newValue.charAt(0);
        } else if (boolean.class.isAssignableFrom(fieldType) || Boolean.class.isAssignableFrom(fieldType)) {
            // Only "true", in any case, gives true; any other text gives false.
            return Boolean.parseBoolean(newValue);
        } else if (int.class.isAssignableFrom(fieldType) || Integer.class.isAssignableFrom(fieldType)) {
            return Integer.parseInt(newValue);
        } else if (short.class.isAssignableFrom(fieldType) || Short.class.isAssignableFrom(fieldType)) {
            return Short.parseShort(newValue);
        } else if (long.class.isAssignableFrom(fieldType) || Long.class.isAssignableFrom(fieldType)) {
            return Long.parseLong(newValue);
        } else if (float.class.isAssignableFrom(fieldType) || Float.class.isAssignableFrom(fieldType)) {
            return Float.parseFloat(newValue);
        } else if (fieldType.isEnum()) {
            // The text must equal a constant name exactly, such as "RED"; otherwise valueOf
            // throws.
            return Enum.valueOf(fieldType, newValue);
        } else if (double.class.isAssignableFrom(fieldType) || Double.class.isAssignableFrom(fieldType)) {
            return Double.parseDouble(newValue);
        } else {
            try {
                // If JSON parsing of the text fails, the raw string is returned instead.
                return JSON.parseObject(newValue, fieldType);
            } catch (Exception e) {
                return newValue;
            }
        }
    }

    /**
     * Synchronized so that two refreshes on the same accessor cannot interleave their read and
     * write.
     */
    public synchronized void refreshValue() {
        String newValue = PropConfig.getProperties(propName);
        Object val = convertFieldValue(newValue);
        ReflectionUtils.setField(field, bean, val);
    }
}
