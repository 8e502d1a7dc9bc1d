/*
 * Declares the order interface, the shared call log the test asserts on, a provider that also
 * serves StockService, and an annotated fallback.
 */
package com.pribeza.kit.sentinel.limit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface OrderService {

    /**
     * Provider threads write here while the test thread reads, so a thread-safe list is used;
     * entries look like "provider cancel o-1".
     */
    List<String> CALLS = new CopyOnWriteArrayList<>();

    void cancel(String id);

    String status(String id);

    class Impl implements OrderService, StockService {
        @Override
        public void cancel(String id) {
            CALLS.add("provider cancel " + id);
        }

        @Override
        public String status(String id) {
            return "provider status " + id;
        }

        @Override
        public void reserve(String id) {
            CALLS.add("provider reserve " + id);
        }
    }

    /**
     * Implements only OrderService, so StockService calls have no fallback.
     */
    @LimitFallbackEnable
    class Fallback implements OrderService {
        @Override
        public void cancel(String id) {
            CALLS.add("fallback cancel " + id);
        }

        @Override
        public String status(String id) {
            return "fallback status " + id;
        }
    }
}
