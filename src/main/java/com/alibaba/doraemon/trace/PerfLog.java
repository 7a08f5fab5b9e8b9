package com.alibaba.doraemon.trace;

import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

/**
 * The PERFLOG artifact: performance values aggregated per module and point and written to the
 * user's perf log files.
 */
public interface PerfLog {

    void info(int type, String module, String point, double value);

    void info(int type, String module, String point, String specialArg, double value);

    void info(int type, String module, String point, Map<String, String> measures, double value);

    void info(int type, String module, String point, boolean isforeground, String netType, String arg, double value);

    void info(int type, String module, String point, boolean isforeground, String netType,
              Map<String, String> measures, double value);

    void fill2OutputStream(OutputStream os, String uid, Date from, Date to);
}
