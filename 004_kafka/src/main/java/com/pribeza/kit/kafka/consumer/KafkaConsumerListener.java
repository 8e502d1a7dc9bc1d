/*
 * Turns each Kafka record into a typed object: onMessage logs the raw value, parses it as JSON
 * into the class returned by getClazz, and passes the record key and the parsed object to the
 * subclass's processMessage.
 */
package com.pribeza.kit.kafka.consumer;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.ParameterizedType;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.listener.MessageListener;

/**
 * 消息监听抽象类.
 * 只要实现该类，重写processMessage方法即可
 * 消息类型由getClazz()从范型V中取得
 * 当然也可以直接重写getClazz方法
 * @param <V> 消息类型
 */
public abstract class KafkaConsumerListener<V> implements MessageListener<String, String> {
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public void onMessage(ConsumerRecord<String, String> data) {

        log.info("receive message:" + data.value());
        V v = JSON.parseObject(data.value(),getClazz());

        processMessage(data.key(),v);
    }

    public Class<V> getClazz(){
        // Reads V from the runtime class's generic superclass, so a subclass must extend this
        // class directly with a concrete type argument; otherwise it should override getClazz.
        Class<V> clazz = (Class<V>)((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return clazz;
    }

    public abstract void processMessage(String key,V v);
}
