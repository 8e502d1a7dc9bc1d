/*
 * Exposes the shared PropConfig store to a Spring Environment: names come from the loaded store,
 * while values come from PropConfig's full priority lookup.
 */
package com.pribeza.kit.prop;

import com.ctrip.framework.apollo.Config;

import java.util.Properties;

import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.util.StringUtils;

/**
 * 对Environment属性进行定制的属性源
 */
public class PropPropertiesSource extends EnumerablePropertySource<Config> {

    public PropPropertiesSource(String name) {
        super(name);
    }

    @Override
    public String[] getPropertyNames() {
        Properties properties = PropConfig.getPropertiesObj();

        if (properties == null) {
            return new String[0];
        }

        return StringUtils.toStringArray(properties.stringPropertyNames());
    }

    @Override
    public Object getProperty(String name) {
        // A value may come from sources beyond the listed names.
        return PropConfig.getProperties(name);
    }
}
