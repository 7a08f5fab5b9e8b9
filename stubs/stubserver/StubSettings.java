/*
 * Stand-in for the cloud setting server behind /r/CloudSettingI/* (the real one cannot be had here). It
 * holds each user's settings under module and key with one version counter per user: an update stores
 * the setting, raises the version and answers it, then pushes "/s/setting" (the changed setting and the
 * latest version) to the client. set() changes a setting as another device of the user would. When a
 * connection of a user signs in, it is pushed all of that user's settings and the latest version.
 */
package stubserver;

import com.alibaba.wukong.idl.setting.client.CloudSettingIService;
import com.alibaba.wukong.idl.setting.models.CloudSettingModel;
import com.alibaba.wukong.idl.setting.models.CloudSettingPushModel;
import com.selrovel.pack.common.CastFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

public class StubSettings {

    private final StubServer server;
    private final Map<String, CloudSettingModel> settings = new ConcurrentHashMap<String, CloudSettingModel>();
    /** Pushes go out one at a time, in the order of their versions. */
    private final ExecutorService pushes = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "stub-setting-push");
            t.setDaemon(true);
            return t;
        }
    });
    private final Map<Long, Long> versions = new ConcurrentHashMap<Long, Long>();
    /** The acks of the setting pushes, in order. */
    public final BlockingQueue<StubServer.Frame> acks = new LinkedBlockingQueue<StubServer.Frame>();

    public StubSettings(StubServer server) {
        this.server = server;
        StubRpc.handle(server, CloudSettingIService.class, "updateCloudSettings", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                CloudSettingModel model = (CloudSettingModel) args[0];
                if (conn.uid == null || model == null || model.openId == null
                        || !conn.uid.equals(String.valueOf(model.openId))) {
                    throw new StubRpc.Failure("101004", "not this user's setting");
                }
                return store(model, false);
            }
        });
        server.onSignIn(new StubServer.SignIn() {
            public void signedIn(StubServer.Conn conn) {
                if (conn.master) {
                    pushAll(conn);
                }
            }
        });
    }

    /** Sets a setting of a user as another device would; the client hears of it by push. */
    public long set(long openId, String module, String key, String value) throws Exception {
        CloudSettingModel model = new CloudSettingModel();
        model.openId = openId;
        model.moduleName = module;
        model.key = key;
        model.settingValue = value;
        model.effectScope = 3;
        return store(model, true);
    }

    public CloudSettingModel get(long openId, String module, String key) {
        return settings.get(openId + "/" + module + "/" + key);
    }

    /** Pushes the user's settings to its connection that has just signed in, when it has any. */
    private synchronized void pushAll(final StubServer.Conn conn) {
        final CloudSettingPushModel push = new CloudSettingPushModel();
        push.cloudSettings = new ArrayList<CloudSettingModel>();
        for (Map.Entry<String, CloudSettingModel> e : settings.entrySet()) {
            if (e.getKey().startsWith(conn.uid + "/")) {
                push.cloudSettings.add(e.getValue());
            }
        }
        push.latestVersion = versions.get(Long.parseLong(conn.uid));
        if (push.cloudSettings.isEmpty()) {
            return;
        }
        pushes.execute(new Runnable() {
            public void run() {
                try {
                    acks.add(conn.push("/s/setting", Collections.singletonMap("dt", "p"),
                            CastFactory.getCast("p").cast(push, true), 5000));
                } catch (Exception ignored) {
                    // the client is gone
                }
            }
        });
    }

    private long store(CloudSettingModel model, final boolean wait) throws Exception {
        final CloudSettingPushModel push = new CloudSettingPushModel();
        Future<?> sent;
        synchronized (this) {
            long version = (versions.containsKey(model.openId) ? versions.get(model.openId) : 0L) + 1;
            versions.put(model.openId, version);
            model.version = version;
            settings.put(model.openId + "/" + model.moduleName + "/" + model.key, model);
            push.cloudSettings = Collections.singletonList(model);
            push.latestVersion = version;
            sent = pushes.submit(new Runnable() {
                public void run() {
                    try {
                        if (!wait) {
                            Thread.sleep(50); // after the answer has gone out
                        }
                        acks.add(StubRpc.push(server, "/s/setting", push));
                    } catch (Exception ignored) {
                        // the client is gone
                    }
                }
            });
        }
        if (wait) {
            sent.get();
        }
        return push.latestVersion;
    }
}
