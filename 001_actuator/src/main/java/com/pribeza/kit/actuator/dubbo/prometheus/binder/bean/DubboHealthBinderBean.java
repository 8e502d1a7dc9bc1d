/*
 * Turns one Dubbo call to the checker service into a status of 1 or 0 for the health metric.
 */
package com.pribeza.kit.actuator.dubbo.prometheus.binder.bean;

import com.pribeza.kit.actuator.dubbo.checker.DubboCheckerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过dubbo调用本服务的DubboCheckerService, 返回了"ok"则为1, 否则为0
 */
public class DubboHealthBinderBean {
    private static Logger log = LoggerFactory.getLogger(DubboHealthBinderBean.class);

    private static final String CHECK_OK = "ok";

    private DubboCheckerService dubboCheckerService;

    public DubboHealthBinderBean(DubboCheckerService dubboCheckerService) {
        this.dubboCheckerService = dubboCheckerService;
    }

    public Integer getStatus() {
        try {
            // The match is exact: "ok" gives 1, while "OK", null or any other reply gives 0.
            // Putting the constant on the left keeps a null reply from throwing.
            return CHECK_OK.equals(dubboCheckerService.check()) ? 1 : 0;
        } catch (Throwable t) {
            log.warn("dubbo health check failed: {}", t.getMessage());
            return 0;
        }
    }
}
