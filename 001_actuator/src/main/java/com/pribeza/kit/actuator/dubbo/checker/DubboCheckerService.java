/*
 * Declares a single health probe call, check(), for Dubbo services.
 */
package com.pribeza.kit.actuator.dubbo.checker;

public interface DubboCheckerService {

    /**
     * 检查返回了"ok"则认为OK
     *
     * @return 检查结果
     */
    String check();
}
