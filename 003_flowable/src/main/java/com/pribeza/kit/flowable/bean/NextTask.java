/*
 * Mutable holder for a workflow task that follows the current one. It carries the task id and
 * name, the process instance it belongs to, the assignee, and the id and key of the task
 * definition. Every field starts null and changes only through its setter.
 */
package com.pribeza.kit.flowable.bean;

/**
 * 流程的下一个任务
 */
public class NextTask {

    private String taskId;

    private String taskName;

    private String processInstanceId;

    private String assignee;

    /**
     * The accessors use the same "Defination" spelling, so renaming this field also renames the
     * public getter and setter.
     */
    private String taskDefinationId;

    private String taskDefinationKey;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getTaskDefinationId() {
        return taskDefinationId;
    }

    public void setTaskDefinationId(String taskDefinationId) {
        this.taskDefinationId = taskDefinationId;
    }

    public String getTaskDefinationKey() {
        return taskDefinationKey;
    }

    public void setTaskDefinationKey(String taskDefinationKey) {
        this.taskDefinationKey = taskDefinationKey;
    }
}
