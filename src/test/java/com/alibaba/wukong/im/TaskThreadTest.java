/*
 * Tests the THREAD artifact; each fetched instance is given a group and a priority before start.
 * The group test pauses a group limited to one concurrent task, queues tasks at three priorities
 * plus a cancelled one, and expects them to run highest first once resumed. A ProgressCallable's
 * result must reach handleMessage on the main thread. The crash test checks that a task's
 * exception surfaces on the main looper in gray mode but not in release mode.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.threadpool.ProgressCallable;
import com.alibaba.doraemon.threadpool.Thread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskThreadTest {

    @Before
    public void setUp() {
        Doraemon.init(RuntimeEnvironment.getApplication());
        Doraemon.setRunningMode(Doraemon.MODE_RELEASE);
    }

    /**
     * The crash test switches to gray mode through a static call, so resetting to release keeps
     * that mode from carrying into later tests.
     */
    @After
    public void tearDown() {
        Doraemon.setRunningMode(Doraemon.MODE_RELEASE);
    }

    /**
     * Polls up to 500 times, about 5 s. Each pass runs due main-looper work and sleeps 10 ms so
     * pool threads can progress, and the final assert fails if done is still false. A
     * RuntimeException thrown by main-looper work during idle() leaves this method, which the
     * crash test relies on.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            java.lang.Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Fetches a THREAD artifact, adds it to the named group and sets its priority. The result
     * serves either for one start or as a handle to control the group.
     */
    private static Thread groupThread(String group, Priority priority) {
        Thread thread = (Thread) Doraemon.getArtifact("THREAD");
        thread.addThread2Group(group);
        thread.setPriority(priority);
        return thread;
    }

    @Test
    public void groupRunsByPriorityOneAtATimeSkipsCancelledAndHandsResultToMainThread() throws Exception {
        final List<Priority> ran = Collections.synchronizedList(new ArrayList<Priority>());
        Thread control = groupThread("tasks", Priority.NORMAL);
        // One concurrent slot makes the group run tasks one after another, so the list order
        // follows priority. Pausing first lets all four tasks queue before any runs.
        control.setGroupConcurrents(1);
        control.pauseGroupThread();

        Priority[] priorities = {Priority.LOW, Priority.HIGH, Priority.NORMAL};
        for (final Priority priority : priorities) {
            groupThread("tasks", priority).start(new Runnable() {
                @Override
                public void run() {
                    ran.add(priority);
                }
            });
        }
        Thread cancelled = groupThread("tasks", Priority.HIGH);
        cancelled.start(new Runnable() {
            @Override
            public void run() {
                ran.add(null);
            }
        });
        // The cancelled HIGH task must never run; it would add null, which is checked at the end.
        cancelled.cancel(false);

        control.resumeGroupThread();
        // Waits for three entries, not four, since the cancelled task contributes only if it runs.
        idleUntil(() -> ran.size() == 3);
        assertEquals(java.util.Arrays.asList(Priority.HIGH, Priority.NORMAL, Priority.LOW), ran);

        final Object[] result = new Object[2];
        ((Thread) Doraemon.getArtifact("THREAD")).start(new ProgressCallable<Integer>() {
            @Override
            public Integer call() {
                return 42;
            }

            @Override
            public boolean handleMessage(Message msg) {
                result[0] = msg.obj;
                result[1] = java.lang.Thread.currentThread();
                return true;
            }
        });
        idleUntil(() -> result[0] != null);
        assertEquals(42, result[0]);
        assertSame(Looper.getMainLooper().getThread(), result[1]);
        assertFalse(ran.contains(null));
    }

    @Test
    public void taskCrashIsRethrownOnMainThreadOnlyInDebugAndGray() throws Exception {
        final Runnable crash = new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("task failed");
            }
        };
        final boolean[] after = new boolean[1];
        ((Thread) Doraemon.getArtifact("THREAD")).start(crash);
        ((Thread) Doraemon.getArtifact("THREAD")).start(new Runnable() {
            @Override
            public void run() {
                after[0] = true;
            }
        });
        idleUntil(() -> after[0]);
        java.lang.Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        // In gray mode the same crash is thrown from idle() as a RuntimeException whose message is
        // "Doraemon Thread Crash !!!" and whose cause is the task's IllegalStateException.
        Doraemon.setRunningMode(Doraemon.MODE_GRAY);
        ((Thread) Doraemon.getArtifact("THREAD")).start(crash);
        try {
            // The condition never turns true, so this keeps idling until the crash arrives. If it
            // never does, idleUntil's own assertion throws an AssertionError, which the catch
            // below does not take.
            idleUntil(() -> false);
            fail("the task's crash should reach the main thread");
        } catch (RuntimeException e) {
            assertEquals("Doraemon Thread Crash !!!", e.getMessage());
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }
}
