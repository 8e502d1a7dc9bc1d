/*
 * Source-neutral view of the property changes in one namespace, with lookup by property name.
 */
package com.pribeza.kit.prop;

import java.util.List;

/**
 * 配置变动事件
 */
public interface PropChangeEvent {

    String getNamespace();

    List<String> getPropNames();

    PropChange getChange(String propName);
}
