/*
 * Defines only the double-brace delimiters that mark a template expression.
 */
package com.pribeza.kit.prop;

/**
 * 模版替换处理器
 *
 */
public class PropStringTemplate {
    private static final String EXPR_PREFIX = "{{";

    private static final String EXPR_POSTFIX = "}}";

}
