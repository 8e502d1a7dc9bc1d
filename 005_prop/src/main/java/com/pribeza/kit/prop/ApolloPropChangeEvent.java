/*
 * Adapts an Apollo ConfigChangeEvent to the kit's PropChangeEvent, turning each Apollo
 * ConfigChange into a PropChange.
 */
package com.pribeza.kit.prop;

import com.ctrip.framework.apollo.model.ConfigChange;
import com.ctrip.framework.apollo.model.ConfigChangeEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Apollo的配置变动事件
 */
public class ApolloPropChangeEvent implements PropChangeEvent {

    private ConfigChangeEvent changeEvent;

    public ApolloPropChangeEvent(ConfigChangeEvent changeEvent) {
        this.changeEvent = changeEvent;
    }

    @Override
    public String getNamespace() {
        return changeEvent.getNamespace();
    }

    @Override
    public List<String> getPropNames() {
        // Copies the changed keys into a new list, so callers can modify the result without
        // touching the Apollo event.
        return new ArrayList<String>(changeEvent.changedKeys());
    }

    @Override
    public PropChange getChange(String propName) {
        ConfigChange change = changeEvent.getChange(propName);
        // A key the event does not contain yields null rather than an empty PropChange.
        if (change == null) {
            return null;
        }
        return new PropChange(change.getPropertyName(), change.getOldValue(), change.getNewValue());
    }
}
