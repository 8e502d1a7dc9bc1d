/*
 * Drives the FlowableEngine wrapper against an in-memory Flowable engine that is built once for
 * the class, with the leave process deployed from the classpath. The tests walk a process through
 * its Apply and Approve tasks, query tasks, instances and history, manage users and groups, and
 * check the error on a bad deploy. The engine is shared, so each test uses its own business key
 * and finishes or terminates the instances it starts.
 */
package com.pribeza.kit.flowable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pribeza.kit.flowable.Exceptions.FlowableException;
import com.pribeza.kit.flowable.bean.FlowGroup;
import com.pribeza.kit.flowable.bean.FlowUser;
import com.pribeza.kit.flowable.bean.NextTask;

import java.util.List;
import java.util.stream.Collectors;

import org.flowable.engine.ProcessEngine;
import org.flowable.engine.impl.cfg.StandaloneInMemProcessEngineConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FlowableEngineTest {

    private static ProcessEngine processEngine;
    private static FlowableEngine engine;

    @BeforeClass
    public static void setUp() {
        // The standalone in-memory configuration keeps its data in an in-memory database, so
        // nothing survives close().
        processEngine = new StandaloneInMemProcessEngineConfiguration().buildProcessEngine();
        engine = new FlowableEngine(processEngine);
        // Deployed once; every test starts instances under the "leave" key.
        engine.deploy("processes/leave.bpmn20.xml", "leave", "test");
    }

    @AfterClass
    public static void tearDown() {
        processEngine.close();
    }

    @Test
    public void startCompleteAndTerminate() {
        // Starting with initiator alice returns the first user task, assigned to alice.
        List<NextTask> tasks = engine.startProcess("leave", "biz-1", "alice");
        assertEquals(1, tasks.size());
        assertEquals("Apply", tasks.get(0).getTaskName());
        assertEquals("alice", tasks.get(0).getAssignee());
        String instanceId = tasks.get(0).getProcessInstanceId();

        // Completing by instance id and user moves the process to Approve, which the process
        // assigns to bob.
        List<NextTask> next = engine.completeTask(instanceId, "alice");
        assertEquals("Approve", next.get(0).getTaskName());
        assertEquals("bob", next.get(0).getAssignee());
        // Completing the last task returns an empty list, and the finished instance is no longer
        // found by its business key.
        assertTrue(engine.completeTask(instanceId, "bob").isEmpty());
        assertNull(engine.queryProcessInstanceByBizKey("biz-1"));

        String other = engine.startProcess("leave", "biz-2", "alice").get(0).getProcessInstanceId();
        // Terminating with a reason also removes the instance from the business-key lookup.
        engine.terminateProcess(other, "cancelled");
        assertNull(engine.queryProcessInstanceByBizKey("biz-2"));
    }

    @Test
    public void queries() {
        String instanceId = engine.startProcess("leave", "biz-3", "alice").get(0).getProcessInstanceId();
        // Uses the task-id overload of completeTask after reading alice's tasks in this instance;
        // the 0, 10 arguments page the results.
        engine.completeTask(engine.queryTask("alice", instanceId, 0, 10).get(0).getId());

        assertEquals("Approve", engine.queryTask("bob", 0, 10).get(0).getName());
        assertEquals(instanceId, engine.queryProcessInstanceByBizKey("biz-3").getId());
        // anyMatch is used because the paged lists may also hold instances started by other tests.
        assertTrue(engine.queryActiveProcessInstance(0, 10).stream().anyMatch(p -> p.getId().equals(instanceId)));
        assertTrue(engine.queryAllProcessInstance(0, 10).stream().anyMatch(p -> p.getId().equals(instanceId)));
        // History includes the sequence flows between activities; filtering them out leaves the
        // start event and the two visited tasks in order.
        List<String> acts = engine.queryHisAct(instanceId).stream()
                .filter(a -> !"sequenceFlow".equals(a.getActivityType()))
                .map(a -> a.getActivityId()).collect(Collectors.toList());
        assertEquals("[start, apply, approve]", acts.toString());
        // Terminated because the instance is still waiting at Approve.
        engine.terminateProcess(instanceId, "done");
    }

    @Test
    public void identity() {
        FlowUser user = new FlowUser();
        user.setUserId("carol");
        user.setFirstName("Carol");
        user.setEmail("carol@example.com");
        user.setPassword("secret");
        engine.createUser(user);
        engine.createGroup(new FlowGroup("managers", "Managers"));
        engine.createMembership("carol", "managers");

        FlowUser found = engine.queryUser("carol");
        assertEquals("Carol", found.getFirstName());
        assertEquals("carol@example.com", found.getEmail());
        // The stored password is verified through Flowable's own IdentityService.
        assertTrue(processEngine.getIdentityService().checkPassword("carol", "secret"));
        // The membership created above shows up in the user's group list.
        assertEquals("Managers", found.getGroupList().get(0).getGroupName());
        assertEquals("Managers", engine.queryGroup("managers").getGroupName());
        assertEquals("carol", engine.queryGroupUser("managers").get(0).getUserId());

        engine.deleteUser("carol");
        // queryUser returns null for an unknown id rather than throwing.
        assertNull(engine.queryUser("carol"));
    }

    @Test
    public void deployOfMissingResourceFails() {
        try {
            // The missing resource must surface as the kit's FlowableException with a fixed
            // message.
            engine.deploy("processes/missing.bpmn20.xml", "missing", "test");
            fail();
        } catch (FlowableException e) {
            assertEquals("flowable process deploy error", e.getMessage());
        }
    }
}
