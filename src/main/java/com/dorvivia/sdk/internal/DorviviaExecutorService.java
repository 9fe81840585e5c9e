/*
 * Runs SDK work on up to five pool threads that end after sixty idle seconds. It queues up to 100
 * tasks and logs any task that fails with an uncaught throwable.
 */
package com.dorvivia.sdk.internal;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DorviviaExecutorService extends ThreadPoolExecutor {
    public DorviviaExecutorService() {
        super(0, 5, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100));
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        if (t != null) InternalLogger.e(t, "Dorvivia Execution Exception");
    }
}
