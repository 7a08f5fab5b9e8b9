/*
 * Registers a local-broadcast receiver for login, kickout and logout actions. On any of them it
 * logs the action's last segment and drops per-user state, so data from the previous account is
 * not reused.
 */
package com.alibaba.wukong.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.settings.CloudSettingPref;
import com.alibaba.wukong.sync.SyncService;

public class AuthBroadcastRegistrar {

  public AuthBroadcastRegistrar(Context context) {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.alibaba.wukong.auth.LOGIN");
    filter.addAction("com.alibaba.wukong.auth.KICKOUT");
    filter.addAction("com.alibaba.wukong.auth.LOGOUT");
    // LocalBroadcastManager delivers only broadcasts sent through the same manager inside this
    // process.
    LocalBroadcastManager.getInstance(context).registerReceiver(new AuthEventReceiver(), filter);
  }

  class AuthEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.alibaba.wukong.auth.LOGIN".equals(action)
          || "com.alibaba.wukong.auth.LOGOUT".equals(action)
          || "com.alibaba.wukong.auth.KICKOUT".equals(action)) {
        // For "com.alibaba.wukong.auth.KICKOUT" the last '.' precedes "KICKOUT", which is what
        // gets logged.
        int index = action.lastIndexOf(".");

        if (index != -1) {
          TraceLog.logInfo("[TAG] Login status change", "[Auth] change to " + action
              .substring(index + 1));
        } else {
          TraceLog.logInfo("[TAG] Login status change", "[Auth] change to " + action);
        }

        clearUserCaches();

      }
    }

    /**
     * The database is updated first, then the message, conversation and user caches, the cloud
     * setting preferences and the sync service state are cleared in turn.
     */
    private void clearUserCaches() {
      ImContext.getInstance().updateDatabase();
      IMModule.getInstance().getMessageCache().clear();
      IMModule.getInstance().getConversationCache().clear();
      IMModule.getInstance().getUserCache().clear();
      // remove account cloud settings preferences
      CloudSettingPref.getInstance().resetPreferences();
      IMModule.getInstance().getService(SyncService.class).reset();
    }
  }
}
