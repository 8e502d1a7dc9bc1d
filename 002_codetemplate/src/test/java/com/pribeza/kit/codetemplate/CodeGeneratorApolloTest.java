/*
 * Checks that a CodeGenerator template held in an embedded Apollo namespace is rendered, and that
 * a changed template value is picked up at run time. System properties set the environment and a
 * local cache directory before the Spring context starts.
 */
package com.pribeza.kit.codetemplate;

import static org.junit.Assert.assertEquals;

import com.ctrip.framework.apollo.mockserver.EmbeddedApollo;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest
public class CodeGeneratorApolloTest {

    @ClassRule
    public static EmbeddedApollo embeddedApollo = new EmbeddedApollo();

    @BeforeClass
    public static void setUp() {
        System.setProperty("env", "test");
        System.setProperty("fat_meta", "http://127.0.0.1:1");
        System.setProperty("apollo.cacheDir", "target/apollo-cache");
    }

    @Test
    public void changedTemplateIsRendered() throws Exception {
        CodeGenerator generator = com.pribeza.kit.codetemplate.utils.CodeGenerator.getInstance();
        Map<String, Object> args = ImmutableMap.of("name", "kit");
        // A null template means the text is read from the property named by the first argument,
        // with ${name} filled from args.
        assertEquals("Hi kit.", generator.generate("code.template.hello", null, args));

        embeddedApollo.addOrModifyProperty("application", "code.template.hello", "Hey ${name}?");
        // Changes reach the client asynchronously, so this polls up to 100 times at 100 ms, about
        // 10 seconds, before the final assert.
        for (int i = 0; i < 100 && !"Hey kit?".equals(generator.generate("code.template.hello", null, args)); i++) {
            Thread.sleep(100);
        }
        assertEquals("Hey kit?", generator.generate("code.template.hello", null, args));
    }

    @SpringBootConfiguration
    static class App {
    }
}
