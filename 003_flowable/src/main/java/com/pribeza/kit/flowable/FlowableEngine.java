/*
 * Wraps a Flowable ProcessEngine, supplied at construction, to deploy classpath process
 * definitions, start and terminate process instances, complete and query user tasks, read activity
 * history, and manage identity users, groups and memberships. Each call fetches the service it
 * needs (repository, runtime, task, history or identity) from that engine on demand, so the class
 * keeps no state beyond the engine and its logger. Starting a process and completing a task by
 * instance and assignee both end in queryActiveTask, which turns the instance's remaining active
 * tasks into NextTask beans through transform. Many methods log a failure and rethrow it wrapped
 * in FlowableException. The process-instance and history queries, and the task lookups inside the
 * completeTask overloads, let engine exceptions pass unchanged.
 */
package com.pribeza.kit.flowable;

import com.pribeza.kit.flowable.Exceptions.FlowableException;
import com.pribeza.kit.flowable.bean.FlowGroup;
import com.pribeza.kit.flowable.bean.FlowUser;
import com.pribeza.kit.flowable.bean.NextTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.flowable.engine.IdentityService;
import org.flowable.engine.ProcessEngine;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.history.HistoricActivityInstance;
import org.flowable.engine.repository.Deployment;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.idm.api.Group;
import org.flowable.idm.api.User;
import org.flowable.idm.engine.impl.persistence.entity.GroupEntityImpl;
import org.flowable.idm.engine.impl.persistence.entity.UserEntityImpl;
import org.flowable.task.api.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工作流引擎封装
 */
public class FlowableEngine {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * All services are taken from this engine at call time. It is assigned only in the
     * constructor.
     */
    private ProcessEngine processEngine;

    public FlowableEngine(ProcessEngine processEngine) {
        this.processEngine = processEngine;
    }

    /**
     * 发布流程
     */
    public void deploy(String resource, String deployName, String category) {
        // Deploys the classpath resource under the given name and category, then looks up the
        // process definition created by that deployment so its name, id and key can be logged. If
        // the deployment yields no definition, processDefinition is null and the log call throws;
        // that failure is wrapped like any other.
        try {
            RepositoryService repositoryService = processEngine.getRepositoryService();

            // 从classpath的资源中加载
            Deployment deployment = repositoryService.createDeployment().addClasspathResource(resource)
                    .name(deployName).category(category).deploy();
            // 获取流程定义
            ProcessDefinition processDefinition = repositoryService.createProcessDefinitionQuery()
                    .deploymentId(deployment.getId()).singleResult();

            log.info("[FLOWABLE]流程资源[{}]已经被成功部署! 流程名称:[{}],流程ID:[{}],流程KEY:[{}]", resource, processDefinition.getName(),
                    processDefinition.getId(), processDefinition.getKey());
        } catch (Throwable t) {
            String errMsg = "flowable process deploy error";
            log.error(errMsg, t);
            throw new FlowableException(errMsg, t);
        }
    }

    /**
     * 流程启动
     */
    public List<NextTask> startProcess(String processId, String bizKey, String applyUser) {
        try {
            IdentityService identityService = processEngine.getIdentityService();
            // Records applyUser as the authenticated user before starting, so the engine can
            // attach it as the starter of the new instance.
            identityService.setAuthenticatedUserId(applyUser);

            RuntimeService runtimeService = processEngine.getRuntimeService();
            // processId is used as the process definition key, not a definition id, so the latest
            // deployed version with that key is started. bizKey becomes the instance's business
            // key.
            ProcessInstance processInstance = runtimeService.startProcessInstanceByKey(processId, bizKey);

            log.info("[FLOWABLE]流程实例ID = {}", processInstance.getId());
            log.info("[FLOWABLE]正在活动的流程节点ID = {}", processInstance.getActivityId());
            log.info("[FLOWABLE]流程定义ID = {}", processInstance.getProcessDefinitionId());
            log.info("[FLOWABLE]部署ID = {}", processInstance.getDeploymentId());
            log.info("[FLOWABLE]业务KEY = {}", processInstance.getBusinessKey());

            // Returns the user tasks the new instance is now waiting on. If the process ran
            // straight to its end, the list is empty.
            return queryActiveTask(processInstance.getId());
        } catch (Throwable t) {
            String errMsg = "flowable process start error";
            log.error(errMsg, t);
            throw new FlowableException(errMsg, t);
        }
    }

    /**
     * 完成任务 包括：审核、审批
     */
    public void completeTask(Task task, Map<String, Object> vars) {
        try {
            TaskService taskService = processEngine.getTaskService();
            RuntimeService runtimeService = processEngine.getRuntimeService();
            // The owning instance is loaded only for logging. A null task fails here on
            // getProcessInstanceId, and that failure is wrapped in FlowableException.
            ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
                    .processInstanceId(task.getProcessInstanceId()).singleResult();

            log.info("[FLOWABLE]任务名称 = {}", task.getName());
            log.info("[FLOWABLE]流程实例ID = {}", processInstance.getId());
            log.info("[FLOWABLE]正在活动的流程节点ID = {}", processInstance.getActivityId());
            log.info("[FLOWABLE]流程定义ID = {}", processInstance.getProcessDefinitionId());

            // A null or empty map completes the task without variables. Otherwise the entries are
            // handed to the engine with the completion, where later gateways can read them.
            if (vars == null || MapUtils.isEmpty(vars)) {
                taskService.complete(task.getId());
            } else {
                taskService.complete(task.getId(), vars);
            }
        } catch (Throwable t) {
            String errMsg = "flowable task complete error";
            log.error(errMsg, t);
            throw new FlowableException(errMsg, t);
        }
    }

    public void completeTask(String taskId, Map<String, Object> vars) {
        TaskService taskService = processEngine.getTaskService();

        // An unknown id yields null, which completeTask(Task, Map) turns into a FlowableException.
        Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
        completeTask(task, vars);
    }

    public void completeTask(String taskId) {
        // Delegates with an empty map, so the task completes without variables.
        completeTask(taskId, new HashMap<String, Object>());
    }

    public List<NextTask> completeTask(String processInstanceId, String assignment, Map<String, Object> vars) {
        TaskService taskService = processEngine.getTaskService();

        // Expects exactly one task of this instance assigned to this user. More than one makes
        // singleResult throw, and none makes the delegated call fail on null.
        Task task = taskService.createTaskQuery().processInstanceId(processInstanceId).taskAssignee(assignment)
                .singleResult();
        completeTask(task, vars);

        // After completion, reports the tasks now active in the same instance, such as the next
        // approval step. The list is empty once the process has ended.
        return queryActiveTask(processInstanceId);
    }

    public List<NextTask> completeTask(String processInstanceId, String assignment) {
        return completeTask(processInstanceId, assignment, new HashMap<String, Object>());
    }

    /**
     * 结束流程
     *
     * @param processInstanceId 流程实例ID
     * @param terminateReason 结束原因
     */
    public void terminateProcess(String processInstanceId, String terminateReason) {
        try {
            RuntimeService runtimeService = processEngine.getRuntimeService();

            // Removes the running instance and hands terminateReason to the engine as the deletion
            // reason.
            runtimeService.deleteProcessInstance(processInstanceId, terminateReason);
        } catch (Throwable t) {
            String errMsg = "flowable process terminate error";
            log.error(errMsg, t);
            throw new FlowableException(errMsg, t);
        }
    }

    /**
     * 查询待审批/待审核的任务
     */
    public List<Task> queryTask(String assignment, String processInstanceId, int firstResult, int maxResults) {
        try {
            TaskService taskService = processEngine.getTaskService();
            // Both filters apply together, newest first. firstResult is a zero-based offset, so
            // firstResult 20 with maxResults 10 returns the 21st to 30th matching tasks.
            List<Task> taskList = taskService.createTaskQuery().taskAssignee(assignment)
                    .processInstanceId(processInstanceId).orderByTaskCreateTime().desc()
                    .listPage(firstResult, maxResults);

            return taskList;
        } catch (Throwable t) {
            String errMsg = "flowable task query error";
            log.error(errMsg, t);
            throw new FlowableException(errMsg, t);
        }
    }

    public List<Task> queryTask(String assignment, int firstResult, int maxResults) {
        try {
            TaskService taskService = processEngine.getTaskService();
            // Same paging and order as the overload above, but across every process instance of
            // the assignee.
            List<Task> taskList = taskService.createTaskQuery().taskAssignee(assignment).orderByTaskCreateTime().desc()
                    .listPage(firstResult, maxResults);

            return taskList;
        } catch (Throwable t) {
            String errMsg = "flowable task query error";
            log.error(errMsg, t);
            throw new FlowableException(errMsg, t);
        }
    }

    public List<NextTask> queryActiveTask(String processInstanceId) {
        try {
            TaskService taskService = processEngine.getTaskService();
            // Unpaged and with no assignee filter, so every active task of the instance is listed,
            // newest first, including unassigned ones.
            List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstanceId).active().orderByTaskCreateTime().desc().list();

            return transform(taskList);
        } catch (Throwable t) {
            String errMsg = "flowable task query error";
            log.error(errMsg, t);
            throw new FlowableException(errMsg, t);
        }
    }

    public List<ProcessInstance> queryActiveProcessInstance(int firstResult, int maxResults) {
        RuntimeService runtimeService = processEngine.getRuntimeService();

        // Only instances that are not suspended, most recently started first.
        List<ProcessInstance> processInstanceList = runtimeService.createProcessInstanceQuery().active()
                .orderByStartTime().desc().listPage(firstResult, maxResults);

        return processInstanceList;
    }

    public List<ProcessInstance> queryAllProcessInstance(int firstResult, int maxResults) {
        RuntimeService runtimeService = processEngine.getRuntimeService();

        // Includes suspended instances as well as active ones. Ended instances do not appear in a
        // runtime query.
        List<ProcessInstance> processInstanceList = runtimeService.createProcessInstanceQuery().orderByStartTime()
                .desc().listPage(firstResult, maxResults);

        return processInstanceList;
    }

    public ProcessInstance queryProcessInstanceByBizKey(String bizKey) {
        RuntimeService runtimeService = processEngine.getRuntimeService();
        // If several running instances share bizKey, singleResult throws. If none has it, null is
        // returned.
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
                .processInstanceBusinessKey(bizKey).singleResult();

        return processInstance;
    }

    public List<HistoricActivityInstance> queryHisAct(String processInstanceId) {
        // Reads history rather than runtime state, so ended instances can be queried too.
        // Activities come back in the order they started.
        List<HistoricActivityInstance> list = processEngine.getHistoryService().createHistoricActivityInstanceQuery()
                .processInstanceId(processInstanceId).orderByHistoricActivityInstanceStartTime().asc().list();

        return list;
    }

    public void createUser(FlowUser flowUser) {
        try {
            IdentityService identityService = processEngine.getIdentityService();
            // A bare user created by the engine for this id is saved first. A second entity with
            // the same id, carrying email and names, is then saved over it.
            User tuser = identityService.newUser(flowUser.getUserId());
            identityService.saveUser(tuser);

            User user = new UserEntityImpl();
            user.setId(flowUser.getUserId());
            user.setEmail(flowUser.getEmail());
            user.setFirstName(flowUser.getFirstName());
            user.setLastName(flowUser.getLastName());
            identityService.saveUser(user);

            // 密码通过单独的更新调用设置
            user.setPassword(flowUser.getPassword());
            identityService.updateUserPassword(user);
        } catch (Throwable t) {
            String errMsg = "flowable user create error";
            log.error(errMsg, t);
            throw new FlowableException(errMsg, t);
        }
    }

    public void createGroup(FlowGroup flowGroup) {
        try {
            IdentityService identityService = processEngine.getIdentityService();
            Group tgroup = identityService.newGroup(flowGroup.getGroupId());
            identityService.saveGroup(tgroup);

            // As with users, a bare group is saved first, then an entity with the same id and the
            // group name.
            Group group = new GroupEntityImpl();
            group.setId(flowGroup.getGroupId());
            group.setName(flowGroup.getGroupName());
            identityService.saveGroup(group);
        } catch (Throwable t) {
            String errMsg = "flowable group create error";
            log.error(errMsg, t);
            throw new FlowableException(errMsg, t);
        }
    }

    public void createMembership(String userId, String groupId) {
        try {
            // Both ids are passed straight to the identity service. This method does no lookup of
            // its own.
            processEngine.getIdentityService().createMembership(userId, groupId);
        } catch (Throwable t) {
            String errMsg = "flowable merbership create error";
            log.error(errMsg, t);
            throw new FlowableException(errMsg, t);
        }
    }

    public void deleteUser(String userId) {
        try {
            IdentityService identityService = processEngine.getIdentityService();
            identityService.deleteUser(userId);
        } catch (Throwable t) {
            String errMsg = "flowable user delete error";
            log.error(errMsg, t);
            throw new FlowableException(errMsg, t);
        }
    }

    public FlowUser queryUser(String userId) {
        try {
            IdentityService identityService = processEngine.getIdentityService();
            User user = identityService.createUserQuery().userId(userId).singleResult();

            // An unknown id returns null rather than throwing, so callers must check the result.
            if(user == null) {
                return null;
            }

            FlowUser flowUser = transformUser(user);
            // Group membership is filled in separately: every group the user belongs to is copied
            // into the returned bean as an id and name.
            List<Group> groupList = identityService.createGroupQuery().groupMember(flowUser.getUserId())
                    .list();

            List<FlowGroup> flowGroupList = new ArrayList<FlowGroup>();
            groupList.forEach(group -> {
                flowGroupList.add(new FlowGroup(group.getId(), group.getName()));
            });
            flowUser.setGroupList(flowGroupList);

            return flowUser;
        } catch (Throwable t) {
            String errMsg = "flowable query user error";
            log.error(errMsg, t);
            throw new FlowableException(errMsg, t);
        }
    }

    public FlowGroup queryGroup(String groupId) {
        try {
            IdentityService identityService = processEngine.getIdentityService();
            Group group = identityService.createGroupQuery().groupId(groupId).singleResult();

            if(group == null) {
                return null;
            }

            // Only the id and name are copied. Members are not loaded, unlike queryUser, which
            // attaches groups.
            FlowGroup flowGroup = new FlowGroup(group.getId(), group.getName());

            return flowGroup;
        } catch (Throwable t) {
            String errMsg = "flowable query group error";
            log.error(errMsg, t);
            throw new FlowableException(errMsg, t);
        }
    }

    public List<FlowUser> queryGroupUser(String groupId) {
        try {
            IdentityService identityService = processEngine.getIdentityService();
            // Each member is converted by transformUser, so groupList is not set on the returned
            // users.
            List<User> userList = identityService.createUserQuery().memberOfGroup(groupId)
                    .list();

            List<FlowUser> flowUserList = new ArrayList<FlowUser>();
            userList.forEach(user -> {
                flowUserList.add(transformUser(user));
            });

            return flowUserList;
        } catch (Throwable t) {
            String errMsg = "flowable query group error";
            log.error(errMsg, t);
            throw new FlowableException(errMsg, t);
        }
    }

    /**
     * Copies the identifying fields of each engine task into a NextTask, keeping the query's
     * order. An empty list gives an empty result.
     */
    private List<NextTask> transform(List<Task> taskList) {
        List<NextTask> nextTaskList = new ArrayList<NextTask>();
        taskList.forEach(task -> {
            NextTask nextTask = new NextTask();
            nextTask.setTaskId(task.getId());
            nextTask.setTaskName(task.getName());
            nextTask.setProcessInstanceId(task.getProcessInstanceId());
            nextTask.setAssignee(task.getAssignee());
            nextTask.setTaskDefinationId(task.getTaskDefinitionId());
            nextTask.setTaskDefinationKey(task.getTaskDefinitionKey());

            nextTaskList.add(nextTask);
        });

        return nextTaskList;
    }

    /**
     * Copies id, names, email and password from the engine user. Groups are left for the caller to
     * add, as queryUser does.
     */
    private FlowUser transformUser(User user) {
        FlowUser flowUser = new FlowUser();
        flowUser.setUserId(user.getId());
        flowUser.setFirstName(user.getFirstName());
        flowUser.setLastName(user.getLastName());
        flowUser.setEmail(user.getEmail());
        flowUser.setPassword(user.getPassword());

        return flowUser;
    }
}
