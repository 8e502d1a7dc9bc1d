/*
 * Handles Dubbo calls that Sentinel has blocked. It looks up the fallback holder that LimitManager
 * keeps for the called interface and picks the entry that matches the method name and parameter
 * types. That entry either re-invokes the original call or runs the fallback with the call's
 * arguments. Every other path returns an RpcResult wrapping the BlockException, including the path
 * where the fallback ran successfully.
 */
package com.pribeza.kit.sentinel.limit;

import com.alibaba.csp.sentinel.adapter.dubbo.fallback.DubboFallback;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeastDubboFallback implements DubboFallback {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public Result handle(Invoker<?> invoker, Invocation invocation, BlockException e) {

        log.warn("--- [sentinel] [handle fallback] fallback method:"+invocation.getMethodName());


        final Class<?> interfaceClass = invoker.getInterface();
        final String methodName = invocation.getMethodName();

        // A null holder means no fallback is registered for this interface, so control skips
        // straight to the blocked result.
        LimitFallbackInvoker fallbackInvoker = LimitManager.getFallbackBean(interfaceClass);

        if(fallbackInvoker != null){

            LimitFallbackInvocation fallbackInvocation = fallbackInvoker.findFallbackInvocation(methodName,invocation.getParameterTypes());

            if(fallbackInvocation == null){
                return new RpcResult(e);
            }

            if(fallbackInvocation.isRollback()){
                return invoker.invoke(invocation);
            }else {
                // The fallback's return value is ignored, and any throw from it is swallowed into
                // the same blocked result.
                try {
                    // 方法要求无返回值
                    fallbackInvocation.invoke(invocation.getArguments());
                }catch (Throwable t){
                    return new RpcResult(e);
                }
            }
        }
        return new RpcResult(e);
    }
}
