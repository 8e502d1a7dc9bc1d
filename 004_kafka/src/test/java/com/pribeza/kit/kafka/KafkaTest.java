/*
 * Runs the Kafka kit against an embedded broker with three pre-created topics. It checks sending
 * through the auto-configured KafkaProducerClient, typed consumption through a KafkaDriver
 * listener container, and topic creation and removal. The broker address goes into
 * kafka.bootstrap.servers before the Spring context starts, since the client bean exists only when
 * that property is set.
 */
package com.pribeza.kit.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.pribeza.kit.kafka.consumer.KafkaConsumerListener;
import com.pribeza.kit.kafka.producer.KafkaProducerClient;
import com.pribeza.kit.kafka.utils.KafkaDriver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.test.rule.KafkaEmbedded;
import org.springframework.kafka.test.utils.ContainerTestUtils;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest
public class KafkaTest {

    @ClassRule
    public static KafkaEmbedded kafka = new KafkaEmbedded(1, true, 1, "kit-default", "kit-list", "kit-listener");

    @Autowired
    private KafkaProducerClient kafkaProducerClient;

    @BeforeClass
    public static void setUp() {
        System.setProperty("kafka.bootstrap.servers", kafka.getBrokersAsString());
    }

    @Test
    public void producerClientSendsJson() throws Exception {
        // consumerProps reads from the earliest offset with auto-commit off, so every record sent
        // below is read.
        Consumer<String, String> consumer = new KafkaConsumer<>(KafkaTestUtils.consumerProps("kit", "false", kafka));
        kafka.consumeFromEmbeddedTopics(consumer, "kit-default", "kit-list");

        // send and sendWithClass return true on success. Without a topic argument both land on
        // kit-default, as the sorted order below shows.
        assertTrue(kafkaProducerClient.send(new Order("o-1", 3)));
        assertTrue(kafkaProducerClient.sendWithClass(new Order("o-2", 4)));
        // larger than the producer's max.request.size (1 MB): refused, not sent
        assertFalse(kafkaProducerClient.send(new Order(Strings.repeat("x", 1 << 20), 1)));
        // The list overload sends each element as its own record; these become records 2 and 3
        // after sorting.
        kafkaProducerClient.send("kit-list", Lists.newArrayList(new Order("o-3", 5), new Order("o-4", 6)));
        KafkaDriver.drive(kafka.getBrokersAsString()).send(new Order("o-6", 8), "kit-list");

        List<ConsumerRecord<String, String>> records = new ArrayList<>();
        // getRecords polls with a timeout. The oversize order never arrives, so the loop waits for
        // exactly the five records that were sent.
        while (records.size() < 5) {
            KafkaTestUtils.getRecords(consumer).forEach(records::add);
        }
        // Sorting by topic puts kit-default before kit-list. The sort is stable and each topic has
        // one partition, so send order holds within each topic and index 4 is o-6.
        records.sort(Comparator.comparing(ConsumerRecord::topic));
        // A plain send writes the fields with no type marker.
        assertEquals("{\"count\":3,\"id\":\"o-1\"}", records.get(0).value());
        // sendWithClass adds the class name under @type.
        assertTrue(records.get(1).value().contains("\"@type\":\"com.pribeza.kit.kafka.Order\""));
        assertEquals("o-4", Order.parse(records.get(3).value()).getId());
        assertEquals(8, Order.parse(records.get(4).value()).getCount());
        consumer.close();
    }

    @Test
    public void driverConsumerReceivesTypedMessages() throws Exception {
        // Capacity 1 fits the single expected message; add would throw on a second one.
        BlockingQueue<Object[]> received = new ArrayBlockingQueue<>(1);
        KafkaDriver driver = KafkaDriver.drive(kafka.getBrokersAsString());
        ConcurrentMessageListenerContainer container = driver.startConsumer("kit-listener", "kit-driver",
                new KafkaConsumerListener<Order>() {
                    @Override
                    public void processMessage(String key, Order order) {
                        received.add(new Object[]{key, order});
                    }
                }, 1, null);
        // Waits until the one partition is assigned, so the record is sent only after the listener
        // owns the partition.
        ContainerTestUtils.waitForAssignment(container, 1);

        // Sends with key k-1 through the driver's template. The listener must receive that key and
        // an Order rebuilt from the value.
        new KafkaProducerClient(driver.getKafkaTemplate()).send("kit-listener", "k-1", new Order("o-5", 7), false);
        // poll returns null after 10 seconds, which would make the next line fail with a
        // NullPointerException.
        Object[] message = received.poll(10, TimeUnit.SECONDS);
        assertEquals("k-1", message[0]);
        assertEquals(7, ((Order) message[1]).getCount());
        container.stop();
    }

    @Test
    public void driverCreatesAndRemovesTopics() throws Exception {
        KafkaDriver driver = KafkaDriver.drive(kafka.getBrokersAsString());
        driver.createTopic("kit-created", 1);
        assertTrue(driver.getAdminClient().listTopics().names().get().contains("kit-created"));

        driver.removeTopic("kit-created");
        // The broker deletes topics asynchronously, so the listing is polled up to 50 times at 100
        // ms.
        for (int i = 0; i < 50 && driver.getAdminClient().listTopics().names().get().contains("kit-created"); i++) {
            Thread.sleep(100);
        }
        assertFalse(driver.getAdminClient().listTopics().names().get().contains("kit-created"));
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }
}
