/*
 * Turns app foreground and background changes into listener callbacks and periodic ticks, all
 * delivered on one dedicated HandlerThread. The lifecycle listener only posts messages;
 * handleMessage then clears any pending tick, notifies every listener, and schedules the next tick
 * of the matching kind. Each tick message re-posts itself, so after any state change only one tick
 * chain stays alive. The single instance is created lazily and needs the "LIFECYCLE" artifact from
 * Doraemon. Listeners can be added from any thread, and access to the list is guarded by locking
 * on the list itself.
 */
package com.alibaba.wukong.im;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.lifecycle.APPStateListener;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import java.util.ArrayList;
import java.util.List;

public class StatisticsScheduler implements Handler.Callback {

    /**
     * Callbacks run on the scheduler's handler thread while the listener list is locked.
     */
    public interface TriggerListener {
        public void onEnterForeground();
        public void onEnterBackground();
        public void onForegroundTick();
        public void onBackgroundTick();
    }

    private final List<TriggerListener> listeners = new ArrayList<TriggerListener>();
    private Handler mHandler;
    /**
     * Forwards lifecycle changes to the handler, so listener code never runs on the thread that
     * reports the change.
     */
    private APPStateListener appStateListener = new APPStateListener() {
        @Override
        public void onEnterForeground() {
            mHandler.sendEmptyMessage(WHAT_ENTER_FOREGROUND);
        }

        @Override
        public void onEnterBackground() {
            mHandler.sendEmptyMessage(WHAT_ENTER_BACKGROUND);
        }
    };

    private StatisticsScheduler() {
        LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon
                .getArtifact("LIFECYCLE");
        lifecycleMonitor.registerAppStateListener(appStateListener);
        HandlerThread handlerThread = new HandlerThread("Doraemon-StatisticsTrigger");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper(), this);
        // start with a background tick until the app reports its state
        mHandler.sendEmptyMessage(WHAT_HANDLE_BACKGROUND_TICK);
    }

    private static StatisticsScheduler instance;

    /**
     * Synchronized so concurrent first calls create one scheduler, one HandlerThread and one
     * lifecycle registration.
     */
    public static synchronized StatisticsScheduler getInstance() {
        if (instance == null) {
            instance = new StatisticsScheduler();
        }

        return instance;
    }


    /**
     * Null is ignored, and appending at the end keeps callbacks in registration order. A listener
     * added late misses state changes that were already delivered, and the list has no removal.
     */
    public void addListener(TriggerListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listeners.size(), listener);
            }
        }
    }

    private static final int WHAT_ENTER_FOREGROUND = 625015;
    private static final int WHAT_ENTER_BACKGROUND = 625016;
    /**
     * Evaluates to 625017, and the background tick to 625024. The four codes must stay distinct so
     * that removeMessages clears only tick messages.
     */
    private static final int WHAT_HANDLE_FOREGROUND_TICK = WHAT_ENTER_FOREGROUND + 2;
    private static final int WHAT_HANDLE_BACKGROUND_TICK = WHAT_ENTER_BACKGROUND + 8;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long TICK_INTERVAL_BACKGROUND = 30 * 60 * 1000;

    // foreground ticks repeat every 10 minutes, background ticks every 30 minutes
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case WHAT_ENTER_FOREGROUND:
                // Both tick kinds are cleared so the old background chain stops. Without this,
                // background ticks would keep firing alongside the new foreground chain.
                mHandler.removeMessages(WHAT_HANDLE_BACKGROUND_TICK);
                mHandler.removeMessages(WHAT_HANDLE_FOREGROUND_TICK);
                synchronized (listeners) {
                    if (listeners.size() > 0) {
                        for (TriggerListener listener: listeners) {
                            listener.onEnterForeground();
                        }
                    }
                }
                // 10 × 60 × 1000 = 600,000 ms until the first foreground tick.
                mHandler.sendEmptyMessageDelayed(WHAT_HANDLE_FOREGROUND_TICK, 10 * 60 * 1000L);
                break;
            case WHAT_ENTER_BACKGROUND:
                mHandler.removeMessages(WHAT_HANDLE_BACKGROUND_TICK);
                mHandler.removeMessages(WHAT_HANDLE_FOREGROUND_TICK);

                synchronized (listeners) {
                    if (listeners.size() > 0) {
                        for (TriggerListener listener: listeners) {
                            listener.onEnterBackground();
                        }
                    }
                }
                mHandler.sendEmptyMessageDelayed(WHAT_HANDLE_BACKGROUND_TICK, TICK_INTERVAL_BACKGROUND);
                break;
            case WHAT_HANDLE_FOREGROUND_TICK:
                synchronized (listeners) {
                    if (listeners.size() > 0) {
                        for (TriggerListener listener: listeners) {
                            listener.onForegroundTick();
                        }
                    }
                }
                // Re-posting here is what keeps the chain going; it stops only when a state change
                // removes the pending message.
                mHandler.sendEmptyMessageDelayed(WHAT_HANDLE_FOREGROUND_TICK, 10 * 60 * 1000L);
                break;
            case WHAT_HANDLE_BACKGROUND_TICK:
                synchronized (listeners) {
                    if (listeners.size() > 0) {
                        for (TriggerListener listener: listeners) {
                            listener.onBackgroundTick();
                        }
                    }
                }
                mHandler.sendEmptyMessageDelayed(WHAT_HANDLE_BACKGROUND_TICK, TICK_INTERVAL_BACKGROUND);
                break;

        }
        // Returning true tells Handler the message is consumed, including codes no case matches.
        return true;
    }

}
