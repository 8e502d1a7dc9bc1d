/*
 * Mutable workflow user holding identity fields, a password and the groups the user belongs to. It
 * is filled through setters after the no-argument constructor.
 */
package com.pribeza.kit.flowable.bean;

import java.util.List;

/**
 * 工作流用户
 */
public class FlowUser {

    private String userId;

    private String email;

    private String firstName;

    private String lastName;

    private String password;

    /**
     * Stays null until setGroupList is called. The setter stores the given list itself, so later
     * changes to that list show through getGroupList.
     */
    private List<FlowGroup> groupList;

    public FlowUser() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<FlowGroup> getGroupList() {
        return groupList;
    }

    public void setGroupList(List<FlowGroup> groupList) {
        this.groupList = groupList;
    }
}
