/*
 * Checks that a count event committed through the STATISTICS artifact shows up in
 * AppMonitor.RECORDED as "im send". It also checks that two PERFLOG entries can be exported by
 * fill2OutputStream for PerfLogImpl.currentUid. Release mode is set right after init, before the
 * artifacts are fetched.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertTrue;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.trace.PerfLog;
import com.alibaba.mtl.appmonitor.AppMonitor;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StatisticsPerfLogTest {

    @Test
    public void countEventIsReportedAndPerfLogReachesTheUsersFile() throws Exception {
        Doraemon.init(RuntimeEnvironment.getApplication());
        Doraemon.setRunningMode(Doraemon.MODE_RELEASE);
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        PerfLog perfLog = (PerfLog) Doraemon.getArtifact("PERFLOG");

        statistics.commitCountEvent("im", "send", 2);
        assertTrue(AppMonitor.RECORDED.toString(), AppMonitor.RECORDED.toString().contains("im send"));

        perfLog.info(0xFFDE, "im", "latency", 40);
        perfLog.info(0xFFDE, "im", "latency", 60);
        final AtomicReference<String> exported = new AtomicReference<String>();
        final PerfLog log = perfLog;
        // The export runs on its own thread while this thread keeps idling the main looper in 10
        // ms join slices. Any work the export posts to the main looper runs only when the looper
        // is idled.
        java.lang.Thread export = new java.lang.Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The window runs from one hour before to one hour after now (3600000 ms each
                // way), so both entries written moments earlier fall inside it.
                log.fill2OutputStream(out, PerfLogImpl.currentUid, new Date(System.currentTimeMillis() - 3600000L), new Date(System.currentTimeMillis() + 3600000L));
                exported.set(out.toString());
            }
        });
        export.start();
        while (export.isAlive()) {
            ShadowLooper.idleMainLooper();
            export.join(10);
        }
        assertTrue(exported.get(), exported.get().contains("latency"));
    }
}
