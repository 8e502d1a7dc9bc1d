/*
 * Declares a second remote interface, implemented here by OrderService.Impl.
 */
package com.pribeza.kit.sentinel.limit;

public interface StockService {

    void reserve(String id);
}
