/*
 * Starts DemoBean without Apollo, so PropConfig reports the local environment and reads the
 * application properties. The system property demo.override is visible through both PropConfig and
 * the Environment. OutputCapture checks the configuration dump printed at start-up, and the other
 * tests cover field conversion and the env-name mapping.
 */
package com.pribeza.kit.prop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.core.env.Environment;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = DemoBean.class)
public class PropLocalTest {

    @ClassRule
    public static OutputCapture output = new OutputCapture();

    @Autowired
    private Environment environment;

    @Autowired
    private DemoBean demoBean;

    @BeforeClass
    public static void setUp() {
        // Set before the context starts so both PropConfig and the Environment see it.
        System.setProperty("demo.override", "system");
    }

    @Test
    public void applicationPropertiesReachPropConfigAndEnvironment() {
        assertEquals("local", PropConfig.getEnv());
        assertEquals("kit", PropConfig.getProperties("demo.name"));
        assertEquals("kit", environment.getProperty("demo.name"));
        assertEquals("system", PropConfig.getProperties("demo.override"));
        assertEquals("system", environment.getProperty("demo.override"));
        assertTrue(output.toString().contains("THE BEAST CONFIGURATION"));
        assertTrue(output.toString().contains("demo.name = kit"));
    }

    @Test
    public void dynamicPropValueFieldsAreConverted() {
        // Values come from the local properties and are converted to int, Boolean, a TimeUnit
        // constant and a Point object.
        assertEquals(30, demoBean.timeout);
        assertTrue(demoBean.enabled);
        assertEquals(TimeUnit.SECONDS, demoBean.unit);
        assertEquals(2, demoBean.point.y);
    }

    @Test
    public void envNamesMapToApollo() {
        try {
            // Each pair holds an env value and the name PropConfig.getEnv must return for it.
            String[][] names = {{"test", "fat"}, {"pre", "uat"}, {"prod", "pro"}};
            for (String[] name : names) {
                System.setProperty("env", name[0]);
                assertEquals(name[1], PropConfig.getEnv());
            }
        } finally {
            // Set to local afterwards so other tests in the same JVM keep the local mapping.
            System.setProperty("env", "local");
        }
    }
}
