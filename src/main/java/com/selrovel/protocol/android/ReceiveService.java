/*
 * Runs in the app process and acts as the receiving end of lwp traffic. On creation it builds one
 * AidlAgent, installs it in LWP and PushDispatch, and binds to the IAidlService implementation in
 * the same package. Intents arrive through onStartCommand. Token actions go to an Extension loaded
 * by class name from manifest meta-data. MESSAGE intents carry bundles, which may be split into
 * chunks and are reassembled first. Each is then converted to a Message2: requests go to
 * PushDispatch and everything else goes to the agent's callback table. The ServiceConnection
 * attaches and detaches the remote interface, which flushes bundles queued while unbound.
 */
package com.selrovel.protocol.android;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.selrovel.protocol.IAidlService;
import com.selrovel.protocol.android.agent.AidlAgent;
import com.selrovel.protocol.core.BundleConverter;
import com.selrovel.protocol.core.Message2;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.push.PushDispatch;
import com.selrovel.protocol.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@TargetApi(8)
public class ReceiveService extends Service {

    /**
     * Shared with LWP and PushDispatch, so all three use the same pending queue and callback map.
     */
    AidlAgent remoteAgent;
    Extension extension;
    /**
     * Holds partly received chunked bundles keyed by bundle-id. An entry stays until its set
     * completes.
     */
    Map<String, BundleConverter.ChunkedBundle> bundleChunkMap = new HashMap<String, BundleConverter.ChunkedBundle>();

    @Override
    public void onCreate() {
        super.onCreate();
        remoteAgent = new AidlAgent();
        // May be null, so the token branches below check it before use.
        extension = getExtension();
        // The agent is installed before binding, so sends made before the connection arrives are
        // queued rather than lost.
        LWP.setAgent(remoteAgent);
        PushDispatch.setRemoteAgent(remoteAgent);
        bindService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android may pass a null intent when it restarts the service, and that is treated as no
        // action.
        String action = intent == null ? null : intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            LWP.Action act = LWP.Action.of(action);
            switch (act) {
                case TOKEN_REQUIRED:
                    if (extension != null) extension.tokenRequired();
                    break;
                case TOKEN_INVALID:
                    if (extension != null) extension.tokenInvalid();
                    break;
                case MESSAGE:
                    Bundle bundle = intent.getExtras();
                    // Returns null for an unchunked bundle, in which case the original extras are
                    // used directly.
                    BundleConverter.ChunkedBundle message = receiveBundle(bundle);
                    if (message != null) {
                        if (!message.isIncomplete()) {
                            bundle = message.bundle;
                        } else {
                            // Nothing is dispatched until the remaining chunks arrive.
                            return super.onStartCommand(intent, flags, startId);
                        }
                    }
                    Message2 message2 = BundleConverter.fromBundle(bundle);
                    // Anything that is not a Request is cast to Response and matched to a waiting
                    // callback by id.
                    if (message2 instanceof Request) {
                        PushDispatch.dispatch((Request) message2);
                    } else {
                        remoteAgent.handleResponse((Response) message2);
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The named class needs a public constructor taking a Context. A missing class, a missing
     * constructor or any other reflective failure is logged and yields null.
     */
    private Extension getExtension() {
        try {
            String className = getMetaData("lwp.extension");
            if (className != null) {
                Class<? extends Extension> extensionClass = (Class<? extends Extension>) Class.forName(className);
                return extensionClass.getConstructor(Context.class).newInstance(getApplicationContext());
            }
        } catch (Exception e) {
            Log.e("lwp", "[Init] get extension error", e);
        }
        return null;
    }

    /**
     * Reads this package's manifest meta-data. A NameNotFoundException leaves the result null.
     */
    private String getMetaData(String key) {
        String metaData = null;
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            metaData = bundle.getString(key);
        } catch (PackageManager.NameNotFoundException ignore) {
            //ignore
        }
        return metaData;
    }

    // 分块传输的bundle：收集各块，全部到齐后拼接payload
    private BundleConverter.ChunkedBundle receiveBundle(Bundle bundle) {
        BundleConverter.ChunkedBundle message = null;
        // Only bundles with a bundle-id are treated as chunks.
        if (bundle.containsKey("bundle-id")) {
            String id = bundle.getString("bundle-id");
            int sequence = bundle.getInt("bundle-seq");
            byte[] content = bundle.getByteArray("payload");
            message = bundleChunkMap.get(id);
            if (message == null) {
                message = new BundleConverter.ChunkedBundle();
                bundleChunkMap.put(id, message);
            }
            // The chunk carrying bundle-total supplies both the chunk count and the base bundle
            // whose extras become the final message.
            if (bundle.containsKey("bundle-total")) {
                int total = bundle.getInt("bundle-total");
                message.bundle = bundle;
                message.total = total;
            }
            message.addChunk(sequence, content);
            if (!message.isIncomplete()) {
                // The entry is removed before joining, so a later message reusing the id starts a
                // fresh set.
                bundleChunkMap.remove(id);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Payloads are appended in index order 0 to size-1 of the chunk list.
                for (int i = 0; i < message.chunks.size(); i++) {
                    try {
                        outputStream.write(message.chunks.get(i));
                    } catch (IOException ignore) {
                        //ignore
                    }
                }
                // The joined bytes replace the payload key of the base bundle, which is returned
                // as message.bundle.
                message.bundle.putByteArray("payload", outputStream.toByteArray());
                IOUtils.closeQuietly(outputStream);
            }
        }
        return message;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind to this service. Data reaches it only through start
        // intents.
        return null;
    }

    private void bindService() {
        Intent intent = new Intent(IAidlService.class.getName());
        intent.setPackage(getPackageName());
        // BIND_AUTO_CREATE starts the remote service if needed. The intent's action is the
        // IAidlService class name, and it is limited to this package.
        boolean r = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (r) {
            Log.w("lwp", "[Processor] bind success");
        } else {
            Log.e("lwp", "[Processor] bind failed");
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("lwp", String.format("connected to %s %s",
                    className.getClassName(),
                    className.getPackageName()));
            //建立好链接
            remoteAgent.attachService(IAidlService.Stub.asInterface(service));
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d("lwp", String.format("disconnected to %s %s",
                    className.getClassName(),
                    className.getPackageName()));
            // Clearing the service makes later sends queue again until the next connection.
            remoteAgent.attachService(null);
        }
    };
}
