/*
 * Registers a KafkaProducerClient bean only when the kafka.bootstrap.servers property is present.
 * The client wraps the template of the shared KafkaDriver for those servers. That template gets
 * kafka.default.topic as its default topic when the property is not blank, and the producer
 * overloads without a topic depend on it.
 */
package com.pribeza.kit.kafka.springboot;

import com.pribeza.kit.kafka.producer.KafkaProducerClient;
import com.pribeza.kit.kafka.utils.KafkaDriver;
import com.pribeza.kit.prop.PropConfig;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * kafka配置.
 */
@Configuration
@ConditionalOnProperty(name = "kafka.bootstrap.servers")
public class KafkaAutoConfiguration {

    private static final String KAFKA_BOOTSTRAP_SERVERS = "kafka.bootstrap.servers";
    private static final String KAFKA_DEFAULT_TOPIC = "kafka.default.topic";

    @Bean
    public KafkaProducerClient kafkaProducerClient() {
        // Both values are read through PropConfig, not from the Spring environment that the
        // class-level condition checks.
        KafkaDriver kafkaDriver = KafkaDriver.drive(PropConfig.getProperties(KAFKA_BOOTSTRAP_SERVERS));
        String defaultTopic = PropConfig.getProperties(KAFKA_DEFAULT_TOPIC);
        if(StringUtils.isNotBlank(defaultTopic)){
            kafkaDriver.setDefaultTopic(defaultTopic);
        }

        KafkaProducerClient kafkaProducerClient = new KafkaProducerClient(kafkaDriver.getKafkaTemplate());

        return kafkaProducerClient;
    }

}
