/*
 * Routes performance samples to one of two buffered loggers, PerfLogger or DDStringPerfLogger,
 * depending on the numeric type passed to each info overload, and decides when those loggers
 * flush. Three static fields hold the current user id, network type and foreground flag. A
 * connectivity receiver, a foreground/background listener and a user-change listener each flush
 * both loggers using the state from before they update it. fill2OutputStream flushes everything,
 * then copies one user's trace log for a time range into a stream.
 */
package com.alibaba.wukong.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.statistics.StatisticsListener;
import com.alibaba.doraemon.trace.PerfLog;
import com.alibaba.doraemon.utils.NetworkUtils;

import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

public class PerfLogImpl implements PerfLog {

	/**
	 * Starts empty and is replaced on each user change; onUserChanged flushes the trace category
	 * "_perflog_" + this value before switching.
	 */
	public static String currentUid = "";
	
	/**
	 * Set in the constructor and refreshed after every connectivity broadcast; passed to flushAll
	 * as the network label for buffered samples.
	 */
	public static String netType;
	
	public static boolean foreground = false;
		
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// The old network type and foreground flag are captured before netType is refreshed
    		// below, so the flush labels samples with the network they were recorded on, not the
    		// new one.
    		final String netType_temp = PerfLogImpl.netType;
    		final boolean isforeground = PerfLogImpl.foreground;
    		
    		com.alibaba.doraemon.threadpool.Thread thread = (com.alibaba.doraemon.threadpool.Thread)Doraemon.getArtifact("THREAD");
    		thread.addThread2Group("_perflog_");
    		thread.start(new Runnable() {
				@Override
				public void run() {
					DDStringPerfLogger.getInstance().flushAll(isforeground, netType_temp);
					PerfLogger.getInstance().flushAll(isforeground, netType_temp);
				}
    		});
    		
	        PerfLogImpl.netType = NetworkUtils.getNetInfo(context);
    	}
	};
	
	private StatisticsScheduler.TriggerListener backgroundListener = new StatisticsScheduler.TriggerListener() {
		@Override
		public void onForegroundTick() {
		}
		
		@Override
		public void onEnterForeground() {
			// Samples buffered until now were gathered in the background, so they are flushed with
			// false before the flag flips to true.
			DDStringPerfLogger.getInstance().flushAll(false, netType);
			PerfLogger.getInstance().flushAll(false, netType);
			PerfLogImpl.foreground = true;
		}
		
		@Override
		public void onEnterBackground() {
			// This mirrors onEnterForeground: pending samples are flushed as foreground data
			// before the flag is cleared.
			DDStringPerfLogger.getInstance().flushAll(true, netType);
			PerfLogger.getInstance().flushAll(true, netType);
			PerfLogImpl.foreground = false;
		}
		
		@Override
		public void onBackgroundTick() {
		}
	};
	
	private StatisticsListener statisticsListener = new StatisticsListener() {
		
		@Override
		public void onDurationEvent(DurationEvent durationEvent) {
			
		}
		
		@Override
		public void onUserChanged(final String uid) {
			com.alibaba.doraemon.threadpool.Thread thread = (com.alibaba.doraemon.threadpool.Thread)Doraemon.getArtifact("THREAD");
			thread.addThread2Group("_perflog_");
			thread.start(new Runnable() {
				@Override
				public void run() {
					// Both loggers and the old user's trace buffers are flushed before currentUid
					// changes, so the previous user's records do not land in the new user's
					// category.
					DDStringPerfLogger.getInstance().flushAll(PerfLogImpl.foreground, netType);
					PerfLogger.getInstance().flushAll(PerfLogImpl.foreground, netType);
					TraceFileLogger.getInstance("_perflog_" + currentUid).flushBuffers();
					
					if(Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
						DoraemonLog.d("PerfLogImpl", "uid changed oldUid=" + currentUid + " uid=" + uid);
					}
					PerfLogImpl.currentUid = uid;
				}
			});
		}
	};
	
	public PerfLogImpl(Context context) {
		com.alibaba.doraemon.threadpool.Thread thread = (com.alibaba.doraemon.threadpool.Thread)Doraemon.getArtifact("THREAD");
		thread.addThread2Group("_perflog_");
		// The "_perflog_" group, also used by the receiver and the user listener, is given a
		// concurrency of 1.
		thread.setGroupConcurrents(1);
		IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, mIntentFilter);
        
        netType = NetworkUtils.getNetInfo(context);
        
        Statistics statistics = (Statistics)Doraemon.getArtifact("STATISTICS");
        statistics.registerStatisticsListener(statisticsListener);
        
        StatisticsScheduler.getInstance().addListener(backgroundListener);
	}
	
	@Override
	public void info(int type, String module, String point, double value) {
		// Samples with an empty module or point are dropped. Type 0x0000FFDE goes to PerfLogger,
		// 0x0000FFDF goes to DDStringPerfLogger, and any other type is ignored.
		if(!TextUtils.isEmpty(module) && !TextUtils.isEmpty(point)) {
			if(0x0000FFDE == type) {
				PerfLogger.getInstance().recordValue(module, point, value);
			} else if(0x0000FFDF == type) {
				DDStringPerfLogger.getInstance().recordValue(module, point, value);
			}
		}
	}

	@Override
	public void info(int type, String module, String point, String specialArg, double value) {
		if(!TextUtils.isEmpty(module) && !TextUtils.isEmpty(point) && !TextUtils.isEmpty(specialArg)) {
			if(0x0000FFDE == type) {
				PerfLogger.getInstance().recordValueWithArg(module, point, specialArg, value);
			} else if(0x0000FFDF == type) {
				DDStringPerfLogger.getInstance().recordValueWithArg(module, point, specialArg, value);
			}
		}
	}

	@Override
	public void info(int type, String module, String point, Map<String, String> measures, double value) {
		// A null measures map drops the sample, but an empty map is still forwarded.
		if(!TextUtils.isEmpty(module) && !TextUtils.isEmpty(point) && measures != null) {
			if(0x0000FFDE == type) {
				PerfLogger.getInstance().recordMeasures(module, point, measures, value);
			} else if(0x0000FFDF == type) {
				DDStringPerfLogger.getInstance().recordMeasures(module, point, measures, value);
			}
		}
	}
	
	@Override
	public void info(int type, String module,
			String point, boolean isforeground, String netType, String arg,
			double value) {
		// The caller supplies the foreground flag and network type here instead of the static
		// state; arg only has to be non-null, so an empty string is accepted.
		if(!TextUtils.isEmpty(module) && !TextUtils.isEmpty(point) && arg != null) {
			if(0x0000FFDE == type) {
				PerfLogger.getInstance().recordValueForeground(module, point, isforeground, netType, arg, value);
			} else if(0x0000FFDF == type) {
				DDStringPerfLogger.getInstance().recordValueForeground(module, point, isforeground, netType, arg, value);
			}
		}
	}

	@Override
	public void info(int type, String module,
			String point, boolean isforeground, String netType, Map<String, String> measures,
			double value) {
		if(!TextUtils.isEmpty(module) && !TextUtils.isEmpty(point) && measures != null) {
			if(0x0000FFDE == type) {
				PerfLogger.getInstance().recordMeasuresForeground(module, point, isforeground, netType, measures, value);
			} else if(0x0000FFDF == type) {
				DDStringPerfLogger.getInstance().recordMeasuresForeground(module, point, isforeground, netType, measures, value);
			}
		}
	}
	
	@Override
	public void fill2OutputStream(OutputStream os,
			String uid, Date from, Date to) {
		// Both loggers are flushed into the trace logger, and its buffers are then flushed, so
		// exportLogs reads them from disk. The uid argument chooses the category and may differ
		// from currentUid.
		DDStringPerfLogger.getInstance().flushAll(PerfLogImpl.foreground, PerfLogImpl.netType);
		PerfLogger.getInstance().flushAll(PerfLogImpl.foreground, PerfLogImpl.netType);
		TraceFileLogger.getInstance("_perflog_" + uid).flushBuffers();
		TraceFileLogger.getInstance("_perflog_" + uid).exportLogs(from, to, 0, os);
		int mode = Doraemon.getRunningMode();
		if(mode == Doraemon.MODE_DEBUG) {
			DoraemonLog.d("PerfLogImpl", "uid " + uid + "receiver perf push ,and call fill2OutputStream !!");
		}
	}
}
