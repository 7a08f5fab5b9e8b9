package com.alibaba.wukong.im;

import android.app.Application;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.sync.SyncEventListener;
import com.alibaba.wukong.sync.SyncService;
import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.LWP;

import java.net.URI;

/**
 * The IM SDK's start, and the services it hands to the app.
 */
public class IMEngine {

    private static final SyncEventListener FOLLOW_SYNC_LISTENER = new FollowServiceImpl.FollowSyncEventListener();
    private static final SyncEventListener USER_SYNC_LISTENER = new UserServiceImpl.UserSyncListener();

    private static AuthBroadcastRegistrar sAuthRegistrar;

    private IMEngine() {
    }

    /**
     * Starts the SDK in the app's process: framework, settings, connection (to serverUri, or to the
     * address list when null), the kept session, the IM parts, push handlers and app status.
     */
    public static synchronized void launch(Application app, String appKey, String appSecret, URI serverUri) {
        Doraemon.init(app);
        WKManager.init(appKey, appSecret, serverUri);
        Extension extension = AuthService.getInstance().init(app);
        ImContext.getInstance().init(app);
        if (sAuthRegistrar == null) { // one receiver a process: more would each redo the account switch
            sAuthRegistrar = new AuthBroadcastRegistrar(app);
        }
        new PushHandlerRegistry();
        new AliasPushHandler();
        SyncService.getInstance().addSyncEventListener(FOLLOW_SYNC_LISTENER);
        SyncService.getInstance().addSyncEventListener(USER_SYNC_LISTENER);
        AppStatusManager.init();
        LWP.start(app, app, extension);
    }

    public static <T> T getIMService(Class<T> clazz) {
        return IMModule.getInstance().getService(clazz);
    }
}
