package com.alibaba.wukong.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.threadpool.Thread;
import com.alibaba.doraemon.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TraceTest {

    private static String export(Trace trace, int level) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long now = System.currentTimeMillis();
        trace.fill2OutputStream(out, "trace-test", level, new Date(now - 3600000), new Date(now + 3600000));
        return out.toString();
    }

    @Test
    public void traceIsBegunWrittenToItsCategoryFilesAndClosed() throws Exception {
        Doraemon.init(RuntimeEnvironment.getApplication());
        Doraemon.setRunningMode(Doraemon.MODE_RELEASE);
        final Trace trace = (Trace) Doraemon.getArtifact("TRACE");
        trace.startTrace("login", "trace-test", "user 7");
        trace.info("step one", "mid-1");
        trace.error("failed", "mid-1", "timeout");
        trace.endTrace();

        // the buffers reach the files after the write delay, through the THREAD artifact
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TaskThreadTest.idleUntil(() -> export(trace, 1).contains("failed"));

        String info = export(trace, 0);
        assertTrue(info, info.contains("\u0001user 7\u0001[I]\u0001\u0001login\u0001\n"));
        assertTrue(info, info.contains("\u0001mid-1\u0001[I]\u0001\u0001step one\u0001\n"));
        assertTrue(info, info.contains("\u0001mid-1\u0001[E]\u0001\u0001failed\u0001timeout\n"));
        String errors = export(trace, 1);
        assertTrue(errors, errors.contains("step one") && errors.contains("failed\u0001timeout"));
    }

    @Test
    public void traceIdFollowsItsTasksAndLocalBroadcasts() throws Exception {
        Doraemon.init(RuntimeEnvironment.getApplication());
        Trace trace = (Trace) Doraemon.getArtifact("TRACE");
        trace.startTrace("send", "trace-ids");
        String traceId = TraceIdManager.getCurrentTraceId();
        final String[] seen = new String[2];
        ((Thread) Doraemon.getArtifact("THREAD")).start(new Runnable() {
            @Override
            public void run() {
                seen[0] = TraceIdManager.getCurrentTraceId();
            }
        });
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen[1] = TraceIdManager.getCurrentTraceId();
            }
        }, new IntentFilter("traced"));
        broadcasts.sendBroadcast(new Intent("traced"));
        trace.endTrace();

        TaskThreadTest.idleUntil(() -> seen[0] != null && seen[1] != null);
        assertEquals(traceId, seen[0]);
        assertEquals(traceId, seen[1]);
    }
}
