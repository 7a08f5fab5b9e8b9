/*
 * Stand-in for the AppMonitor class of an outside analytics SDK (not to be had): it uploads
 * nothing and keeps each call, as a line "kind module point values...", in RECORDED for a run to read.
 */
package com.alibaba.mtl.appmonitor;

import android.app.Application;

import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppMonitor {

    public static final List<String> RECORDED = new CopyOnWriteArrayList<String>();

    static void record(String kind, Object... values) {
        StringBuilder sb = new StringBuilder(kind);
        for (Object value : values) {
            sb.append(' ').append(value);
        }
        RECORDED.add(sb.toString());
    }

    public static void init(Application application) {
        record("init", application.getPackageName());
    }

    public static void setSampling(int sampling) {
        record("sampling", sampling);
    }

    public static void setStatisticsInterval(int seconds) {
        record("interval", seconds);
    }

    public static void enableLog(boolean enable) {
        record("log", enable);
    }

    public static void register(String module, String point, MeasureSet measures) {
        record("register", module, point, measures);
    }

    public static void register(String module, String point, MeasureSet measures, DimensionSet dimensions) {
        record("register", module, point, measures, dimensions);
    }

    public static class Stat {
        public static void begin(String module, String point, String measure) {
            record("stat.begin", module, point, measure);
        }

        public static void end(String module, String point, String measure) {
            record("stat.end", module, point, measure);
        }

        public static void commit(String module, String point, DimensionValueSet dimensions, MeasureValueSet measures) {
            record("stat.commit", module, point, dimensions, measures);
        }

        public static void commit(String module, String point, DimensionValueSet dimensions, double value) {
            record("stat.commit", module, point, dimensions, value);
        }

        public static void commit(String module, String point, double value) {
            record("stat.commit", module, point, value);
        }

        public static Transaction createTransaction(String module, String point) {
            return new Transaction(module, point);
        }
    }

    public static class Counter {
        public static void commit(String module, String point, double value) {
            record("counter", module, point, value);
        }

        public static void commit(String module, String point, String measure, double value) {
            record("counter", module, point, measure, value);
        }
    }

    public static class Alarm {
        public static void commitSuccess(String module, String point) {
            record("alarm.success", module, point);
        }

        public static void commitSuccess(String module, String point, String measure) {
            record("alarm.success", module, point, measure);
        }

        public static void commitFail(String module, String point, String errorCode, String errorMsg) {
            record("alarm.fail", module, point, errorCode, errorMsg);
        }

        public static void commitFail(String module, String point, String measure, String errorCode, String errorMsg) {
            record("alarm.fail", module, point, measure, errorCode, errorMsg);
        }
    }
}
