/*
 * Static map from an rpc interface to its fallback invoker. The bean post-processor fills it, and
 * getFallbackBean reads from it.
 */
package com.pribeza.kit.sentinel.limit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * rpc接口与其Fallback Bean的对应关系
 */
public class LimitManager {

    private static final Map<Class<?>, LimitFallbackInvoker> FALLBACK_BEAN_MAP = new ConcurrentHashMap<Class<?>, LimitFallbackInvoker>();

    public static void addFallbackBean(Class<?> interfaceClass, LimitFallbackInvoker fallbackInvoker) {
        FALLBACK_BEAN_MAP.put(interfaceClass, fallbackInvoker);
    }

    public static LimitFallbackInvoker getFallbackBean(Class<?> interfaceClass) {
        // Returns null for an interface with no registered bean.
        return FALLBACK_BEAN_MAP.get(interfaceClass);
    }
}
