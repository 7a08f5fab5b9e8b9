/*
 * Detects TraceLogger instances that were garbage collected without endTrace being called.
 * register wraps the logger in a TraceWeakRef tied to a shared ReferenceQueue and marks it
 * started; unregister marks it ended and forgets it. Once a logger is collected, its weak
 * reference is enqueued, and pollErrorRefs drains the queue, treating any reference not in the
 * ended state as a missed endTrace.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.Doraemon;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Collections;
import java.util.WeakHashMap;

public class TraceRefTracker {

    /**
     * Static, so references from every tracker instance land in one queue, and any tracker's
     * pollErrorRefs drains them all.
     */
    private static final ReferenceQueue<Object> refQueue = new ReferenceQueue<Object>();
    /**
     * Weak keys keep the map from holding loggers alive, while the values keep each TraceWeakRef
     * strongly reachable, which a reference needs in order to be enqueued.
     */
    private final Map<TraceLogger, TraceWeakRef> refsByTrace = Collections.synchronizedMap(
            new WeakHashMap<TraceLogger, TraceWeakRef>(10));

    public void register(String tag, TraceIdReference ref, TraceLogger trace) {
        TraceWeakRef logRef = new TraceWeakRef(trace, refQueue, tag, ref);
        logRef.start();
        refsByTrace.put(trace, logRef);
    }

    public void unregister(TraceLogger trace) {
        TraceWeakRef reference = refsByTrace.get(trace);
        if (reference != null) {
            reference.end();
            refsByTrace.remove(trace);
        }
    }

    public List<TraceIdReference> pollErrorRefs() {
        TraceWeakRef ref = (TraceWeakRef) refQueue.poll();
        List<TraceIdReference> errRefs = new ArrayList<TraceIdReference>();
        while (ref != null) {
            // Who not call trace.endtrace
            if (ref.getState() != 2) {
                // In debug mode a miss throws at once; otherwise the reference is returned for the
                // caller to release, tagged with the tag given at register, which TraceLogger
                // passes as the trace title.
                if (Doraemon.getDebugMode()) {
                    throw new RuntimeException("Some Places " +
                            ref.getTag() + " should call endTrace !");
                } else {
                    if (ref.traceRef != null) {
                        errRefs.add(ref.traceRef);
                        ref.traceRef.setTag(ref.getTag());
                    }
                }
            }
            ref = (TraceWeakRef) refQueue.poll();
        }
        return errRefs;
    }

    /**
     * State 0 means new, 1 registered and 2 ended; only 2 counts as a proper endTrace.
     */
    public class TraceWeakRef extends WeakReference<TraceLogger> {
        private int state = 0;
        public String tag = "";
        public TraceIdReference traceRef = null;

        public TraceWeakRef(TraceLogger referent,
                            ReferenceQueue<? super TraceLogger> queue, String tag, TraceIdReference ref) {
            super(referent, queue);
            this.tag = tag;
            this.traceRef = ref;
        }

        public void start() {
            state = 1;
        }

        public void end() {
            state = 2;
        }

        public int getState() {
            return state;
        }

        public String getTag() {
            return tag;
        }
    }

}
