package com.selrovel.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.selrovel.protocol.log.FileLogger;
import com.selrovel.protocol.log.LogManager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import stubserver.StubLogService;
import stubserver.StubServer;
import stubserver.StubUploads;

@RunWith(RobolectricTestRunner.class)
public class LogUploadJobTest extends LwpTestBase {

    StubUploads uploads;

    @Before
    public void setUpServices() throws Exception {
        uploads = new StubUploads(server);
        new StubLogService(server, uploads);
    }

    @After
    public void tearDownServices() {
        uploads.close();
    }

    @Test
    public void logUploadCommandSendsTheHoursLogFiles() throws Exception {
        startAuthed();
        Date hourAgo = new Date(System.currentTimeMillis() - 3600 * 1000L);
        File sdk = ((FileLogger) LogManager2.getSdkLogger()).fileFor(hourAgo);
        File stat = ((FileLogger) LogManager2.getPerfLogger()).fileFor(hourAgo);
        sdk.getParentFile().mkdirs();
        Files.write(sdk.toPath(), "an hour of sdk log lines\n".getBytes(StandardCharsets.UTF_8));
        Files.write(stat.toPath(), "perf line\n".getBytes(StandardCharsets.UTF_8));

        String hour = sdk.getName().substring("sdk_".length(), sdk.getName().length() - ".log".length());
        StubServer.Frame ack = server.push("/push/lwp", Collections.singletonMap("cmd", "log"),
                ("upload " + hour).getBytes(), 5000);
        assertEquals(200, ack.status());
        assertTrue(ack.bodyText().contains(sdk.getName()));

        String info = server.await("/r/LwpLog/fileInfo", 10000).bodyText();
        assertTrue(info.contains("\"fileName\":\"" + sdk.getName() + "\""));
        String key = info.replaceAll(".*\"tfsKey\":\"([^\"]*)\".*", "$1");
        assertArrayEquals("an hour of sdk log lines\n".getBytes(StandardCharsets.UTF_8), uploads.file(key));
        assertEquals("perf line\n", server.await("/r/LwpLog/stat", 5000).bodyText());

        long end = System.currentTimeMillis() + 5000;
        while ((sdk.exists() || stat.exists()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(sdk.exists());
        assertFalse(stat.exists());
    }

    @Test
    public void scheduledUploadSendsThePerfLogOnlyOverWifi() throws Exception {
        startAuthed();
        File stat = ((FileLogger) LogManager2.getPerfLogger()).fileFor(new Date(System.currentTimeMillis() - 3600 * 1000L));
        stat.getParentFile().mkdirs();
        Files.write(stat.toPath(), "perf line\n".getBytes(StandardCharsets.UTF_8));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        LwpBootstrap.getInstance().heartbeat();
        assertNull(server.await("/r/LwpLog/stat", 1000));
        assertTrue(stat.exists());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        LwpBootstrap.getInstance().heartbeat();
        assertEquals("perf line\n", server.await("/r/LwpLog/stat", 5000).bodyText());
        long end = System.currentTimeMillis() + 5000;
        while (stat.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(stat.exists());
    }
}
