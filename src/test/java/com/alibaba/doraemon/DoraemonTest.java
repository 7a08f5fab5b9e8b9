/*
 * Checks that Doraemon, after init with the application, returns an object of the expected type
 * for each known artifact name and null for an unknown one. It also checks which names give a
 * fresh object on every call and which give one shared instance.
 */
package com.alibaba.doraemon;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.crash.CrashMonitor;
import com.alibaba.doraemon.eventbus.EventButler;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.alibaba.doraemon.threadpool.Thread;
import com.alibaba.doraemon.trace.Trace;
import com.alibaba.wukong.im.EventMarker;
import com.alibaba.wukong.im.NavigatorImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DoraemonTest {

    @Test
    public void handsOutEachArtifactBuiltByItsFetcher() {
        Doraemon.init(RuntimeEnvironment.getApplication());

        assertTrue(Doraemon.getArtifact("THREAD") instanceof Thread);
        assertTrue(Doraemon.getArtifact("TRACE") instanceof Trace);
        assertTrue(Doraemon.getArtifact("CACHE") instanceof Cache);
        assertTrue(Doraemon.getArtifact("IMAGECACHE") instanceof Cache);
        assertTrue(Doraemon.getArtifact("AUDIOCACHE") instanceof Cache);
        assertTrue(Doraemon.getArtifact("LIFECYCLE") instanceof LifecycleMonitor);
        assertTrue(Doraemon.getArtifact("CRASHMONITOR") instanceof CrashMonitor);
        assertTrue(Doraemon.getArtifact(EventButler.EVENTBUTLER_ARTIFACT) instanceof EventButler);
        assertTrue(Doraemon.getArtifact("NAVIGATOR") instanceof NavigatorImpl);
        assertTrue(Doraemon.getArtifact("MONITOR") instanceof EventMarker);
        // A name with no fetcher gives null rather than an exception.
        assertNull(Doraemon.getArtifact("NO_SUCH_ARTIFACT"));

        // a thread and a trace serve one task each; the others are one object per application
        assertNotSame(Doraemon.getArtifact("THREAD"), Doraemon.getArtifact("THREAD"));
        assertNotSame(Doraemon.getArtifact("TRACE"), Doraemon.getArtifact("TRACE"));
        // CACHE returns the same instance each time, yet CACHE, IMAGECACHE and AUDIOCACHE are
        // three separate instances.
        assertSame(Doraemon.getArtifact("CACHE"), Doraemon.getArtifact("CACHE"));
        assertNotSame(Doraemon.getArtifact("CACHE"), Doraemon.getArtifact("IMAGECACHE"));
        assertNotSame(Doraemon.getArtifact("IMAGECACHE"), Doraemon.getArtifact("AUDIOCACHE"));
    }
}
