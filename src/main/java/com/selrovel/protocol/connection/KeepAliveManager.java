/*
 * Runs a repeating task on an IoExecutor that calls HeartbeatCallback.reconnect on each run and
 * reschedules itself with a delay based on whether the app is in the foreground. startKeepAlive
 * replaces any existing task, ensureKeepAlive starts one only when none is active, and
 * stopKeepAlive sets a flag that the task reads at its next run.
 */
package com.selrovel.protocol.connection;

import com.selrovel.protocol.android.Foreground;
import com.selrovel.protocol.thread.IoExecutor;

public class KeepAliveManager {

    KeepAliveTask task;
    IoExecutor executor;
    /**
     * Volatile because stopKeepAlive may be called from a thread other than the executor's.
     */
    private volatile boolean stopped = false;
    HeartbeatCallback callback;

    public KeepAliveManager(IoExecutor executor, HeartbeatCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    public void startKeepAlive() {
        // Asks the old task to stop before scheduling a new one.
        if (task != null) task.stop();
        stopped = false;
        task = new KeepAliveTask();
        executor.schedule(task);
    }

    public void ensureKeepAlive() {
        if (task == null || task.isStop() || stopped) {
            stopped = false;
            startKeepAlive();
        }
    }

    public void stopKeepAlive() {
        stopped = true;
    }

    public interface HeartbeatCallback {
        void reconnect();
    }

    class KeepAliveTask extends IoExecutor.NamedTask {
        KeepAliveTask() {
            super("keep-alive", 1000L, 0L);
        }

        @Override
        public void run() {
            // After calling reconnect, the next delay is 2000 ms in the foreground; in the
            // background it grows by 2000 ms per run while below 300000 ms, e.g. 4000 becomes
            // 6000.
            if (stopped || stop) {
                this.stop = true;
                return;
            }
            callback.reconnect();
            Foreground foreground = Foreground.get();
            if (foreground != null && foreground.isForeground()) {
                delay = 2 * 1000L;
            } else {
                if (delay < 5 * 60 * 1000L) {
                    delay += 2000;
                }
            }
            executor.schedule(this);
        }
    }
}
