/*
 * Implements the Statistics interface by forwarding to UTAnalytics, AppMonitor and BizLogger, and
 * by keeping its own in-memory timing of "off-line" duration events. Off-line events are started
 * under a string key, may have sub-events opened and closed against that key, and are handed to
 * every registered StatisticsListener once the event is finished with no sub-event still open.
 * Those events live in a map with a parallel key list that caps how many can be pending. The
 * AppMonitor-backed methods share one guard: they skip empty module or monitor point, do nothing
 * in debug mode, and when the analytics module is unavailable either throw for one specific host
 * package or log a warning.
 */
package com.alibaba.wukong.im;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.statistics.StatisticsListener;
import com.alibaba.mtl.appmonitor.AppMonitor;
import com.alibaba.mtl.appmonitor.Transaction;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.Measure;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;
import com.selrovel.protocol.log.BizLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsImpl implements Statistics {
    /**
     * Receives onDurationEvent for completed off-line events and onUserChanged for user switches;
     * guarded by synchronizing on the list itself.
     */
    private final List<StatisticsListener> listeners;

    /**
     * Maps each off-line key to its in-flight event; its monitor also guards pendingKeys, so the
     * two are always changed together.
     */
    private final Map<String, DurationEvent> statEvents;
    /**
     * Keys in start order, used to evict the oldest pending event once more than 20 are open; a
     * key repeated by a second start with the same key appears twice here while the map holds only
     * the newer event.
     */
    private final List<String> pendingKeys;
    /**
     * Read only to obtain the package name for the missing-analytics-module check.
     */
    private Context mContext;

    public StatisticsImpl(Context context) {
        this.listeners = new ArrayList<StatisticsListener>();
        this.statEvents = new HashMap<String, DurationEvent>();
        this.pendingKeys = new ArrayList<String>();
        // The context is handed to UTAnalytics at construction, before any initTBS call on this
        // instance can happen.
        UTAnalytics.setContext(context);
        mContext = context;
    }

    @Override
    public void initTBS(Application application, String ttid, int sdkType, String appKey, String appSecret) {
        UTAnalytics.init(application, ttid, sdkType, appKey, appSecret);
    }

    @Override
    public void uninitTBS() {
        UTAnalytics.uninit();
    }

    @Override
    public void setUid(String uid) {
        UTAnalytics.setUserId(uid);
    }

    @Override
    public String getUid() {
        return UTAnalytics.getUserId();
    }

    @Override
    public void startOffLineDurationStatistics(String statList) {
        // A null or empty key is ignored, so no event is created for it.
        if (!TextUtils.isEmpty(statList)) {
            int runningMode = Doraemon.getRunningMode();
            // Off-line duration tracking runs only in debug or gray mode; in any other mode every
            // off-line start, end and sub-event call is a no-op.
            if ((runningMode == Doraemon.MODE_DEBUG) || (runningMode == Doraemon.MODE_GRAY)) {
                // The event is built before taking the lock, keeping the synchronized section to
                // the map and list updates.
                DurationEvent statEvent = new DurationEvent(statList);
                synchronized (statEvents) {
                    statEvents.put(statList, statEvent);
                    pendingKeys.add(statList);
                    // With 20 events already pending, a 21st start makes the list size 21, so the
                    // oldest key is dropped from both the list and the map and its event is
                    // discarded without notifying listeners.
                    if (pendingKeys.size() > 20) {
                        String tmpEvent = pendingKeys.remove(0);
                        statEvents.remove(tmpEvent);
                    }
                }
            }
        }
    }

    @Override
    public void endOffLineDurationStatistics(String statList) {
        if (!TextUtils.isEmpty(statList)) {
            int runningMode = Doraemon.getRunningMode();
            if ((runningMode == Doraemon.MODE_DEBUG) || (runningMode == Doraemon.MODE_GRAY)) {
                synchronized (statEvents) {
                    // A missing event means it was never started, was evicted, was removed, or was
                    // already reported; the call then does nothing.
                    DurationEvent event = statEvents.get(statList);
                    if (event != null) {
                        event.finish();
                        // Ending the parent alone is not enough to report it: if sub-events are
                        // still open the event stays in the map, and the later sub-event end that
                        // closes the last one reports and removes it.
                        if (event.finished && event.openSubEventCount == 0) {
                            // Listeners run while both the statEvents and listeners locks are
                            // held, in that order; a listener that registers or unregisters from
                            // inside onDurationEvent modifies the list being iterated.
                            synchronized (listeners) {
                                for (StatisticsListener listener : listeners) {
                                    listener.onDurationEvent(event);
                                }
                            }
                            // Removing the key after notifying lets the same key be started again,
                            // and prevents a second report from a stray later end call.
                            statEvents.remove(statList);
                            pendingKeys.remove(statList);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void startOffLineSubDurationStatistics(String statName, String subStatName) {
        if (!TextUtils.isEmpty(statName) && !TextUtils.isEmpty(subStatName)) {
            int runningMode = Doraemon.getRunningMode();
            if ((runningMode == Doraemon.MODE_DEBUG) || (runningMode == Doraemon.MODE_GRAY)) {
                synchronized (statEvents) {
                    // Opening a sub-event under a key that has no pending event is silently
                    // ignored.
                    DurationEvent event = statEvents.get(statName);
                    if (event != null) {
                        event.startSubEvent(subStatName);
                    }
                }
            }
        }
    }

    @Override
    public void endOffLineSubDurationStatistics(String statName, String subStatName) {
        if (!TextUtils.isEmpty(statName) && !TextUtils.isEmpty(subStatName)) {
            int runningMode = Doraemon.getRunningMode();
            if ((runningMode == Doraemon.MODE_DEBUG) || (runningMode == Doraemon.MODE_GRAY)) {
                synchronized (statEvents) {
                    DurationEvent event = statEvents.get(statName);
                    if (event != null) {
                        event.endSubEvent(subStatName);
                        // This is the second completion path: closing the last open sub-event of a
                        // parent that has already finished reports it, mirroring the check after
                        // finish().
                        if (event.finished && event.openSubEventCount == 0) {
                            synchronized (listeners) {
                                for (StatisticsListener listener : listeners) {
                                    listener.onDurationEvent(event);
                                }
                            }
                            statEvents.remove(statName);
                            pendingKeys.remove(statName);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void startOffLineDurationStatistics(String groupName, String eventName) {
        if (!TextUtils.isEmpty(groupName) && !TextUtils.isEmpty(eventName)) {
            int runningMode = Doraemon.getRunningMode();
            if ((runningMode == Doraemon.MODE_DEBUG) || (runningMode == Doraemon.MODE_GRAY)) {
                DurationEvent statEvent = new DurationEvent(groupName, eventName);
                // The two-name form stores under a joined key, so groupName "login" and eventName
                // "sync" give "login:sync"; the single-key methods given "login:sync" address the
                // same entry.
                String key = groupName + ":" + eventName;
                synchronized (statEvents) {
                    statEvents.put(key, statEvent);
                    pendingKeys.add(key);
                    if (pendingKeys.size() > 20) {
                        String tmpEvent = pendingKeys.remove(0);
                        statEvents.remove(tmpEvent);
                    }
                }
            }
        }
    }

    @Override
    public void endOffLineDurationStatistics(String groupName, String eventName) {
        if (!TextUtils.isEmpty(groupName) && !TextUtils.isEmpty(eventName)) {
            int runningMode = Doraemon.getRunningMode();
            if ((runningMode == Doraemon.MODE_DEBUG) || (runningMode == Doraemon.MODE_GRAY)) {
                String key = groupName + ":" + eventName;
                synchronized (statEvents) {
                    // Looked up with the same joined key the two-name start used; a different
                    // group or event name finds nothing.
                    DurationEvent event = statEvents.get(key);
                    if (event != null) {
                        event.finish();
                        if (event.finished && event.openSubEventCount == 0) {
                            synchronized (listeners) {
                                for (StatisticsListener listener : listeners) {
                                    listener.onDurationEvent(event);
                                }
                            }

                            statEvents.remove(key);
                            pendingKeys.remove(key);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void startOffLineSubDurationStatistics(String groupName, String eventName, String subEventName) {
        if (!TextUtils.isEmpty(groupName) && !TextUtils.isEmpty(eventName) && !TextUtils.isEmpty(subEventName)) {
            int runningMode = Doraemon.getRunningMode();
            if ((runningMode == Doraemon.MODE_DEBUG) || (runningMode == Doraemon.MODE_GRAY)) {
                // The sub-event is attached to the event started by the two-name start with the
                // same group and event names.
                String key = groupName + ":" + eventName;
                synchronized (statEvents) {
                    DurationEvent event = statEvents.get(key);
                    if (event != null) {
                        event.startSubEvent(subEventName);
                    }
                }
            }
        }
    }

    @Override
    public void endOffLineSubDurationStatistics(String groupName, String eventName, String subEventName) {
        if (!TextUtils.isEmpty(groupName) && !TextUtils.isEmpty(eventName) && !TextUtils.isEmpty(subEventName)) {
            int runningMode = Doraemon.getRunningMode();
            if ((runningMode == Doraemon.MODE_DEBUG) || (runningMode == Doraemon.MODE_GRAY)) {
                String key = groupName + ":" + eventName;
                synchronized (statEvents) {
                    // Completion follows the same rule as the single-key form: reported only when
                    // finished with no open sub-events.
                    DurationEvent event = statEvents.get(key);
                    if (event != null) {
                        event.endSubEvent(subEventName);
                        if (event.finished && event.openSubEventCount == 0) {
                            synchronized (listeners) {
                                for (StatisticsListener listener : listeners) {
                                    listener.onDurationEvent(event);
                                }
                            }
                            statEvents.remove(key);
                            pendingKeys.remove(key);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void startOffLineSubDurationStatistics(String[] statList, String subEventName) {
        if ((statList != null) && (statList.length != 0) && !TextUtils.isEmpty(subEventName)) {
            int runningMode = Doraemon.getRunningMode();
            if ((runningMode == Doraemon.MODE_DEBUG) || (runningMode == Doraemon.MODE_GRAY)) {
                synchronized (statEvents) {
                    // Each array entry is used as a key exactly as given, so events started with
                    // the two-name form must be listed in their "group:event" form; entries with
                    // no pending event are skipped.
                    for (String groupName : statList) {
                        DurationEvent event = statEvents.get(groupName);
                        if (event != null) {
                            event.startSubEvent(subEventName);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void endOffLineSubDurationStatistics(String[] statList, String subEventName) {
        if ((statList != null) && (statList.length != 0) && !TextUtils.isEmpty(subEventName)) {
            int runningMode = Doraemon.getRunningMode();
            if ((runningMode == Doraemon.MODE_DEBUG) || (runningMode == Doraemon.MODE_GRAY)) {
                synchronized (statEvents) {
                    // Every listed event is checked on its own, so one call can complete and
                    // report several events while leaving others pending.
                    for (String groupName : statList) {
                        DurationEvent event = statEvents.get(groupName);
                        if (event != null) {
                            event.endSubEvent(subEventName);
                            if (event.finished && event.openSubEventCount == 0) {
                                synchronized (listeners) {
                                    for (StatisticsListener listener : listeners) {
                                        listener.onDurationEvent(event);
                                    }
                                }
                                statEvents.remove(groupName);
                                pendingKeys.remove(groupName);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void removeOffLineDurationStatistics(String statList) {
        // Unlike the other off-line methods this ignores the running mode, and it discards the
        // event without notifying any listener.
        if (!TextUtils.isEmpty(statList)) {
            synchronized (statEvents) {
                statEvents.remove(statList);
                pendingKeys.remove(statList);
            }
        }
    }

    @Override
    public void startDurationStatistics(String module, String monitorPoint, String measureName) {
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(monitorPoint)) {
            int runningMode = Doraemon.getRunningMode();
            // The AppMonitor-backed calls are skipped in debug mode, the opposite of the off-line
            // events, which are recorded only in debug or gray mode.
            if (runningMode != Doraemon.MODE_DEBUG) {
                if (!UTAnalytics.utAvailable) {
                    // When the analytics module is unavailable, one specific host package fails
                    // fast with a RuntimeException; any other package only gets a warning and the
                    // call is dropped.
                    if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                        throw new RuntimeException("please add UT module !");
                    }

                    DoraemonLog.w("StatisticsImpl", "please add UT module");
                } else {
                    // The matching endDurationStatistics must pass the same module, monitor point
                    // and measure name for the duration to be closed.
                    AppMonitor.Stat.begin(module, monitorPoint, measureName);
                }
            }
        }
    }

    @Override
    public void endDurationStatistics(String module, String monitorPoint, String measureName) {
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(monitorPoint)) {
            int runningMode = Doraemon.getRunningMode();
            if (runningMode != Doraemon.MODE_DEBUG) {
                if (!UTAnalytics.utAvailable) {
                    if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                        throw new RuntimeException("please add UT module !");
                    }

                    DoraemonLog.w("StatisticsImpl", "please add UT module");
                } else {
                    // Runs the same empty-argument, debug-mode and module-availability guards as
                    // the start call, so a start skipped in debug mode also has its end skipped.
                    AppMonitor.Stat.end(module, monitorPoint, measureName);
                }
            }
        }
    }

    @Override
    public void commitCountEvent(String module, String monitorPoint, double value) {
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(monitorPoint)) {
            int runningMode = Doraemon.getRunningMode();
            if (runningMode != Doraemon.MODE_DEBUG) {
                if (!UTAnalytics.utAvailable) {
                    if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                        throw new RuntimeException("please add UT module !");
                    }

                    DoraemonLog.w("StatisticsImpl", "please add UT module");
                } else {
                    // Counter commit without a measure name; the four-argument overload below adds
                    // one.
                    AppMonitor.Counter.commit(module, monitorPoint, value);
                }
            }
        }
    }

    @Override
    public void commitCountEvent(String module, String monitorPoint, String measureName, double value) {
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(monitorPoint)) {
            int runningMode = Doraemon.getRunningMode();
            if (runningMode != Doraemon.MODE_DEBUG) {
                if (!UTAnalytics.utAvailable) {
                    if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                        throw new RuntimeException("please add UT module !");
                    }

                    DoraemonLog.w("StatisticsImpl", "please add UT module");
                } else {
                    AppMonitor.Counter.commit(module, monitorPoint, measureName, value);
                }
            }
        }
    }

    @Override
    public void commitRateSuccess(String module, String monitorPoint) {
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(monitorPoint)) {
            int runningMode = Doraemon.getRunningMode();
            if (runningMode != Doraemon.MODE_DEBUG) {
                if (!UTAnalytics.utAvailable) {
                    if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                        throw new RuntimeException("please add UT module !");
                    }

                    DoraemonLog.w("StatisticsImpl", "please add UT module");
                } else {
                    // Success and failure commits are counted separately by AppMonitor against the
                    // same module and monitor point.
                    AppMonitor.Alarm.commitSuccess(module, monitorPoint);
                }
            }
        }

    }

    @Override
    public void commitRateFail(String module, String monitorPoint, String errorCode, String errorMsg) {
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(monitorPoint)) {
            int runningMode = Doraemon.getRunningMode();
            if (runningMode != Doraemon.MODE_DEBUG) {
                if (!UTAnalytics.utAvailable) {
                    if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                        throw new RuntimeException("please add UT module !");
                    }

                    DoraemonLog.w("StatisticsImpl", "please add UT module");
                } else {
                    // The error code and message are passed through unchecked; only module and
                    // monitor point are tested for emptiness.
                    AppMonitor.Alarm.commitFail(module, monitorPoint, errorCode, errorMsg);
                }
            }
        }
    }

    @Override
    public void commitRateSuccess(String module, String monitorPoint, String measureName) {
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(monitorPoint)) {
            int runningMode = Doraemon.getRunningMode();
            if (runningMode != Doraemon.MODE_DEBUG) {
                if (!UTAnalytics.utAvailable) {
                    if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                        throw new RuntimeException("please add UT module !");
                    }

                    DoraemonLog.w("StatisticsImpl", "please add UT module");
                } else {
                    AppMonitor.Alarm.commitSuccess(module, monitorPoint, measureName);
                }
            }
        }

    }

    @Override
    public void commitRateFail(String module, String monitorPoint, String measureName, String errorCode,
                               String errorMsg) {
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(monitorPoint)) {
            int runningMode = Doraemon.getRunningMode();
            if (runningMode != Doraemon.MODE_DEBUG) {
                if (!UTAnalytics.utAvailable) {
                    if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                        throw new RuntimeException("please add UT module !");
                    }

                    DoraemonLog.w("StatisticsImpl", "please add UT module");
                } else {
                    AppMonitor.Alarm.commitFail(module, monitorPoint, measureName, errorCode, errorMsg);
                }
            }
        }
    }

    @Override
    public void registerMeasure(String module, String monitorPoint, String measureName) {
        // The register methods skip the empty-argument and running-mode checks, so they reach
        // AppMonitor even in debug mode, as long as the module is available.
        if (!UTAnalytics.utAvailable) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }

            DoraemonLog.w("StatisticsImpl", "please add UT module");
        } else {
            // Wraps the single measure name in a one-entry MeasureSet so it can use the same
            // AppMonitor.register call as the set-based overloads.
            MeasureSet measureSet = MeasureSet.create();
            Measure measure = new Measure(measureName);
            measureSet.addMeasure(measure);
            AppMonitor.register(module, monitorPoint, measureSet);
        }
    }

    @Override
    public void register(String module, String monitorPoint, MeasureSet measures) {
        if (!UTAnalytics.utAvailable) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }

            DoraemonLog.w("StatisticsImpl", "please add UT module");
        } else {
            AppMonitor.register(module, monitorPoint, measures);
        }
    }

    @Override
    public void register(String module, String monitorPoint, MeasureSet measures, DimensionSet dimensions) {
        if (!UTAnalytics.utAvailable) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }

            DoraemonLog.w("StatisticsImpl", "please add UT module");
        } else {
            AppMonitor.register(module, monitorPoint, measures, dimensions);
        }
    }

    @Override
    public void commit(String module, String monitorPoint, DimensionValueSet dimensionValues,
                       MeasureValueSet measureValues) {
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(monitorPoint)) {
            int runningMode = Doraemon.getRunningMode();
            if (runningMode != Doraemon.MODE_DEBUG) {
                if (!UTAnalytics.utAvailable) {
                    if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                        throw new RuntimeException("please add UT module !");
                    }

                    DoraemonLog.w("StatisticsImpl", "please add UT module");
                } else {
                    // The dimension and measure value sets are passed on as given, without checks.
                    AppMonitor.Stat.commit(module, monitorPoint, dimensionValues, measureValues);
                }
            }
        }
    }

    @Override
    public void commit(String module, String monitorPoint, DimensionValueSet dimensionValues, double value) {
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(monitorPoint)) {
            int runningMode = Doraemon.getRunningMode();
            if (runningMode != Doraemon.MODE_DEBUG) {
                if (!UTAnalytics.utAvailable) {
                    if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                        throw new RuntimeException("please add UT module !");
                    }

                    DoraemonLog.w("StatisticsImpl", "please add UT module");
                } else {
                    AppMonitor.Stat.commit(module, monitorPoint, dimensionValues, value);
                }
            }
        }
    }

    @Override
    public void commit(String module, String monitorPoint, double value) {
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(monitorPoint)) {
            int runningMode = Doraemon.getRunningMode();
            if (runningMode != Doraemon.MODE_DEBUG) {
                if (!UTAnalytics.utAvailable) {
                    if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                        throw new RuntimeException("please add UT module !");
                    }

                    DoraemonLog.w("StatisticsImpl", "please add UT module");
                } else {
                    AppMonitor.Stat.commit(module, monitorPoint, value);
                }
            }
        }
    }

    @Override
    public void commitWarnEvent(String module, String monitorPoint, String arg, double value) {
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(monitorPoint)) {
            int runningMode = Doraemon.getRunningMode();
            if (runningMode != Doraemon.MODE_DEBUG) {
                if (!UTAnalytics.utAvailable) {
                    if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                        throw new RuntimeException("please add UT module !");
                    }

                    DoraemonLog.w("StatisticsImpl", "please add UT module");
                } else {
                    // Warning events are committed as page events with the fixed event id 66306,
                    // with the monitor point, arg and value as the event fields; the value is
                    // boxed to a Double.
                    UTAnalytics.commitPageEvent(module, 66306, monitorPoint, arg, Double.valueOf(value));
                }
            }
        }
    }

    @Override
    public void commitWarnEvent(String module, String monitorPoint, String arg, double value,
                                String[] otherArgs) {
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(monitorPoint)) {
            int runningMode = Doraemon.getRunningMode();
            if (runningMode != Doraemon.MODE_DEBUG) {
                if (!UTAnalytics.utAvailable) {
                    if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                        throw new RuntimeException("please add UT module !");
                    }

                    DoraemonLog.w("StatisticsImpl", "please add UT module");
                } else {
                    // Same as the four-argument form with the extra otherArgs array passed through
                    // unchanged.
                    UTAnalytics.commitPageEventWithArgs(module, 66306, monitorPoint, arg, Double.valueOf(value), otherArgs);
                }
            }
        }
    }

    @Override
    public void commitFaultEvent(int errCode) {
        // Fault codes go straight to BizLogger with no running-mode or module-availability check.
        BizLogger.logErrCode(errCode);
    }

    @Override
    public void uploadStatistics() {
        // Uploading is skipped, with the same throw-or-warn rule, when the analytics module is
        // unavailable; otherwise UTAnalytics is asked to upload at once.
        if (!UTAnalytics.utAvailable) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }

            DoraemonLog.w("StatisticsImpl", "please add UT module");
        } else {
            UTAnalytics.forceUpload();
        }
    }

    @Override
    public AtomStatistics getAtomStatistics() {
        // Each call returns a new object holding its own single transaction, so separate callers
        // timing the same monitor point do not share transaction state.
        return new AtomStatistics() {
            // Stays null until a start call passes every guard; written without synchronization,
            // so each instance is meant for one timing sequence at a time.
            Transaction transaction;

            @Override
            public void startDurationStatistics(String module, String monitorPoint, String measureName) {
                if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(monitorPoint)) {
                    int runningMode = Doraemon.getRunningMode();
                    if (runningMode != Doraemon.MODE_DEBUG) {
                        if (!UTAnalytics.utAvailable) {
                            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                                throw new RuntimeException("please add UT module !");
                            }

                            DoraemonLog.w("StatisticsImpl", "please add UT module");
                        } else {
                            // A second start on the same instance replaces the stored transaction,
                            // and the earlier one can then no longer be ended through this object.
                            transaction = AppMonitor.Stat.createTransaction(module, monitorPoint);
                            transaction.begin(measureName);
                        }
                    }
                }
            }

            @Override
            public void endDurationStatistics(String module, String monitorPoint, String measureName) {
                if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(monitorPoint)) {
                    int runningMode = Doraemon.getRunningMode();
                    if (runningMode != Doraemon.MODE_DEBUG) {
                        if (!UTAnalytics.utAvailable) {
                            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                                throw new RuntimeException("please add UT module !");
                            }

                            DoraemonLog.w("StatisticsImpl", "please add UT module");
                        } else {
                            // An end with no successful earlier start, for example because the
                            // start ran in debug mode, does nothing.
                            if (transaction != null) {
                                transaction.end(measureName);
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    public void recordStatistics(int type, String name, String... params) {
        // Dispatches on fixed type codes: 2 and 3 page enter and leave, 513 click, 514 item
        // selection, 769 user account, 770 user registration, 771 custom event; any other code is
        // ignored.
        switch (type) {
            case 2:
                UTAnalytics.trackEnter(name);
                break;
            case 3:
                UTAnalytics.trackLeave(name);
                break;
            case 513:
                UTAnalytics.trackClick(name, params);
                break;
            case 514:
                // Without a parameter the selected position defaults to 0; a first parameter that
                // is not a decimal integer makes Integer.parseInt throw NumberFormatException.
                int position = 0;
                if (params.length > 0) {
                    position = Integer.parseInt(params[0]);
                }
                UTAnalytics.trackItemSelected(name, position);
                break;
            case 769:
                // The account is set even when the name is empty, but listeners are told about a
                // user change only for a non-empty name.
                UTAnalytics.setUserAccount(name);
                if (!TextUtils.isEmpty(name)) {
                    // notify listeners that the current user changed
                    synchronized (listeners) {
                        if (listeners.size() > 0) {
                            for (StatisticsListener listener : listeners) {
                                listener.onUserChanged(name);
                            }
                        }
                    }
                }
                break;
            case 770:
                UTAnalytics.registerUser(name);
                break;
            case 771:
                if (params.length > 0) {
                    // Only the first parameter is sent with custom event 66301; extra parameters
                    // are dropped, and with none the argument is null.
                    UTAnalytics.commitEvent(66301, name, params[0]);
                } else {
                    UTAnalytics.commitEvent(66301, name, null);
                }
                break;
        }
    }

    @Override
    public void registerStatisticsListener(StatisticsListener listener) {
        synchronized (listeners) {
            // Duplicates are not checked, so a listener added twice is notified twice per event.
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterStatisticsListener(StatisticsListener listener) {
        synchronized (listeners) {
            // Removes only one occurrence, so a listener added twice needs two unregister calls
            // before it stops being notified.
            listeners.remove(listener);
        }
    }
}
