/*
 * Contract for rendering code from a named template string and a map of arguments.
 */
package com.pribeza.kit.codetemplate;

import java.util.Map;

public interface CodeGenerator {

    /**
     * 生成代码
     */
    String generate(String name, String template, Map<String, Object> args);
}
