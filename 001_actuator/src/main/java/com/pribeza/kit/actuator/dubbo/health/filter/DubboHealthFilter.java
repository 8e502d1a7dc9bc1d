/*
 * Provider-side Dubbo filter, ordered to run after ContextFilter, that returns whatever
 * DubboHealthBizData.timer returns for each incoming call. It never calls invoker.invoke itself,
 * so the call proceeds only through timer.
 */
package com.pribeza.kit.actuator.dubbo.health.filter;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.pribeza.kit.actuator.dubbo.health.biz.DubboHealthBizData;

/**
 * 服务端调用统计, 在ContextFilter(order -10000)设置invocation的invoker之后执行
 */
@Activate(group = Constants.PROVIDER, order = -9000)
public class DubboHealthFilter implements Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) {
        return DubboHealthBizData.timer(invoker, invocation);
    }
}
