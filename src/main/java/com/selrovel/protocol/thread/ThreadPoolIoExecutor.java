/*
 * Runs NamedTasks on a cached pool of daemon worker threads, with a single timer thread used only
 * to wait out delays before handing a task to the pool. futures holds each task's pending future
 * so cancel reaches whichever stage it is in. Repeating tasks resubmit themselves after each run
 * and looped tasks spin on one worker; thrown errors are logged and do not end either.
 */
package com.selrovel.protocol.thread;

import com.selrovel.protocol.log.LogManager2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池执行器：阻塞的 IO 任务跑在可伸缩的线程池上，延迟由定时器交给线程池
 */
public class ThreadPoolIoExecutor implements IoExecutor {

    /**
     * Shared by both factories, so worker and timer threads draw numbers from one sequence.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final ExecutorService workers = Executors.newCachedThreadPool(factory("lwp-io"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(factory("lwp-timer"));
    private final Map<Runnable, Future<?>> futures = new ConcurrentHashMap<Runnable, Future<?>>();

    private static ThreadFactory factory(final String prefix) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, prefix + "-" + COUNTER.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    @Override
    public void execute(NamedTask task) {
        submit(task, false);
    }

    @Override
    public void schedule(NamedTask task) {
        submit(task, task.repeat);
    }

    @Override
    public void loop(final NamedTask task) {
        futures.put(task, workers.submit(new Runnable() {
            @Override
            public void run() {
                // No pause between runs; a task that returns at once keeps this worker busy.
                while (!task.stop) {
                    runSafely(task);
                }
                futures.remove(task);
            }
        }));
    }

    @Override
    public void cancel(Runnable task) {
        Future<?> future = futures.remove(task);
        if (future != null) {
            // false lets a running task finish without interruption.
            future.cancel(false);
        }
    }

    private void submit(final NamedTask task, final boolean repeat) {
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                futures.remove(task);
                runSafely(task);
                // Checked after the run, so a task can stop itself from inside run.
                if (repeat && !task.stop) {
                    submit(task, true);
                }
            }
        };
        // The timer future is stored first and then replaced by the worker future when the delay
        // ends.
        if (task.delay > 0) {
            futures.put(task, timer.schedule(new Runnable() {
                @Override
                public void run() {
                    futures.put(task, workers.submit(run));
                }
            }, task.delay, TimeUnit.MILLISECONDS));
        } else {
            futures.put(task, workers.submit(run));
        }
    }

    private static void runSafely(NamedTask task) {
        try {
            task.run();
        } catch (Throwable t) {
            // Catches Throwable, so even Errors are only logged.
            LogManager2.getSdkLogger().logException("[IO] task " + task.name + " error", t);
        }
    }
}
