/*
 * Carries the current trace id across asynchronous hops: pooled thread tasks, Handler messages,
 * local broadcasts, and Runnables or Callables wrapped by hand. The constructor registers the
 * instance as a thread-pool monitor and as a message lifecycle listener, then installs the
 * broadcast hook. Each hop follows one pattern. At hand-off, the current id is remembered and a
 * transfer reference is added. When the work starts, the id becomes current and the transfer
 * reference is removed. When it ends, the current id is cleared. Cancel and recycle callbacks only
 * forget the remembered id.
 */
package com.alibaba.wukong.im;

import android.os.Message;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.threadpool.ThreadMonitorTask;
import com.alibaba.doraemon.utils.MessageUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Provide utilities to trace asynchronous task
 */
public class TraceContextPropagator extends ThreadMonitorTask
        implements MessageUtils.MessageLifeCycleListener {
    /**
     * Maps each handed-off task or Message to its captured id; it is synchronized because hand-off
     * and execution callbacks arrive on different threads.
     */
    private Map<Object, String> traceIds = Collections.synchronizedMap(new HashMap<Object, String>());

    public TraceContextPropagator() {
        com.alibaba.doraemon.threadpool.Thread thread =
                (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
        thread.start(this, null);
        // Handler messages
        MessageUtils.regMessageExeListener(this);
        // Broadcast
        BroadcastTraceHook.install(Doraemon.getContext());
    }

    public static Runnable wrapRunnable(Runnable r) {
        return new TraceRunnable(r);
    }

    public static Callable<?> wrapCallable(Callable<?> c) {
        return new TraceCallable(c);
    }

    public static Message obtainMessage(Runnable callback) {
        return MessageUtils.obtainMessage(callback);
    }

    //  Task
    @Override
    public void onThreadStart(Object object, String threadGroup) {
        String traceId = TraceIdManager.getCurrentTraceId();
        if (TextUtils.isEmpty(traceId) == false) {
            // The transfer reference keeps the id counted as in flight until onBeforeThreadExecute
            // takes it over.
            traceIds.put(object, traceId);
            TraceIdReference ref = TraceIdManager.getOrCreate(traceId, "t");
            ref.addTransferRef();
        }
    }

    @Override
    public void onBeforeThreadExecute(Object object, String threadGroup) {
        String traceId = traceIds.get(object);
        if (TextUtils.isEmpty(traceId) == false) {
            TraceIdReference ref = TraceIdManager.getOrCreate(traceId, "b");
            TraceIdManager.setCurrentTraceId(traceId);
            // acquire comes before removeTransferRef so both counts never read zero in between;
            // TraceLogger's listener discards an id's caches when they do.
            ref.acquire();
            ref.removeTransferRef();
        }
        // The entry is removed even when no id was stored, so the map does not keep the task.
        traceIds.remove(object);
    }

    @Override
    public void onAfterThreadExecute(Object object, String threadGroup) {
        String traceId = TraceIdManager.getCurrentTraceId();
        TraceIdReference ref;
        // traceCache is read directly instead of through getOrCreate, so a thread without an id
        // creates nothing; the lock is the one TraceLogger uses for traceCache.
        synchronized (TraceIdManager.class) {
            ref = TraceIdManager.traceCache.get(traceId);
        }
        if (ref != null) {
            ref.release();
        }
        traceIds.remove(object);
        TraceIdManager.setCurrentTraceId(null);
    }

    @Override
    public void onThreadCanceled(Object object, String threadGroup) {
        traceIds.remove(object);
    }

    // Handler messages
    @Override
    public void onMessageSend(Message message) {
        String traceId = TraceIdManager.getCurrentTraceId();
        if (TextUtils.isEmpty(traceId) == false) {
            traceIds.put(message, traceId);
            TraceIdReference ref = TraceIdManager.getOrCreate(traceId, "m");
            ref.addTransferRef();
        }
    }

    @Override
    public void onMessageBeforeExe(Message message) {
        String traceId = traceIds.get(message);
        if (TextUtils.isEmpty(traceId) == false) {
            TraceIdReference ref = TraceIdManager.getOrCreate(traceId, "e");
            // Unlike tasks, messages do not acquire or release; only the transfer reference taken
            // in onMessageSend is dropped.
            TraceIdManager.setCurrentTraceId(traceId);
            ref.removeTransferRef();
        }
        traceIds.remove(message);
    }

    @Override
    public void onMessageAfterExe(Message message) {
        traceIds.remove(message);
        // Clearing the id keeps it from carrying into the next message on this looper.
        TraceIdManager.setCurrentTraceId(null);
    }

    @Override
    public void onMessageRecycled(Message message) {
        traceIds.remove(message);
    }

    public static class TraceRunnable implements Runnable {
        private Runnable delegate;
        private String traceId;

        /**
         * The id is captured on the thread that builds the wrapper and is held by a transfer
         * reference until run.
         */
        public TraceRunnable(Runnable r) {
            delegate = r;
            String currentTraceId = TraceIdManager.getCurrentTraceId();
            if (TextUtils.isEmpty(currentTraceId) == false) {
                traceId = currentTraceId;
                TraceIdReference ref = TraceIdManager.getOrCreate(traceId, "r");
                ref.addTransferRef();
            }
        }

        @Override
        public void run() {
            if (delegate != null) {
                // getOrCreate is called even when no id was captured, and the id of the reference
                // it returns is made current while the delegate runs.
                TraceIdReference ref = TraceIdManager.getOrCreate(traceId, "r");
                if (TextUtils.isEmpty(traceId) == false) {
                    ref.removeTransferRef();
                }
                TraceIdManager.setCurrentTraceId(ref.getTraceId());
                delegate.run();
                TraceIdManager.setCurrentTraceId(null);
            }
        }
    }

    /**
     * Same capture-and-restore as TraceRunnable, applied to Callables; the delegate's result is
     * passed through, and null is returned when there is no delegate.
     */
    public static class TraceCallable implements Callable<Object> {
        private Callable<?> delegate;
        private String traceId;

        public TraceCallable(Callable<?> c) {
            delegate = c;
            String currentTraceId = TraceIdManager.getCurrentTraceId();
            if (TextUtils.isEmpty(currentTraceId) == false) {
                traceId = currentTraceId;
                TraceIdReference ref = TraceIdManager.getOrCreate(traceId, "r");
                ref.addTransferRef();
            }
        }

        @Override
        public Object call() throws Exception {
            Object ret = null;
            if (delegate != null) {
                TraceIdReference ref = TraceIdManager.getOrCreate(traceId, "r");
                if (TextUtils.isEmpty(traceId) == false) {
                    ref.removeTransferRef();
                }
                TraceIdManager.setCurrentTraceId(ref.getTraceId());
                ret = delegate.call();
                TraceIdManager.setCurrentTraceId(null);
            }
            return ret;
        }
    }

}
