package com.alibaba.wukong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.trace.PerfLog;
import com.alibaba.wukong.idl.trace.models.PushTraceModel;
import com.alibaba.wukong.im.PerfLogImpl;
import com.alibaba.wukong.im.TraceLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubRpc;

/**
 * W10 and F8: the perf log that the server asks for is the signed-in user's. A class of its own: the file
 * logger's writes run one at a time, and a write that a test left unfinished holds up those of the next.
 */
@RunWith(RobolectricTestRunner.class)
public class PerfLogUploadTest extends ImTestBase {

    @Test
    public void thePerfLogUploadIsTheSignedInUsers() throws Exception {
        launchAndLogin();
        for (int i = 0; i < 500 && !"1001".equals(PerfLogImpl.currentUid); i++) {
            Thread.sleep(10); // the perf log takes the user on its own thread; lines before that are the last user's
        }
        ((PerfLog) Doraemon.getArtifact("PERFLOG")).info(0xFFDE, "im", "signedInLatency", 40);
        TraceLog.uploadUrl = status.startLogEndpoint();
        try {
            PushTraceModel perf = new PushTraceModel();
            perf.type = 1;
            assertEquals(200, StubRpc.push(server, "/s/logup", perf).status());
            String body = poll(status.logs, 15000);
            assertTrue(body, body.contains("signedInLatency"));
        } finally {
            TraceLog.uploadUrl = "http://log.upload.example/log";
        }
    }
}
