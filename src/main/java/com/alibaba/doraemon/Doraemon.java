/*
 * Keeps a map from artifact name to fetcher and a set of the names whose fetcher has run init,
 * both guarded by the class lock. The static block registers the built-in fetchers. init must
 * supply a context before getArtifact returns anything. getArtifact then runs a fetcher's init on
 * the first request and its getArtifact on every request. Re-registering a name, or binding a
 * different application context, makes the next request run init again. The running and debug
 * modes are plain static fields outside the lock.
 */
package com.alibaba.doraemon;

import android.content.Context;

import com.alibaba.doraemon.impl.audio.AudioMagicianFetcher;
import com.alibaba.doraemon.impl.cache.CacheFetcher;
import com.alibaba.doraemon.impl.crash.CrashMonitorFetcher;
import com.alibaba.doraemon.impl.eventbus.EventButlerFetcher;
import com.alibaba.doraemon.impl.image.ImageMagicianFetcher;
import com.alibaba.doraemon.impl.lifecycle.LifecycleMonitorFetcher;
import com.alibaba.doraemon.impl.monitor.MonitorFetcher;
import com.alibaba.doraemon.impl.navigator.NavigatorFetcher;
import com.alibaba.doraemon.impl.request.VolleyRequestFetcher;
import com.alibaba.doraemon.impl.statistics.StatisticsFetcher;
import com.alibaba.doraemon.impl.threadpool.ThreadFetcher;
import com.alibaba.doraemon.impl.trace.PerfLogFetcher;
import com.alibaba.doraemon.impl.trace.TraceFetcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The framework's registry: hands out each artifact by name, built by its fetcher. A fetcher is
 * initialised on the first request for its artifact, so an artifact that needs another one gets it
 * built first.
 */
public class Doraemon {

    /**
     * Values for setRunningMode; sRunningMode starts at MODE_RELEASE.
     */
    public static final int MODE_DEBUG = 1;
    public static final int MODE_GRAY = 2;
    public static final int MODE_RELEASE = 3;

    private static Context sContext;
    private static int sRunningMode = MODE_RELEASE;
    private static boolean sDebugMode = false;

    private static final Map<String, ArtifactFetcher> sFetchers = new HashMap<String, ArtifactFetcher>();
    /**
     * Names whose fetcher has run init with the current sContext.
     */
    private static final Set<String> sInitialized = new HashSet<String>();

    static {
        // Runs at class load, so these defaults exist before init. IMAGECACHE and AUDIOCACHE are
        // separate CacheFetcher instances, each built with its own name argument.
        registerArtifact("THREAD", new ThreadFetcher());
        registerArtifact("CACHE", new CacheFetcher());
        registerArtifact("IMAGECACHE", new CacheFetcher("image"));
        registerArtifact("AUDIOCACHE", new CacheFetcher("audio"));
        registerArtifact("LIFECYCLE", new LifecycleMonitorFetcher());
        registerArtifact("CRASHMONITOR", new CrashMonitorFetcher());
        registerArtifact("TRACE", new TraceFetcher());
        registerArtifact("STATISTICS", new StatisticsFetcher());
        registerArtifact("PERFLOG", new PerfLogFetcher());
        registerArtifact("EVENTBUTLER", new EventButlerFetcher());
        registerArtifact("NAVIGATOR", new NavigatorFetcher());
        registerArtifact("MONITOR", new MonitorFetcher());
        registerArtifact("REQUEST", new VolleyRequestFetcher());
        registerArtifact("IMAGE", new ImageMagicianFetcher());
        registerArtifact("AUDIO", new AudioMagicianFetcher());
    }

    /**
     * Binds the framework to the application. A new application starts its artifacts afresh.
     */
    public static synchronized void init(Context context) {
        // The application context is kept when there is one, so contexts from different activities
        // of one app count as the same application and do not reset the artifacts.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != sContext) {
            sContext = app;
            // Every fetcher then runs init again with the new context on its next request.
            sInitialized.clear();
        }
    }

    public static synchronized void registerArtifact(String name, ArtifactFetcher fetcher) {
        sFetchers.put(name, fetcher);
        // A replaced fetcher loses its initialised mark, so the new fetcher runs init before it is
        // first used.
        sInitialized.remove(name);
    }

    public static synchronized Object getArtifact(String name) {
        ArtifactFetcher fetcher = sFetchers.get(name);
        // Null for an unknown name, and also before init has given a context.
        if (fetcher == null || sContext == null) {
            return null;
        }
        if (!sInitialized.contains(name)) {
            // This runs under the class lock. Because the lock is reentrant, a fetcher whose init
            // asks for another artifact gets it built on the same thread, while other threads
            // wait.
            fetcher.init(sContext);
            sInitialized.add(name);
        }
        return fetcher.getArtifact();
    }

    public static Context getContext() {
        return sContext;
    }

    public static int getRunningMode() {
        return sRunningMode;
    }

    /**
     * Set and read without the class lock, unlike the fetcher map.
     */
    public static void setRunningMode(int mode) {
        sRunningMode = mode;
    }

    public static boolean getDebugMode() {
        return sDebugMode;
    }

    public static void setDebugMode(boolean debug) {
        sDebugMode = debug;
    }
}
