/*
 * Checks the SDK's logging jobs, both tied to heartbeat. The first polls the current hour's log
 * file while calling heartbeat until the connect message appears; the second logs an error code
 * and waits for the report to reach the server with the signed-in user.
 */
package com.selrovel.protocol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selrovel.protocol.log.BizLogger;
import com.selrovel.protocol.log.FileLogger;
import com.selrovel.protocol.log.LogManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LogJobsTest extends LwpTestBase {

    @Test
    public void sdkLogsGoToTheHourFileOnHeartbeat() throws Exception {
        startAuthed();

        // The current hour's file is found through FileLogger.fileFor with the present time.
        File file = ((FileLogger) LogManager2.getSdkLogger()).fileFor(new Date());
        String text = "";
        long end = System.currentTimeMillis() + 5000;
        // Log lines are written only on heartbeat, so the loop calls it every 20 ms for up to 5 s
        // and reads the file again each time.
        while (!text.contains("master connected") && System.currentTimeMillis() < end) {
            LwpBootstrap.getInstance().heartbeat(); // flushes what was logged by now
            Thread.sleep(20);
            text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        }
        assertTrue(text.contains("[Init] LWP initialized done"));
        assertTrue(text.contains("master connected"));
    }

    @Test
    public void errorCountsAreReportedOnHeartbeatWithTheUser() throws Exception {
        startAuthed();
        BizLogger.logErrCode(4711);
        LwpBootstrap.getInstance().heartbeat();

        String report = server.awaitReport("4711", 5000);
        assertNotNull(report);
        // "u1" is the user startAuthed issues the token for.
        assertTrue(report.contains("\"uid\":\"u1\""));
        assertTrue(report.contains("\"code\":\"failure\""));
    }
}
