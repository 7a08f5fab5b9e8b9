package com.alibaba.wukong.im;

import android.os.Message;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.trace.Trace;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Trace logs
 */
public class TraceLogger implements Trace {

    private final static int maxRecentLogCacheCount = 30;
    protected static TraceContextPropagator propagator = new TraceContextPropagator();
    private static TraceRefTracker refTracker = new TraceRefTracker();

    public final static ArrayList<String> recentTraceIds = new ArrayList<String>(
            maxRecentLogCacheCount);
    public final static HashMap<String, LogCache> logCaches = new HashMap<String, LogCache>(
            maxRecentLogCacheCount);


    private String traceId;
    private TraceIdReference traceRef;
    private LogCache logCache;
    private TraceFileLogger fileLogger = null;
    private String category = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public TraceLogger() {}

    public static void init() {
        TraceIdReference.RefListener listener = new TraceIdReference.RefListener() {

            @Override
            public void onRefChanged(TraceIdReference traceIdReference) {
                if (traceIdReference.getTransferRefCount() == 0
                        && traceIdReference.getRefCount() == 0) {
                    String traceId = traceIdReference.getTraceId();
                    synchronized (logCaches) {
                        logCaches.remove(traceId);
                        recentTraceIds.remove(traceId);
                    }
                    synchronized (TraceIdManager.class) {
                        TraceIdManager.traceCache.remove(traceId);
                    }
                }
            }
        };

        TraceIdReference.addListener(listener);
    }

    @Override
    public void startTrace(String title, String category, String... initialMessage) {
        try {
            this.fileLogger = TraceFileLogger.getInstance(category);
            this.category = category;
            if (traceRef == null) {
                // create a new trace reference
                traceRef = TraceIdManager.getOrCreate(null, "s");
                traceId = traceRef.getTraceId();
                traceRef.acquire();
                TraceIdManager.setCurrentTraceId(traceId);
                if (TextUtils.isEmpty(title) == false) {
                    String[] tmp = new String[initialMessage.length + 1];
                    tmp[0] = title;
                    System.arraycopy(initialMessage, 0, tmp, 1, initialMessage.length);
                    info(tmp);
                }
                // give a queue reference to check if call endTrace or not
                refTracker.register(title, traceRef, this);
                // if an old reference got, we know who not call endTrace, release it now
                List<TraceIdReference> errRefs = refTracker.pollErrorRefs();
                for (TraceIdReference ref : errRefs) {
                    ref.release();
                    String log = formatLog("[T]", "traceErr: " + ref.getTag() +
                            " should call endTrace !");
                    this.fileLogger.appendLog(log, 0);
                    appendToCache(log, false);
                }
            }
        } catch (NoSuchMethodError e) {
            DoraemonLog.e("Trace", "" + e.getMessage());
        }
    }

    @Override
    public void endTrace() {
        if (traceRef != null) {
            refTracker.unregister(this);
        }
        if (this.traceRef != null) {
            if (this.traceRef.release() == 0) {
                TraceIdManager.setCurrentTraceId(null);
            }
            this.traceRef = null;
        }
    }

    @Override
    public void info(String... msgs) {
        if (Doraemon.getDebugMode() && TextUtils.isEmpty(this.traceId)) {
            throw new RuntimeException("You should call startTraceLog firstly !!");
        }
        String log = formatLog("[I]", msgs);
        this.fileLogger.appendLog(log, 0);
        appendToCache(log, false);
    }

    private String formatLog(String tag, String... msgs) {
        String mid = "";
        String message = "";
        String throwable = "";
        if (msgs != null) {
            switch (msgs.length) {
                case 1:
                    message = msgs[0];
                    break;
                case 2:
                    message = msgs[0];
                    mid = msgs[1];
                    break;
                case 3:
                default:
                    message = msgs[0];
                    mid = msgs[1];
                    throwable = msgs[2];
                    break;
            }
        }
        String resultStr;
        DDStringBuilder sb = DDStringBuilderProxy.getDDStringBuilder();
        try {
            sb.append(dateFormat.format(new Date()));
        } catch (NoSuchFieldError e) {
            sb.append("");
        }
        try {
            sb.append('\u0001').append(this.traceId);
            sb.append('\u0001').append(mid);
            sb.append('\u0001').append(tag)
                    .append('\u0001').append("");
            sb.append('\u0001').append(message);
            sb.append('\u0001').append(throwable);
            sb.append("\n");
            resultStr = sb.toString();
        } catch (ArrayIndexOutOfBoundsException e) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(dateFormat.format(new Date()));
            stringBuilder.append('\u0001').append(this.traceId);
            stringBuilder.append('\u0001').append(mid);
            stringBuilder.append('\u0001').append(tag)
                    .append('\u0001').append("");
            stringBuilder.append('\u0001').append(message);
            stringBuilder.append('\u0001').append(throwable);
            stringBuilder.append("\n");
            resultStr = stringBuilder.toString();
        }
        return resultStr;
    }

    @Override
    public void bridge(String nodeA, String nodeB) {
        if (Doraemon.getDebugMode() && TextUtils.isEmpty(traceId)) {
            throw new RuntimeException("You should call startTraceLog firstly !!");
        }
        String log = formatLog("[B]", nodeA, nodeB);
        this.fileLogger.appendLog(log, 0);
        appendToCache(log, false);
    }

    @Override
    public void bridgeFrom(String nodeA) {
        if (Doraemon.getDebugMode() && TextUtils.isEmpty(traceId)) {
            throw new RuntimeException("You should call startTraceLog firstly !!");
        }
        String log = formatLog("[B]", nodeA, traceId);
        this.fileLogger.appendLog(log, 0);
        appendToCache(log, false);
    }

    @Override
    public void bridgeTo(String nodeB) {
        if (Doraemon.getDebugMode() && TextUtils.isEmpty(traceId)) {
            throw new RuntimeException("You should call startTraceLog firstly !!");
        }
        String log = formatLog("[B]", traceId, nodeB);
        this.fileLogger.appendLog(log, 0);
        appendToCache(log, false);
    }

    @Override
    public void error(String... msgs) {
        if (Doraemon.getDebugMode() && TextUtils.isEmpty(traceId)) {
            throw new RuntimeException("You should call startTraceLog firstly !!");
        }
        String log = formatLog("[E]", msgs);
        this.fileLogger.appendLog(log, 0);
        String cacheLog = appendToCache(log, true);
        this.fileLogger.appendLog(cacheLog, 1);
    }

    private synchronized String appendToCache(String log, boolean isError) {
        String cacheLog = log;
        if (logCache == null) {
            logCache = getOrCreateLogCache(this.category, this.traceId, true);
        }
        if (logCache != null) {
            logCache.buffer.append(log);
            cacheLog = logCache.buffer.toString();
            logCache.hasError = logCache.hasError || isError;
            if (isError == true) {
                logCache.buffer.setLength(0);
            }
        }
        return cacheLog;
    }

    @Override
    public Runnable wrapRunnable(Runnable r) {
        return TraceContextPropagator.wrapRunnable(r);
    }

    @Override
    public Callable<?> wrapCallable(Callable<?> callable) {
        return TraceContextPropagator.wrapCallable(callable);
    }

    @Override
    public Message obtainMessage(Runnable callback) {
        return TraceContextPropagator.obtainMessage(callback);
    }

    @Override
    public void fill2OutputStream(OutputStream os,
                                  String category, int level, Date from, Date to) {
        if (level > 1) {
            throw new RuntimeException("the trace level is not supported");
        }

        this.fileLogger = TraceFileLogger.getInstance(category);
        fileLogger.exportLogs(from, to, level, os);
    }

    private LogCache getOrCreateLogCache(String category, String traceId, boolean create) {
        LogCache logCache = null;
        synchronized (logCaches) {
            try {
                logCache = logCaches.get(traceId);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
            if (logCache == null && create == true) {
                logCache = new LogCache();
                logCache.traceId = traceId;
                logCache.category = category;
                logCaches.put(traceId, logCache);
                recentTraceIds.add(traceId);
                if (recentTraceIds.size() > maxRecentLogCacheCount) {
                    String tmpId = recentTraceIds.remove(0);
                    logCaches.remove(tmpId);
                }
            }
        }
        return logCache;
    }

    public static class LogCache {
        public String traceId;            // call starttrace id
        boolean hasError = false;         // call error
        public StringBuffer buffer = new StringBuffer();
        public String category = null;
    }
}
