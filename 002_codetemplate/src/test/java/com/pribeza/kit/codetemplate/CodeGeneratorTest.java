/*
 * Renders templates through the CodeGenerator singleton, reading the text from a property when
 * none is given and using the given text otherwise. A RuntimeException is expected when an
 * argument the template needs is absent.
 */
package com.pribeza.kit.codetemplate;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest
public class CodeGeneratorTest {

    private final CodeGenerator generator = com.pribeza.kit.codetemplate.utils.CodeGenerator.getInstance();

    @Test
    public void rendersPropertyTemplateAndGivenTemplate() {
        assertEquals("Hello kit!", generator.generate("code.template.hello", null, ImmutableMap.of("name", "kit")));
        assertEquals("Bye kit", generator.generate("bye", "Bye ${name}", ImmutableMap.of("name", "kit")));
    }

    @Test(expected = RuntimeException.class)
    public void missingArgumentFails() {
        // Only "other" is supplied, so ${name} has no value.
        generator.generate("code.template.hello", null, ImmutableMap.of("other", "kit"));
    }

    @SpringBootConfiguration
    static class App {
    }
}
