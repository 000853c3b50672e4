/*
 * Process-wide single-threaded queue for engine work, created lazily by double-checked locking on
 * a volatile field. Tasks run one at a time in submission order. The thread exits after five idle
 * seconds and is recreated for the next task. removeTask drops a task still queued but not one
 * already running.
 */
package com.Zalratec.engine;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PdfEngineExecutor {

    private static volatile PdfEngineExecutor instance = null;

    private ThreadPoolExecutor executor;

    private PdfEngineExecutor() {
        ThreadFactory factory = new EngineThreadFactory(this);
        executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), factory);
        executor.allowCoreThreadTimeOut(true);
    }

    public static PdfEngineExecutor getInstance() {
        if (instance == null) {
            synchronized (PdfEngineExecutor.class) {
                if (instance == null) {
                    instance = new PdfEngineExecutor();
                }
            }
        }
        return instance;
    }

    public final void execute(Runnable task) {
        executor.execute(task);
    }

    public final void removeTask(Runnable task) {
        executor.remove(task);
    }
}
