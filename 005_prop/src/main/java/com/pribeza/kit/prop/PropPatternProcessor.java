/*
 * Base class for processors that handle properties whose names start with a configured prefix.
 */
package com.pribeza.kit.prop;

/**
 * 按属性名前缀匹配的属性预处理器, 通过ServiceLoader加载
 */
public abstract class PropPatternProcessor {

    private String prefix;

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public boolean isMatch(String propName) {
        // setPrefix must be called first, because a null prefix makes startsWith throw.
        return propName.startsWith(prefix);
    }

    public abstract void process(String propName, Object propVal);
}
