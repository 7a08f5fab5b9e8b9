/*
 * Tracks whether the IM connection is up and reports the app's foreground or background state to
 * the server through AppStatusService. init registers a connection listener that keeps the shared
 * connected flag current, and a lifecycle tracker that reads that flag before sending any RPC. On
 * resume, a pending silent switch is cancelled and, if the last recorded state is silent, status 0
 * is sent after 200 ms. When the last resumed activity stops, status 1 is sent after three
 * minutes. Both RPCs run on the IM executor, and their outcome is recorded in the tracker's silent
 * flag.
 */
package com.alibaba.wukong.im;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.ConnectionListener;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.idl.trace.client.AppStatusService;
import com.selrovel.idl.client.ServiceFactory;

public class AppStatusManager {

  /**
   * Volatile because the connection listener writes it and executor threads read it.
   */
  private volatile static boolean connected = false;
  private static boolean initialized = false;

  private AppStatusManager() {
  }

  /**
   * Calls after the first are no-ops, so the tracker and the listener are registered only once.
   */
  public synchronized static void init() {
    if (!initialized) {
      LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
      lifecycleMonitor.registerActivityLifecycleCallbacks(new ActivityStatusTracker());
      WKManager.registerConnectionListener(new ConnectionListener() {

        @Override
        public void onConnected() {
          connected = true;
          TraceLog.logInfo("[TAG] Connect change", "[IM] connected");
        }

        @Override
        public void onDisconnected(String reason) {
          connected = false;
          TraceLog.logInfo("[TAG] Connect change", "[IM] disconnected");
        }

      });

      initialized = true;
    }
  }

  public static boolean isConnected() {
    return connected;
  }

  static class ActivityStatusTracker extends ActivityLifecycleCallbacksCompat {

    /**
     * Static main-looper handler; removeCallbacks only cancels runnables posted through this same
     * handler.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set false on resume and true when the silent runnable fires; checked again on the executor.
     */
    private volatile boolean background = true;
    /**
     * Starts true, so the first resume posts an active switch.
     */
    private volatile boolean silent = true;
    /**
     * Only stopping this same activity schedules the silent switch, so stopping an older activity
     * after a newer one resumed does nothing.
     */
    private volatile int activityId;

    private Runnable silentRunnable = new Runnable() {

      @Override
      public void run() {
        background = true;

        ImContext.getInstance().getExecutor().execute(new Runnable() {
          @Override
          public void run() {
            // An activity may have resumed between the main-thread post and this executor run; if
            // so, the silent switch is dropped.
            if (!background) {
              return;
            }
            if (connected) {
              switchStatus(1, new Callback<Void>() {
                @Override
                public void onException(String code, String reason) {
                  Log.v("AppStatusTracker", "switch to silent fail");
                  silent = false;
                }

                @Override
                public void onProgress(Void data, int progress) {
                }

                @Override
                public void onSuccess(Void data) {
                  silent = true;
                }
              });

            } else {
              // No RPC is sent while disconnected; silent stays false, so the next resume posts no
              // active switch.
              silent = false;
            }
          }
        });


      }
    };

    private Runnable activeRunnable = new Runnable() {
      @Override
      public void run() {
        ImContext.getInstance().getExecutor().execute(new Runnable() {
          @Override
          public void run() {
            if (connected) {
              switchStatus(0, new Callback<Void>() {
                @Override
                public void onException(String code, String reason) {
                  Log.v("AppStatusTracker", "switch to active fail");
                  silent = true;
                }

                @Override
                public void onProgress(Void data, int progress) {
                }

                @Override
                public void onSuccess(Void data) {
                  silent = false;
                }
              });

            } else {
              // Marking silent while disconnected makes the next resume retry the active switch.
              silent = true;
            }
          }
        });


      }
    };

    private ActivityStatusTracker() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      // Ignored
    }

    @Override
    public void onActivityStarted(Activity activity) {
      // Ignored
    }

    @Override
    public void onActivityResumed(Activity activity) {
      background = false;
      activityId = activity.hashCode();
      if (silent) {
        // Posted only when the recorded state is silent, so resuming while already active sends no
        // RPC.
        mHandler.postDelayed(activeRunnable, 200);
      }
      // Cancels a pending silent switch; leaving at t=0 and returning at t=60 s sends no status 1.
      mHandler.removeCallbacks(silentRunnable);
    }

    @Override
    public void onActivityPaused(Activity activity) {
      // Ignored
    }

    @Override
    public void onActivityStopped(Activity activity) {
      if (!background && activityId == activity.hashCode()) {
        // 3 * 60 * 1000 = 180000 ms, so only a stay of three minutes without any resume triggers
        // status 1.
        mHandler.postDelayed(silentRunnable, 3 * 60 * 1000);
      }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      // Ignored
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
      // Ignored
    }

    private void switchStatus(final int status, Callback<Void> cb) {
      // Both type parameters are Void, so the conversion just yields null and only success or
      // failure reaches cb.
      RpcRequestHandler<Void,Void> handler = new RpcRequestHandler<Void,Void>(cb){
        @Override
        public Void convertDo(Void input) {
          return convert(input);
        }

        public Void convert(Void rpcDo) {
          return null;
        }
      };
      // Logged under the handler's mid so the trace entry can be matched to this RPC.
      TraceLog.logTrace(handler.getMid(), "[TAG] AppStsRpc switch",
          "[Rpc] switchAppStatus "+status);
      AppStatusService appService = ServiceFactory.get(AppStatusService.class);
      appService.switchTo(status, handler);
    }

  }
}
