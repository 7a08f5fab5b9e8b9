package com.alibaba.wukong.im;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.crash.CrashHandler;
import com.alibaba.doraemon.crash.CrashMonitor;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DDStringPerfLogger implements Handler.Callback {
  private static DDStringPerfLogger instance = null;

  private final HashMap<String, MetricSample> statsByKey = new HashMap<String, MetricSample>();
  private final HashMap<String, HashMap<String, MetricSample>> statsByArg = new HashMap<String,
      HashMap<String, MetricSample>>();
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  private Handler mMainHandler;

  private DDStringPerfLogger() {
    mMainHandler = new Handler(Looper.getMainLooper(), this);
    CrashMonitor crashMonitor = (CrashMonitor) Doraemon.getArtifact("CRASHMONITOR");
    if (crashMonitor != null) {
      crashMonitor.registerCrashHandler(new CrashHandler() {
        @Override
        public void onCaughtCrash(Thread thread, Throwable ex) {
          final com.alibaba.doraemon.threadpool.Thread executor =
              (com.alibaba.doraemon.threadpool.Thread) Doraemon
                  .getArtifact("THREAD");
          executor.addThread2Group("PERFLOG");
          executor.setGroupConcurrents(1);
          executor.start(new Runnable() {

            @Override
            public void run() {
              flushAll(PerfLogImpl.foreground, PerfLogImpl.netType);
              TraceFileLogger traceLogger = TraceFileLogger.getInstance(
                  "_perflog_" + PerfLogImpl.currentUid);
              traceLogger.flushBuffers();
            }
          });

        }
      });
    }


  }

  synchronized public static DDStringPerfLogger getInstance() {
    if (instance == null) {
      instance = new DDStringPerfLogger();
    }
    return instance;
  }

  public void recordValue(String module, String monitorPoint, double value) {
    if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitorPoint)) {
      return;
    }

    String key = module + ":" + monitorPoint;
    synchronized (statsByKey) {
      MetricSample logItem = statsByKey.get(key);
      if (logItem == null) {
        logItem = new MetricSample();
      }
      logItem.total += value;
      logItem.count += 1;
      statsByKey.put(key, logItem);

      if (statsByKey.size() >= 100) {
        // flush
        for (Map.Entry<String, MetricSample> entry : statsByKey.entrySet()) {
          String[] keys = entry.getKey().split(":");
          MetricSample entryLogItem = entry.getValue();
          String log = buildLogLine(keys[0], keys[1], PerfLogImpl.foreground, PerfLogImpl.netType,
              null, null, entryLogItem.total / entryLogItem.count, entryLogItem.count);
          TraceFileLogger traceLogger = TraceFileLogger.getInstance(
                  "_perflog_" + PerfLogImpl.currentUid);
          traceLogger.appendLog(log, 0);
        }
        statsByKey.clear();
      } else if (!mMainHandler.hasMessages(6531)) {
        mMainHandler.sendEmptyMessageDelayed(
            6531, 60000L);
      }
    }
  }

  public void recordValueWithArg(String module, String monitorPoint, String arg, double value) {
    if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitorPoint)
        || TextUtils.isEmpty(arg)) {
      return;
    }

    String key = module + ":" + monitorPoint;
    synchronized (statsByArg) {
      HashMap<String, MetricSample> argMap = statsByArg.get(key);
      if (argMap == null) {
        argMap = new HashMap<String, MetricSample>();
        statsByArg.put(key, argMap);
      }

      MetricSample logItem = argMap.get(arg);
      if (logItem == null) {
        logItem = new MetricSample();
      }
      logItem.total += value;
      logItem.count += 1;
      argMap.put(arg, logItem);

      if (argMap.size() >= 10) {
        // flush
        for (Map.Entry<String, MetricSample> entry : argMap.entrySet()) {
          MetricSample entryLogItem = entry.getValue();
          String log = buildLogLine(module, monitorPoint, PerfLogImpl.foreground,
              PerfLogImpl.netType, entry.getKey(), null, entryLogItem.total / entryLogItem.count,
              entryLogItem.count);
          TraceFileLogger traceLogger = TraceFileLogger.getInstance(
                  "_perflog_" + PerfLogImpl.currentUid);
          traceLogger.appendLog(log, 0);
        }
        argMap.clear();
      } else if (!mMainHandler.hasMessages(6531)) {
        mMainHandler.sendEmptyMessageDelayed(
            6531, 60000L);
      }
    }
  }

  public void recordMeasures(String module, String monitorPoint,
      Map<String, String> measures, double value) {
    String log = buildLogLine(module, monitorPoint, PerfLogImpl.foreground,
                     PerfLogImpl.netType, null, measures, value, 1);
    TraceFileLogger traceLogger = TraceFileLogger.getInstance(
        "_perflog_" + PerfLogImpl.currentUid);
    traceLogger.appendLog(log, 0);
  }

  public void recordValueForeground(String module, String monitorPoint, boolean isFroeground, String netType,
                                  String arg, double value){
      String log = buildLogLine(module, monitorPoint, isFroeground,
              netType, arg, null, value, 1);
      TraceFileLogger traceLogger = TraceFileLogger.getInstance(
              "_perflog_" + PerfLogImpl.currentUid);
      traceLogger.appendLog(log, 0);
  }

  public void recordMeasuresForeground(String module, String monitorPoint, boolean isFroeground,String netType,
                                     Map<String, String> measures, double value){
      String log = buildLogLine(module, monitorPoint, isFroeground, netType, null,
              measures, value, 1);
      TraceFileLogger traceLogger = TraceFileLogger.getInstance("_perflog_" + PerfLogImpl.currentUid);
      traceLogger.appendLog(log, 0);
    }



  @Override
  public boolean handleMessage(Message msg) {
    if (msg.what == 6531) {
      final com.alibaba.doraemon.threadpool.Thread executor =
          (com.alibaba.doraemon.threadpool.Thread) Doraemon
              .getArtifact("THREAD");
      executor.addThread2Group("_perflog_");
      executor.start(new Runnable() {

        @Override
        public void run() {
          flushAll(PerfLogImpl.foreground, PerfLogImpl.netType);
        }
      });
    }
    return true;
  }


  private String buildLogLine(String module, String monitorPoint,
      boolean isForeground, String netType, String arg, Map<String,
      String> measures, double value, int count) {
    if (arg == null) {
      arg = "";
    }
    String measureStr = "";

    if (measures != null) {
      measureStr = CommonUtils.map2JSONString(measures);
    }
    String timeStr;
    synchronized (dateFormat) {
      timeStr = dateFormat.format(new Date());
    }
    DDStringBuilder sb = DDStringBuilderProxy.getDDStringBuilder();
    sb.append("").append(65503).append('\u0001').append(
            timeStr).append('\u0001').append(module)
        .append('\u0001').append(monitorPoint).append
            ('\u0001').append(isForeground).append('\u0001').append(netType).append('\u0001').append(arg)
        .append('\u0001').append(measureStr).append('\u0001')
        .append(value).append('\u0001').append(count).append("\n");
    return sb.toString();
  }

  public void flushAll(boolean isForeground, String netType) {
    synchronized (statsByKey) {
      if (statsByKey.size() > 0) {
        for (Map.Entry<String, MetricSample> entry : statsByKey.entrySet()) {
          String[] keys = entry.getKey().split(":");
          MetricSample entryLogItem = entry.getValue();
          String log = buildLogLine(keys[0], keys[1], isForeground,
              netType, null, null, entryLogItem.total / entryLogItem.count, entryLogItem.count);
          TraceFileLogger traceLogger = TraceFileLogger.getInstance(
                  "_perflog_" + PerfLogImpl.currentUid);
          traceLogger.appendLog(log, 0);
        }
        statsByKey.clear();
      }
    }

    synchronized (statsByArg) {
      if (statsByArg.size() > 0) {
        for (Map.Entry<String, HashMap<String, MetricSample>> entry : statsByArg.entrySet()) {
          HashMap<String, MetricSample> argMap = entry.getValue();
          if (argMap.size() > 0) {
            String[] keys = entry.getKey().split(":");
            for (Map.Entry<String, MetricSample> valueEntry : argMap.entrySet()) {
              String arg = valueEntry.getKey();
              MetricSample entryLogItem = valueEntry.getValue();
              String log = buildLogLine(keys[0], keys[1], isForeground,
                  netType, arg, null, entryLogItem.total / entryLogItem.count, entryLogItem.count);
              TraceFileLogger traceLogger = TraceFileLogger.getInstance(
                      "_perflog_" + PerfLogImpl.currentUid);
              traceLogger.appendLog(log, 0);
            }
            argMap.clear();
          }
        }
        statsByArg.clear();
      }
    }
  }
}
