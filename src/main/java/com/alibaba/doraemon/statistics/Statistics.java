/*
 * Declares the calls in families: initTBS/uninitTBS setup and the user id, and start/end pairs for
 * offline durations keyed by module, optional sub-module and args. There are also start/end
 * durations keyed by module, point and measure, and one-shot commits of counts, success and
 * failure rates, warnings and faults. Measure and dimension sets can be registered, with commit
 * overloads that take the matching value sets. AtomStatistics repeats the start/end duration pair
 * on its own, and StatisticsListeners can be registered.
 */
package com.alibaba.doraemon.statistics;

import android.app.Application;

import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

/**
 * The STATISTICS artifact: analytics events, counters, rates and durations.
 */
public interface Statistics {

    void initTBS(Application application, String ttid, int sdkType, String appKey, String appSecret);

    void uninitTBS();

    void setUid(String uid);

    String getUid();

    /**
     * Pairs with endOffLineDurationStatistics on the same module. The overloads below add args, a
     * sub-module, or several modules at once.
     */
    void startOffLineDurationStatistics(String module);

    void endOffLineDurationStatistics(String module);

    void startOffLineDurationStatistics(String module, String args);

    void endOffLineDurationStatistics(String module, String args);

    void startOffLineSubDurationStatistics(String module, String subModule);

    void endOffLineSubDurationStatistics(String module, String subModule);

    void startOffLineSubDurationStatistics(String module, String subModule, String args);

    void endOffLineSubDurationStatistics(String module, String subModule, String args);

    /**
     * Takes several modules for one sub-module and pairs with the array form of the end call.
     */
    void startOffLineSubDurationStatistics(String[] modules, String subModule);

    void endOffLineSubDurationStatistics(String[] modules, String subModule);

    void removeOffLineDurationStatistics(String module);

    /**
     * Online durations are keyed by three strings, module, point and measure, which the end call
     * repeats.
     */
    void startDurationStatistics(String module, String point, String measure);

    void endDurationStatistics(String module, String point, String measure);

    void commitCountEvent(String module, String point, double value);

    void commitCountEvent(String module, String point, String measure, double value);

    void commitRateSuccess(String module, String point);

    void commitRateSuccess(String module, String point, String measure);

    /**
     * Failures carry an error code and message; successes carry neither.
     */
    void commitRateFail(String module, String point, String errorCode, String errorMsg);

    void commitRateFail(String module, String point, String measure, String errorCode, String errorMsg);

    void registerMeasure(String module, String point, String measure);

    /**
     * The MeasureSet and optional DimensionSet describe the MeasureValueSet and DimensionValueSet
     * passed to commit for the same module and point.
     */
    void register(String module, String point, MeasureSet measures);

    void register(String module, String point, MeasureSet measures, DimensionSet dimensions);

    void commit(String module, String point, DimensionValueSet dimensionValues, MeasureValueSet measureValues);

    void commit(String module, String point, DimensionValueSet dimensionValues, double value);

    void commit(String module, String point, double value);

    void commitWarnEvent(String module, String point, String arg, double value);

    void commitWarnEvent(String module, String point, String arg, double value, String[] args);

    void commitFaultEvent(int errCode);

    void uploadStatistics();

    AtomStatistics getAtomStatistics();

    /**
     * The varargs params accept any number of strings, including none.
     */
    void recordStatistics(int type, String name, String... params);

    void registerStatisticsListener(StatisticsListener listener);

    void unregisterStatisticsListener(StatisticsListener listener);

    /**
     * Durations measured within one transaction.
     */
    interface AtomStatistics {
        void startDurationStatistics(String module, String point, String measure);

        void endDurationStatistics(String module, String point, String measure);
    }
}
