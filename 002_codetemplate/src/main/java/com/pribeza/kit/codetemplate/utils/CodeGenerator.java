/*
 * Singleton that renders FreeMarker templates, taking the text either from the call or from a
 * template registered earlier by name. Templates are stored as raw strings in a concurrent map and
 * parsed again on every generate call. All of them share one Configuration set to rethrow template
 * errors.
 */
package com.pribeza.kit.codetemplate.utils;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 代码模版生成器, 模版来自code.template开头的属性, 使用FreeMarker渲染
 */
public class CodeGenerator implements com.pribeza.kit.codetemplate.CodeGenerator {

    private static final CodeGenerator INSTANCE = new CodeGenerator();

    /**
     * <PropName, Template>
     */
    private final Map<String, String> templateMap = new ConcurrentHashMap<String, String>();

    private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_28);

    private CodeGenerator() {
        // With RETHROW_HANDLER, an undefined variable or other template error throws, so it
        // reaches the catch in generate.
        configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
    }

    public static CodeGenerator getInstance() {
        return INSTANCE;
    }

    public void addCodeTemplate(String name, String template) {
        templateMap.put(name, template);
    }

    @Override
    public String generate(String name, String template, Map<String, Object> args) {
        // A non-null template argument takes priority over the registered one, and name still
        // serves as the template's name. If neither is present, content is null.
        String content = template == null ? templateMap.get(name) : template;
        try {
            StringWriter writer = new StringWriter();
            new Template(name, content, configuration).process(args, writer);
            return writer.toString();
        } catch (Exception e) {
            // Every parse or render failure leaves as an unchecked exception that carries the
            // template name.
            throw new RuntimeException("code template generate error: " + name, e);
        }
    }
}
