/*
 * The order payload that the Kafka tests send and read back. parse turns a record value into an
 * Order with fastjson, using the no-argument constructor and the setters.
 */
package com.pribeza.kit.kafka;

import com.alibaba.fastjson.JSON;

public class Order {

    private String id;
    private int count;

    public Order() {
    }

    public Order(String id, int count) {
        this.id = id;
        this.count = count;
    }

    public static Order parse(String json) {
        return JSON.parseObject(json, Order.class);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
