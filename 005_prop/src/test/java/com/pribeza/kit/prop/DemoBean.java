/*
 * A Spring Boot configuration that also serves as the test bean for the prop kit. Each
 * @DynamicPropValue field is filled from the named property, converted to the field's type.
 * onTimeoutChange stores the latest change to demo.timeout.
 */
package com.pribeza.kit.prop;

import com.pribeza.kit.prop.annotation.DynamicPropValue;
import com.pribeza.kit.prop.annotation.PropOnChange;

import java.util.concurrent.TimeUnit;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

@SpringBootConfiguration
@EnableAutoConfiguration
public class DemoBean {

    @DynamicPropValue("demo.timeout")
    int timeout;

    @DynamicPropValue("demo.enabled")
    Boolean enabled;

    @DynamicPropValue("demo.unit")
    TimeUnit unit;

    @DynamicPropValue("demo.point")
    Point point;

    /**
     * Volatile because the change callback may run on a different thread from the test that reads
     * it.
     */
    volatile PropChange lastChange;

    @PropOnChange("demo.timeout")
    void onTimeoutChange(PropChange change) {
        lastChange = change;
    }

    public static class Point {
        public int x;
        public int y;
    }
}
