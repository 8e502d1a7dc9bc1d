/*
 * Wraps one Kafka cluster. The instance returned by drive holds a String-keyed, String-valued
 * KafkaTemplate and an AdminClient, both built in the constructor from the same bootstrap servers.
 * send publishes JSON text through the template. startConsumer builds and starts a concurrent
 * listener container for one topic and consumer group. createTopic and removeTopic work through
 * the admin client. Producer and consumer settings come from the two private init methods, and
 * every client uses PropConfig's app id as its client id.
 */
package com.pribeza.kit.kafka.utils;

import static org.apache.kafka.clients.CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.pribeza.kit.prop.PropConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.KafkaFuture;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.AbstractMessageListenerContainer;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.listener.config.ContainerProperties;

/**
 *
 * kafka的封装
 * 功能为启动消费kafka、管理主题和通过kafka发送消息
 *
 */
public class KafkaDriver {

    /**
     * Shared instance handed out by drive, created on the first call.
     */
    private static KafkaDriver kafkaDriver;

    private String bootstrapServers;

    private KafkaTemplate kafkaTemplate;

    private AdminClient adminClient;

    /**
     * Only the first call's bootstrapServers takes effect, because later calls return the existing
     * instance whatever servers they pass.
     */
    public static KafkaDriver drive(String bootstrapServers){
        if(kafkaDriver == null){
            kafkaDriver= new KafkaDriver(bootstrapServers);
        }
        return kafkaDriver;
    }

    public void setDefaultTopic(String defaultTopic) {
        // The constructor always sets kafkaTemplate, so this check only fails after
        // setKafkaTemplate(null).
        if(kafkaTemplate == null){
            throw new RuntimeException("please init kafka driver first");
        }
        kafkaTemplate.setDefaultTopic(defaultTopic);
    }

    public KafkaDriver(String bootstrapServers){
        this.bootstrapServers = bootstrapServers;
        Map<String,Object> kafkaTemplateProperties = initKafkaTemplateProperties(bootstrapServers);
        DefaultKafkaProducerFactory producerFactory = new DefaultKafkaProducerFactory(kafkaTemplateProperties);
        // The second argument turns on autoFlush, so the producer is flushed after every send.
        kafkaTemplate = new KafkaTemplate(producerFactory,true);

        Properties properties = new Properties();
        // The admin client gets its own Properties, with the same servers and client id as the
        // producer.
        properties.put("bootstrap.servers",bootstrapServers);
        properties.put("client.id", PropConfig.getAppId());
        adminClient= AdminClient.create(properties);
    }

    /**
     *
     * @param topicName topic名称
     * @param groupId 消费者群组
     * @param messageListener 消息监听对象
     * @param concurrency 并发消费线程数
     * @param ackMode 提交模式
     */
    public ConcurrentMessageListenerContainer startConsumer(String topicName
            , String groupId, MessageListener messageListener
            , int concurrency, AbstractMessageListenerContainer.AckMode ackMode){

        // Each call builds a new consumer factory and container, so calling twice with the same
        // group adds more consumers to that group.
        Map<String,Object> propertiesMap = initKafkaConsumerProperties(groupId);
        DefaultKafkaConsumerFactory consumerFactory = new DefaultKafkaConsumerFactory(propertiesMap);
        ContainerProperties containerProperties = new ContainerProperties(topicName);
        containerProperties.setMessageListener(messageListener);

        /**
         * 未指定时默认BATCH:批量提交（所有的message都处理完），
         * 另有RECORD（监听到或者处理完）,TIME,COUNT,COUNT_TIME等多种模式
         */
        containerProperties.setAckMode(ackMode == null? AbstractMessageListenerContainer.AckMode.BATCH : ackMode);

        // With concurrency 3, the container runs three consumers in the group, and the topic's
        // partitions are split among them.
        ConcurrentMessageListenerContainer messageListenerContainer = new ConcurrentMessageListenerContainer(consumerFactory,containerProperties);
        /**
         * 并发消费
         * 如果值为多个，则消费者数相同
         */
        messageListenerContainer.setConcurrency(concurrency);

        // The container is already running when it is returned, and it keeps consuming until the
        // caller stops it.
        messageListenerContainer.start();
        return messageListenerContainer;
    }

    /**
     * 创建kafka主题
     * @param topicName 主题名称
     * @param numPartitions 分区数
     */
    public void createTopic(String topicName, int numPartitions) throws Exception {
        // The replication factor is fixed at 1, so each partition has a single copy. numPartitions
        // 3 gives three partitions with one replica each.
        NewTopic newTopic = new NewTopic(topicName,numPartitions,(short)1);
        CreateTopicsResult createResult = adminClient.createTopics(Lists.newArrayList(newTopic));
        KafkaFuture<Void> kafkaFuture = createResult.all();
        // Blocks until creation completes. A broker-side failure, such as a topic that already
        // exists, is rethrown wrapped in ExecutionException.
        kafkaFuture.get();
    }

    /**
     * 删除kafka主题
     * @param topicName 主题名称
     */
    public void removeTopic(String topicName){
        // The returned result is not waited on, so the method returns before deletion completes
        // and errors never reach the caller.
        adminClient.deleteTopics(Lists.newArrayList(topicName));
    }

    /**
     *
     * @param data 对象（字符串或者JSON）
     * @param topic 主题名称
     */
    public void send(Object data, String topic){
        // The send is not waited on. A String argument is JSON-encoded as well, so abc arrives as
        // "abc", with the quotes.
        kafkaTemplate.send(topic,null,JSON.toJSONString(data));
    }

    /**
     *
     * 初始化消费kafkaTopic配置.
     */
    private Map<String,Object> initKafkaConsumerProperties(String groupId){
        // Auto-commit is turned off below, so offsets are committed by the container according to
        // the ack mode set in startConsumer.
        Map<String,Object> kafkaConsumerProperties = new HashMap<>();
        kafkaConsumerProperties.put(BOOTSTRAP_SERVERS_CONFIG,bootstrapServers);
        kafkaConsumerProperties.put(ConsumerConfig.GROUP_ID_CONFIG,groupId);
        //提交模式
        kafkaConsumerProperties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        //session超时时间
        kafkaConsumerProperties.put(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, "60000");


        // String deserializers give the MessageListener<String, String> shape that
        // KafkaConsumerListener implements.
        kafkaConsumerProperties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringDeserializer");
        kafkaConsumerProperties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringDeserializer");

        //consumer.poll()的两次调用，最大超时时间，超过这个时间，消费者就被视为故障。改参数是为了防止客户端程序出现“活锁”异常，在超过阈值后自动断开连接
        kafkaConsumerProperties.put(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, "1200000");

        //客户端ID，kafka broker端能够使用它来辨识客户端
        kafkaConsumerProperties.put(ConsumerConfig.CLIENT_ID_CONFIG, PropConfig.getAppId());

        return kafkaConsumerProperties;
    }


    /**
     * 初始化发送kafka模版配置.
     */
    private Map<String,Object> initKafkaTemplateProperties(String kafkaBootstrapServers) {

        Map<String,Object> kafkaTemplateProperties = new HashMap<>();

        kafkaTemplateProperties.put(BOOTSTRAP_SERVERS_CONFIG, kafkaBootstrapServers);

        // Up to 3 retries of a failed send before its future completes exceptionally.
        kafkaTemplateProperties.put(ProducerConfig.RETRIES_CONFIG,3);


        // Batches of up to 16384 bytes per partition, a 1 ms wait before a partial batch is sent,
        // and 33554432 bytes of buffer for records not yet sent.
        kafkaTemplateProperties.put(ProducerConfig.BATCH_SIZE_CONFIG, 16384);
        kafkaTemplateProperties.put(ProducerConfig.LINGER_MS_CONFIG, 1);
        kafkaTemplateProperties.put(ProducerConfig.BUFFER_MEMORY_CONFIG, 33554432);
        kafkaTemplateProperties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringSerializer");
        kafkaTemplateProperties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringSerializer");
        kafkaTemplateProperties.put(ProducerConfig.CLIENT_ID_CONFIG, PropConfig.getAppId());
        return kafkaTemplateProperties;
    }

    public AdminClient getAdminClient() {
        return adminClient;
    }

    public void setAdminClient(AdminClient adminClient) {
        this.adminClient = adminClient;
    }

    public KafkaTemplate getKafkaTemplate() {
        return kafkaTemplate;
    }

    public void setKafkaTemplate(KafkaTemplate kafkaTemplate) {
        this.kafkaTemplate = kafkaTemplate;
    }


    /**
     * Standalone check: connects to the servers named by the kafka.bootstrap.servers system
     * property or the built-in list, then creates a two-partition topic with replication factor 1
     * and waits for it. Any error is printed rather than thrown.
     */
    public static void main(String[] args) throws IOException {
        try {
            KafkaDriver kafkaDriver= drive(System.getProperty("kafka.bootstrap.servers", "203.0.113.10:9092,203.0.113.10:9093,203.0.113.10:9094"));
            NewTopic newTopic = new NewTopic("dm_8",2,(short)1);
            CreateTopicsResult createResult = kafkaDriver.getAdminClient().createTopics(Lists.newArrayList(newTopic));
            KafkaFuture<Void> kafkaFuture = createResult.all();
            kafkaFuture.get();
        }catch (Throwable t){
            t.printStackTrace();
        }

    }

}
