/*
 * Workflow group id and display name, set once in the constructor and never changed, since there
 * are no setters.
 */
package com.pribeza.kit.flowable.bean;

/**
 * 工作流用户组
 */
public class FlowGroup {

    private String groupId;

    private String groupName;

    public FlowGroup(String groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }
}
