/*
 * Tests the retry queue for broken calls, the data sync of an app data type, foreground and
 * background reports, device status and trace upload pushes, and statistics recording. Results
 * come back through blocking queues: handlers and listeners a test registers add to them on SDK
 * threads, and the test polls them with timeouts. DevSync takes data type 9001 and puts each
 * item's status into the static synced queue, while the base class's sync helper adds and pushes
 * data of that type and records the acks the client sends. Tests that change a static setting, a
 * dispatcher listener or the trace upload address, set it back in a finally block.
 */
package com.alibaba.wukong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.mtl.appmonitor.AppMonitor;
import com.alibaba.wukong.idl.im.client.IDLMessageStatusService;
import com.alibaba.wukong.idl.im.models.DevStatusModel;
import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.idl.trace.models.PushTraceModel;
import com.alibaba.wukong.im.AppStatusManager;
import com.alibaba.wukong.im.DeviceStatus;
import com.alibaba.wukong.im.IMStatus;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.StatisticsReporter;
import com.alibaba.wukong.im.StatusDispatcher;
import com.alibaba.wukong.im.StatusNotifyListener;
import com.alibaba.wukong.im.TraceLog;
import com.alibaba.wukong.sync.ConnectionManager;
import com.alibaba.wukong.sync.SyncEngine;
import com.alibaba.wukong.sync.SyncListener;
import com.alibaba.wukong.sync.SyncReceiveHandler;
import com.alibaba.wukong.sync.SyncRequestHandler;
import com.alibaba.wukong.sync.SyncResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Type;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubRpc;
import stubserver.StubServer;

/** W9 the retry queue and the data sync, W10 app and device status, trace upload and statistics. */
@RunWith(RobolectricTestRunner.class)
public class SyncStatusTest extends ImTestBase {

    /**
     * Static so the static nested DevSync can reach it.
     */
    static final BlockingQueue<Integer> synced = new LinkedBlockingQueue<Integer>();

    /** An app's data type 9001 (device states) taken from the data sync. */
    static class DevSync extends SyncReceiveHandler<DevStatusModel> {
        DevSync() {
            // Data type 9001, read into DevStatusModel items.
            super(9001, DevStatusModel.class);
        }

        @Override
        public void onReceived(List<DevStatusModel> datas) {
            // Adds each item's status in the order the batch lists them.
            for (DevStatusModel m : datas) {
                synced.add(m.status);
            }
        }
    }

    /**
     * A model with only its status set.
     */
    static DevStatusModel dev(int status) {
        DevStatusModel m = new DevStatusModel();
        m.status = status;
        return m;
    }

    @Test
    public void aBrokenCallIsQueuedAndResent() throws Exception {
        // Counts the updateToRead requests that reach the server.
        final AtomicInteger calls = new AtomicInteger();
        server.handle("/r/IDLMessageStatus/updateToRead", new StubServer.Handler() {
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) {
                // The first request gets no answer and its connection closes; every later one gets
                // 200 with an empty body.
                if (calls.incrementAndGet() == 1) {
                    conn.close(); // no answer: the connection breaks
                    return null;
                }
                return request.reply(200).body(new byte[0]);
            }
        });
        launchAndLogin();
        ImContext.getInstance().getDbName(); // the account's first database use starts the queue
        // Waits up to 5 s, 500 steps of 10 ms.
        for (int i = 0; i < 500 && !ConnectionManager.getInstance().isConnected(); i++) {
            Thread.sleep(10); // the queue is told of the connection
        }
        final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
        // Told of the queued call's outcome; args[0] is the list of ids, so a resent success reads
        // "true [5, 6]".
        SyncEngine.addSyncListener(IDLMessageStatusService.class, "updateToRead",
                new SyncListener<Void>(new Type[] {List.class}, Void.class) {
                    @Override
                    public void onResult(SyncResult<Void> result) {
                        results.add(result.mSuccess + " " + result.args[0]);
                    }
                });
        // The direct handler gets either success or the failure code of the first try.
        SyncEngine.get(IDLMessageStatusService.class).updateToRead(Arrays.asList(5L, 6L),
                new SyncRequestHandler<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        results.add("direct");
                    }

                    @Override
                    public void onException(String code, String message) {
                        results.add(code);
                    }
                });
        Object code = poll(results); // broken (600), or timed out (408) while the connection went down
        assertTrue(String.valueOf(code), "600".equals(code) || "408".equals(code));
        // resent once the connection is back (a resend while it is down times out first)
        assertEquals("true [5, 6]", poll(results, 25000));
        // Two calls in all: the broken one and one resend.
        assertEquals(2, calls.get());
    }

    @Test
    public void stateDifferenceAndPushesReachTheHandler() throws Exception {
        // The instance is not kept; its construction alone must make type 9001 reach onReceived.
        new DevSync();
        // Added before login, so it is the state that the login's sync fetches.
        sync.add(9001, dev(1));
        launchAndLogin(); // state, then the difference since it
        assertEquals(Integer.valueOf(1), poll(synced));
        // The client acks seq 1 for the first item.
        assertEquals(Long.valueOf(1L), poll(sync.acks).seq);

        sync.add(9001, dev(2));
        // The second item comes with the push and reaches the handler.
        assertEquals(200, sync.push(1).status());
        assertEquals(Integer.valueOf(2), poll(synced));
        assertEquals(200, sync.push(0).status()); // taken already

        sync.add(9001, dev(3));
        sync.add(9001, dev(4));
        assertEquals(500, sync.push(3).status()); // seq 3 missing: the difference is fetched
        assertEquals(Integer.valueOf(3), poll(synced));
        assertEquals(Integer.valueOf(4), poll(synced));
        // Four items have been added, and the ack after the fetched difference names seq 4.
        SyncInfoModel acked = poll(sync.acks);
        assertEquals(Long.valueOf(4L), acked.seq);
    }

    @Test
    public void foregroundAndBackgroundAreReported() throws Exception {
        launchAndLogin();
        // Waits up to 5 s for the status channel to connect, so the reports below can go out.
        for (int i = 0; i < 500 && !AppStatusManager.isConnected(); i++) {
            Thread.sleep(10);
        }
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Advances the main looper 300 ms so the start report is posted; it reads 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Integer.valueOf(0), poll(status.appStatus));
        activity.pause().stop();
        // Advances the main looper's clock three minutes, so posts delayed on it run; the report
        // after the stop reads 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(Integer.valueOf(1), poll(status.appStatus));
    }

    @Test
    public void deviceStatusAndTraceUploadPushes() throws Exception {
        final BlockingQueue<DeviceStatus> devices = new LinkedBlockingQueue<DeviceStatus>();
        StatusNotifyListener listener = new StatusNotifyListener() {
            public void onDeviceStatusReceived(List<DeviceStatus> list) {
                devices.addAll(list);
            }

            public void onStatusChanged(IMStatus s) {
            }
        };
        // Added before login so no device status push is missed; removed in finally since the
        // dispatcher is static.
        StatusDispatcher.addListener(listener);
        try {
            launchAndLogin();
            DevStatusModel model = dev(1);
            // Type 2 must come out as OFFLINE with the status 1 unchanged.
            model.type = 2;
            assertEquals(200, StubRpc.push(server, "/s/devSts", model).status());
            DeviceStatus got = poll(devices);
            assertEquals(DeviceStatus.StatusType.OFFLINE, got.type());
            assertEquals(1, got.status());
        } finally {
            StatusDispatcher.removeListener(listener);
        }

        // Points the trace upload at the stub's endpoint; the finally block sets it back so later
        // tests don't post there.
        TraceLog.uploadUrl = status.startLogEndpoint();
        try {
            assertEquals(200, StubRpc.push(server, "/s/logup", new PushTraceModel()).status());
            // the day's trace files are flushed first; after other tests' traces that may take the
            // file logger's idle wait
            String body = poll(status.logs, 15000);
            assertTrue(body.contains("name=\"file\""));
            // The upload's body holds the account's "1001@d".
            assertTrue(body, body.contains("1001@d"));
        } finally {
            TraceLog.uploadUrl = "http://log.upload.example/log";
        }
    }

    @Test
    public void statisticsReportsGoToTheStatisticsArtifact() throws Exception {
        launch();
        // Cleared after launch, so only the records made below are checked.
        AppMonitor.RECORDED.clear();
        StatisticsReporter.register("Send", "total");
        StatisticsReporter.startDuration("Send", "total");
        StatisticsReporter.endDuration("Send", "total");
        // The recorded lines name "WK", the group "Send" and the measure "total", one for the
        // start and one for the end.
        assertTrue(AppMonitor.RECORDED.toString(), AppMonitor.RECORDED.contains("stat.begin WK Send total"));
        assertTrue(AppMonitor.RECORDED.contains("stat.end WK Send total"));
    }
}
