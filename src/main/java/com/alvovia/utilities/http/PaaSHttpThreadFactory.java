/*
 * Creates daemon threads named PaaSHttpThread-1, PaaSHttpThread-2 and so on, so threads made by
 * this factory never keep the JVM from exiting.
 */
package com.alvovia.utilities.http;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PaaSHttpThreadFactory implements ThreadFactory {
    private final AtomicInteger number = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "PaaSHttpThread-" + number.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
