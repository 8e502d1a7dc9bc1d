/*
 * Checks two start-up paths of the Kafka kit against a single embedded broker. KafkaDriver.main
 * reads kafka.bootstrap.servers from a system property and must create topic dm_8 with two
 * partitions. The auto-configuration must create no KafkaProducerClient when that property is
 * absent.
 */
package com.pribeza.kit.kafka;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assert.assertEquals;

import com.pribeza.kit.kafka.producer.KafkaProducerClient;
import com.pribeza.kit.kafka.springboot.KafkaAutoConfiguration;
import com.pribeza.kit.kafka.utils.KafkaDriver;

import java.util.Collections;

import org.apache.kafka.clients.admin.AdminClient;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.kafka.test.rule.KafkaEmbedded;

public class KafkaDriverMainTest {

    @ClassRule
    public static KafkaEmbedded kafka = new KafkaEmbedded(1);

    @Test
    public void mainCreatesTopicOnConfiguredBrokers() throws Exception {
        System.setProperty("kafka.bootstrap.servers", kafka.getBrokersAsString());
        KafkaDriver.main(new String[0]);

        AdminClient adminClient = AdminClient.create(Collections.singletonMap("bootstrap.servers", kafka.getBrokersAsString()));
        // all().get() fails if dm_8 does not exist, so this line checks both that the topic was
        // created and its partition count.
        assertEquals(2, adminClient.describeTopics(Collections.singleton("dm_8")).all().get().get("dm_8").partitions().size());
        adminClient.close();
    }

    @Test
    public void noProducerClientWithoutBootstrapServers() {
        // Cleared because the property is JVM-wide and the other test may have left it set.
        System.clearProperty("kafka.bootstrap.servers");
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(KafkaAutoConfiguration.class))
                .run(context -> assertThat(context).doesNotHaveBean(KafkaProducerClient.class));
    }
}
