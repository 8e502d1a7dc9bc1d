/*
 * A test service with an echo call and a hold call. hold blocks on a shared one-shot latch, so a
 * test can keep a call in flight until it counts the latch down.
 */
package com.pribeza.kit.actuator;

import java.util.concurrent.CountDownLatch;

public interface EchoService {

    CountDownLatch RELEASE = new CountDownLatch(1);

    String echo(String text);

    String hold() throws InterruptedException;

    class Impl implements EchoService {
        @Override
        public String echo(String text) {
            return text;
        }

        @Override
        public String hold() throws InterruptedException {
            RELEASE.await();
            return "released";
        }
    }
}
