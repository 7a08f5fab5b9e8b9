/*
 * Exercises three artifacts fetched from Doraemon after init in setUp: the lifecycle monitor's
 * app-state callbacks, the crash monitor's handler for exceptions escaping another thread, and
 * EventButler's receivers, handlers and callbacks bound to an Activity. Each test drives
 * Activities through Robolectric controllers and records what the listeners see into a list or
 * array. It then checks the order, the identity or the count of what was recorded.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.crash.CrashHandler;
import com.alibaba.doraemon.crash.CrashMonitor;
import com.alibaba.doraemon.eventbus.EventButler;
import com.alibaba.doraemon.lifecycle.APPStateListener;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleCrashEventTest {

    @Before
    public void setUp() {
        Doraemon.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void appGoingToBackgroundAndBackIsHeard() {
        final List<String> heard = new ArrayList<String>();
        ((LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE")).registerAppStateListener(new APPStateListener() {
            @Override
            public void onEnterForeground() {
                heard.add("foreground");
            }

            @Override
            public void onEnterBackground() {
                heard.add("background");
            }
        });
        // Starting the first activity is what brings the app to the foreground; starting a second
        // one while the first is visible adds no event, as the expected list shows.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // Stopping first while second is still started gives no event; only stopping second yields
        // "background", and restarting it yields the second "foreground", for three entries in
        // all.
        first.pause().stop();
        second.pause().stop();
        second.start().resume();

        assertEquals(java.util.Arrays.asList("foreground", "background", "foreground"), heard);
    }

    @Test
    public void crashReachesTheCrashMonitorsHandlers() throws Exception {
        final Object[] caught = new Object[2];
        ((CrashMonitor) Doraemon.getArtifact("CRASHMONITOR")).registerCrashHandler(new CrashHandler() {
            @Override
            public void onCaughtCrash(Thread thread, Throwable ex) {
                caught[0] = thread;
                caught[1] = ex;
            }
        });
        final RuntimeException crash = new RuntimeException("crash");
        // The worker throws without catching, so the exception goes to uncaught-exception
        // handling. There the crash monitor's handler must see the very same Thread and Throwable
        // objects, which is why assertSame is used.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw crash;
            }
        });
        worker.start();
        // The uncaught-exception handler runs on the worker before it terminates, so after join
        // the handler has already filled caught.
        worker.join();

        assertSame(worker, caught[0]);
        assertSame(crash, caught[1]);
    }

    @Test
    public void receiversAndHandlersEndWithTheirActivity() {
        EventButler butler = (EventButler) Doraemon.getArtifact(EventButler.EVENTBUTLER_ARTIFACT);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        final List<String> got = new ArrayList<String>();
        butler.registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, activity, new IntentFilter("event"));
        Handler handler = butler.newHandler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                got.add("message " + msg.what);
                return true;
            }
        }, activity, Looper.getMainLooper());
        // newCallback returns an object of the given interface type, Runnable.class, tied to
        // activity; the test calls it directly instead of posting it.
        Runnable callback = butler.newCallback(new Runnable() {
            @Override
            public void run() {
                got.add("callback");
            }
        }, Runnable.class, activity);

        // callback.run executes at once, so "callback" comes first. The broadcast and message 1
        // are delivered only when the main looper is idled, in the order they were sent.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("event"));
        handler.sendEmptyMessage(1);
        callback.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("callback", "event", "message 1"), got);

        // The message is queued with a 1 s delay while the activity is alive. After destroy, none
        // of the delayed message, the second broadcast or the second callback may add anything,
        // even after idling 2 s past its due time, so got stays at 3.
        handler.sendEmptyMessageDelayed(2, 1000);
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("event"));
        callback.run();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(3, got.size());
    }
}
