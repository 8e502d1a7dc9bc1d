/*
 * Answers every check with the fixed string "ok", unconditionally.
 */
package com.pribeza.kit.actuator.dubbo.checker;

public class DubboCheckerServiceImpl implements DubboCheckerService {

    @Override
    public String check() {
        return "ok";
    }
}
