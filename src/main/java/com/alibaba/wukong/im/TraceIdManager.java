/*
 * Hands out one shared TraceIdReference per trace id, creates ids on demand and remembers each
 * thread's current id.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 本类主要负责生成、维护追踪ID对象 封装追踪ID对象，维护其引用关系
 *
 */
public class TraceIdManager {	
	public static final ThreadLocal<String> traceIdHolder = new ThreadLocal<String>();
	
	protected static Map<String, TraceIdReference> traceCache = new HashMap<String, TraceIdReference>();
	
	private static AtomicInteger counter = new AtomicInteger();
	
	/**
	 * 此方法可能在多线程并行调用,需要处理好同步
	 * @param tsid
	 * @param module
	 * @return
	 */
	public static synchronized TraceIdReference getOrCreate(String tsid, String module) {
		TraceIdReference reference = null;
		String traceID = null;
		// With no tsid, the thread's own id is used; if the thread has none, a fresh id is
		// generated and bound to it. An explicit tsid is looked up or created but is not bound to
		// the thread.
		if (TextUtils.isEmpty(tsid)) {
			traceID = traceIdHolder.get();
			if(TextUtils.isEmpty(traceID)) {
				traceID = generateTraceId(module);
				setCurrentTraceId(traceID);
				reference = new TraceIdReference(traceID);
				traceCache.put(traceID, reference);
			} else {
				reference = traceCache.get(traceID);
				if(reference == null) {
					DoraemonLog.e("TraceId", "an thread has traceid,but cache loss it");
					reference = new TraceIdReference(traceID);
					traceCache.put(traceID, reference);
				}
			}
		} else {
			reference = traceCache.get(tsid);
			if (reference == null) {
				reference = new TraceIdReference(tsid);
				traceCache.put(tsid, reference);
			}
		}

		return reference;
	}

	private static String generateTraceId(String module) {
		// The counter goes back to 0 once it reaches 36*36*36 = 46656, so the suffix is at most
		// four base-36 digits. For example, module "im" with counter 1 gives "im" + time in base
		// 36 + "1".
		counter.compareAndSet(36 * 36 * 36, 0);
		return module + Long.toString(System.currentTimeMillis(), 36) + Long.toString(counter.incrementAndGet(), 36);
	}

	public static String getCurrentTraceId() {
		return traceIdHolder.get();
	}

	public static void setCurrentTraceId(String id) {
		traceIdHolder.set(id);
	}
}
