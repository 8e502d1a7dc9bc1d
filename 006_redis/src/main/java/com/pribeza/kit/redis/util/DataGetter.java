/*
 * A generic callback whose one no-argument method supplies a value of type T.
 */
package com.pribeza.kit.redis.util;

/***
 * 数据获取器
 * 
 *
 */
public interface DataGetter<T> {

    T getData();
}
