/*
 * Tests the cloud setting service after login against server-side settings kept by StubSettings. A
 * value written through the SDK is stored on the server, read back and announced to listeners. A
 * value set on the server arrives by push, is acknowledged with status 200 and raises the stored
 * version. A push that carries the already stored version changes nothing, built-in settings map
 * their values, and bad arguments are refused. Each test calls start first: it sets up the
 * server's settings before launchAndLogin, then gets the service.
 */
package com.alibaba.wukong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.settings.CloudSetting;
import com.alibaba.wukong.settings.CloudSettingListener;
import com.alibaba.wukong.settings.CloudSettingPref;
import com.alibaba.wukong.settings.CloudSettingService;
import com.alibaba.wukong.idl.setting.models.CloudSettingModel;
import com.alibaba.wukong.idl.setting.models.CloudSettingPushModel;
import com.alibaba.wukong.im.IMEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubserver.StubRpc;
import stubserver.StubServer;
import stubserver.StubSettings;

/** W8 cloud settings. */
@RunWith(RobolectricTestRunner.class)
public class CloudSettingTest extends ImTestBase {

    private StubSettings settings;
    private CloudSettingService service;

    private void start() throws Exception {
        settings = new StubSettings(server);
        launchAndLogin();
        service = IMEngine.getIMService(CloudSettingService.class);
    }

    private String read(String module, String key) throws Exception {
        // Wraps the callback in an Answer and returns its result, so a test can read a value in
        // one call.
        Answer<String> value = new Answer<String>();
        service.getString(module, key, value);
        return value.result();
    }

    @Test
    public void updatedReadBackAndArrivingByPush() throws Exception {
        start();
        final BlockingQueue<String> told = new LinkedBlockingQueue<String>();
        service.addCloudSettingListener(new CloudSettingListener() {
            public void onChanged(List<CloudSetting> changed) {
                for (CloudSetting s : changed) {
                    told.add(s.getValue());
                }
            }
        });

        // One update is checked four ways: the callback's result, the server's copy for user 1001,
        // a read through the service and the value the listener was told.
        Answer<CloudSetting> updated = new Answer<CloudSetting>();
        service.updateString("app", "color", "red", CloudSetting.EffectScopeType.ALL, updated);
        assertEquals("red", updated.result().getValue());
        assertEquals("red", settings.get(1001L, "app", "color").settingValue);
        assertEquals("red", read("app", "color"));
        assertEquals("red", poll(told));

        // A change made on the server side arrives by push; the listener hears "blue" and the SDK
        // acknowledges the push with status 200.
        settings.set(1001L, "app", "color", "blue"); // another device of the user
        assertEquals("blue", poll(told));
        assertEquals(200, settings.acks.poll().status());
        assertEquals("blue", read("app", "color"));
        // After the SDK's own update and the pushed change, the stored version reads 2.
        assertEquals(2L, CloudSettingPref.getInstance().getVersion());
    }

    @Test
    public void aPushOfTheStoredVersionChangesNothing() throws Exception {
        start();
        settings.set(1001L, "app", "size", "10");
        assertEquals("10", read("app", "size"));

        // The server copy has the version of the single change above. Its value is altered locally
        // and pushed with latestVersion 1, the version already stored. The push is accepted with
        // 200, but the read still gives "10".
        CloudSettingModel stale = settings.get(1001L, "app", "size");
        stale.settingValue = "99";
        CloudSettingPushModel push = new CloudSettingPushModel();
        push.cloudSettings = Collections.singletonList(stale);
        push.latestVersion = 1L;
        assertEquals(200, StubRpc.push(server, "/s/setting", push).status());
        assertEquals("10", read("app", "size"));
    }

    @Test
    public void builtInSettingsAndRefusedArguments() throws Exception {
        start();
        Answer<Void> done = new Answer<Void>();
        // XPN is written as "5" and read back as "1".
        service.updateWKSetting(CloudSettingService.WKSettingType.XPN, "5", done);
        done.result();
        Answer<String> xpn = new Answer<String>();
        service.getWKSetting(CloudSettingService.WKSettingType.XPN, xpn);
        assertEquals("1", xpn.result()); // any value but "0" switches it on

        service.updateWKSetting(CloudSettingService.WKSettingType.LOCALE, "fr", done);
        done.result();
        // The second updateCloudSettings call, made by the LOCALE update, carries the user agent
        // in header "ua". The first call, from the XPN update, carries none.
        StubServer.Frame call = server.await("/r/CloudSettingI/updateCloudSettings", 2, 5000);
        assertEquals(WKManager.getUserAgent(app), call.header("ua"));
        assertNull(server.await("/r/CloudSettingI/updateCloudSettings", 1, 10).header("ua"));

        Answer<CloudSetting> refused = new Answer<CloudSetting>();
        service.updateString("wk_xpn", "switch", "0", CloudSetting.EffectScopeType.ALL, refused);
        assertEquals("error 101002", refused.error()); // the SDK's own modules are not the app's
        Answer<List<CloudSetting>> list = new Answer<List<CloudSetting>>();
        // One module with two keys is refused with the same error code.
        service.getSettings(new String[] {"app"}, new String[] {"a", "b"}, list);
        assertEquals("error 101002", list.error());
        // Two module and key pairs are asked for, and only one setting comes back.
        service.getSettings(new String[] {"wk_xpn", "app"}, new String[] {"switch", "none"}, list);
        assertEquals(1, list.result().size());
    }
}
