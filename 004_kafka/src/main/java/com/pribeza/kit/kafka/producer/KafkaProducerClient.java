/*
 * Publishes objects to Kafka as JSON strings and waits for each send to finish. Every overload
 * ends in the four-argument send, which serializes with fastjson, optionally embedding the class
 * name, and blocks on the returned future. The overloads that take no topic use the template's
 * default topic. The list overloads send the items one at a time.
 */
package com.pribeza.kit.kafka.producer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.util.concurrent.ListenableFuture;

public class KafkaProducerClient {

    private KafkaTemplate kafkaTemplate;

    public KafkaProducerClient(KafkaTemplate kafkaTemplate){
        this.kafkaTemplate = kafkaTemplate;
    }

    /**
     * This constructor leaves kafkaTemplate null, so setKafkaTemplate must be called before any
     * send.
     */
    public KafkaProducerClient(){}

    public <T> boolean send(T t){
        return send(kafkaTemplate.getDefaultTopic(),t);
    }

    public <T> boolean sendWithClass(T t){
        return sendWithClass(kafkaTemplate.getDefaultTopic(),t);
    }


    public <T> boolean send(String topic,T t){
        return send(topic,null,t,false);
    }

    public <T> boolean sendWithClass(String topic,T t){
        return send(topic,null,t,true);
    }

    /**
     * The per-item results are dropped, and the loop carries on past an item whose send failed.
     */
    public <T> void send(String topic,List<T> list){
        for(T t : list){
            send(topic,t);
        }
    }

    public <T> void sendWithClass(String topic,List<T> list){
        for(T t : list){
            sendWithClass(topic,t);
        }
    }

    public <T> boolean send(String topic,String key,T t,boolean writeClass){
        ListenableFuture future;
        if(writeClass) {
            future= kafkaTemplate.send(topic, key, JSON.toJSONString(t,SerializerFeature.WriteClassName));
        }else{
            future= kafkaTemplate.send(topic, key, JSON.toJSONString(t));
        }

        try {
            // Blocking here makes the send synchronous. A failed send arrives as
            // ExecutionException and is reported as false rather than thrown.
            future.get();
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException e) {
            return false;
        }
    }

    public KafkaTemplate getKafkaTemplate() {
        return kafkaTemplate;
    }

    public void setKafkaTemplate(KafkaTemplate kafkaTemplate) {
        this.kafkaTemplate = kafkaTemplate;
    }
}
