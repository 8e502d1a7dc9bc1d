/*
 * Starts DemoBean with an embedded Apollo serving two namespaces. It checks that PropConfig and
 * the Spring Environment read both, and that a changed value reaches callbacks, the
 * @DynamicPropValue field and the @PropOnChange method. It also checks that a deleted key
 * disappears. System properties select the test environment and the namespaces before the context
 * starts.
 */
package com.pribeza.kit.prop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ctrip.framework.apollo.mockserver.EmbeddedApollo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = DemoBean.class)
public class PropApolloTest {

    @ClassRule
    public static EmbeddedApollo embeddedApollo = new EmbeddedApollo();

    @Autowired
    private Environment environment;

    @Autowired
    private DemoBean demoBean;

    @BeforeClass
    public static void setUp() {
        System.setProperty("env", "test");
        System.setProperty("app.namespaces", "application,second");
        System.setProperty("apollo.cacheDir", "target/apollo-cache");
    }

    @Test
    public void namespacesAreReadAndChangesReachBeans() throws Exception {
        // env "test" is reported as "fat", matching the mapping checked in PropLocalTest.
        assertEquals("fat", PropConfig.getEnv());
        assertEquals("app", PropConfig.getProperties("apollo.only"));
        assertEquals("second", PropConfig.getProperties("ns.only"));
        assertEquals("second", environment.getProperty("ns.only"));
        // shared.name is expected to resolve from the application namespace.
        assertEquals("application", environment.getProperty("shared.name"));
        assertEquals(60, demoBean.timeout);

        List<String> seen = new CopyOnWriteArrayList<>();
        // Two callbacks on one key are both kept and run in registration order, as the list
        // equality below checks.
        PropConfig.addPropChangeCallback("demo.timeout", change -> seen.add("first " + change.getNewValue()));
        PropConfig.addPropChangeCallback("demo.timeout", change -> seen.add("second " + change.getNewValue()));
        embeddedApollo.addOrModifyProperty("application", "demo.timeout", "90");
        // Changes arrive asynchronously, so this polls for up to about 10 seconds until both
        // callbacks have run.
        for (int i = 0; i < 100 && seen.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList("first 90", "second 90"), seen);
        assertEquals(90, demoBean.timeout);
        // The change carries the value from before the update, 60, as a string.
        assertEquals("60", demoBean.lastChange.getOldValue());
        assertEquals("90", demoBean.lastChange.getNewValue());
        assertEquals("90", environment.getProperty("demo.timeout"));

        embeddedApollo.deleteProperty("application", "apollo.only");
        // Deletion also arrives asynchronously, so this waits until PropConfig no longer returns
        // the key before checking the Environment.
        for (int i = 0; i < 100 && PropConfig.getProperties("apollo.only") != null; i++) {
            Thread.sleep(100);
        }
        assertNull(environment.getProperty("apollo.only"));
    }
}
