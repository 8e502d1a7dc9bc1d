/*
 * Takes properties handed over for the code.template prefix and registers each non-null value as a
 * code template.
 */
package com.pribeza.kit.codetemplate;

import com.pribeza.kit.prop.PropPatternProcessor;

public class CodePropProccessor extends PropPatternProcessor {

    public static final String PROP_PREFIX = "code.template";

    public CodePropProccessor() {
        setPrefix(PROP_PREFIX);
    }

    @Override
    public void process(String propName, Object propVal) {
        if (propVal == null) {
            return;
        }
        // The fully qualified name picks the utility-package generator singleton rather than this
        // package's CodeGenerator interface; the value is stored in string form.
        com.pribeza.kit.codetemplate.utils.CodeGenerator.getInstance().addCodeTemplate(propName, propVal.toString());
    }

}
