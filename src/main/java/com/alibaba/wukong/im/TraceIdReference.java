/*
 * Counts references to one trace id in three ways: in total, per thread, and as separate transfer
 * references. Every registered listener is told after each change.
 */
package com.alibaba.wukong.im;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 封装traceid 维护其引用关系
 *
 */
public class TraceIdReference {
	
    /**
     * Copy-on-write list, so the loops in the counting methods can run while another thread adds a
     * listener.
     */
    private static List<RefListener> sListeners =
            new CopyOnWriteArrayList<RefListener>();
    
	private String traceId;
	private String tag;
	/**
	 * Keyed by thread id; an entry is removed when its count reaches 0, so a missing entry means
	 * zero.
	 */
	private Map<Long, Integer> threadRefCounts = new HashMap<Long, Integer>();
	private int transferRefCount = 0;
	private int refCount = 0;

	protected TraceIdReference(String tsid) {
		traceId = tsid;
	}
	
	/**
	 * @return The reference count for the current thread
	 */
	public synchronized int acquire() {
		// Example: thread A calls acquire twice and gets 1, then 2; thread B then gets 1, and
		// refCount is 3.
		refCount++;
		long currentThreadId = Thread.currentThread().getId();
		Integer threadRefCount = threadRefCounts.get(currentThreadId);
		int v = 0;
		if(threadRefCount == null) {
			v = 1;
			threadRefCounts.put(currentThreadId, v);
		} else {
			v = ++threadRefCount;
			threadRefCounts.put(currentThreadId, v);
		}
		
		// Listeners run while this reference's monitor is held.
		for(RefListener l : sListeners) {
			l.onRefChanged(this);
		}
		
		return v;
	}

	/**
	 * @return The reference count for the current thread
	 */
	public synchronized int release() {
		// Neither counter goes below zero. An unmatched release only logs, and it returns 0 when
		// the current thread holds no reference.
		if(refCount > 0) {
			refCount--;
		} else {
			Log.e("TraceIdReference", "ref is 0,can't dec");
		}
		int v = 0;
		
		long currentThreadId = Thread.currentThread().getId();
		Integer threadRefCount = threadRefCounts.get(currentThreadId);
		if(threadRefCount != null) {
			v = --threadRefCount;
			if(v > 0) {
				threadRefCounts.put(currentThreadId, v);
			} else {
				threadRefCounts.remove(currentThreadId);
			}
		} else {
			Log.e("TraceIdReference", "thread ref is 0,can't dec");
		}
		
		for(RefListener l : sListeners) {
			l.onRefChanged(this);
		}

		return v;
	}
	
	/*
	 * 增加一个转移引用，用于暂时脱离TraceIdManager
	 */
	public synchronized void addTransferRef() {
		// Transfer references are counted apart from refCount and threadRefCounts, so they are not
		// tied to any thread.
		transferRefCount++;
		
		for(RefListener l : sListeners) {
			l.onRefChanged(this);
		}
	}
	
	public synchronized void removeTransferRef() {
		if(transferRefCount > 0) {
			transferRefCount--;
		} else {
			Log.e("TraceIdReference", "TransferRefCount is 0,can't dec");
		}
		
		for(RefListener l : sListeners) {
			l.onRefChanged(this);
		}
	}
	
	public synchronized int getTransferRefCount() {
		return transferRefCount;
	}
	
	public synchronized  int getRefCount() {
		return refCount;
	}

	public String getTag() {
		return tag;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public String getTraceId() {
		return traceId;
	}
	
	public static synchronized void addListener(RefListener l) {
		sListeners.add(l);
	}
	
	public interface RefListener {
		void onRefChanged(TraceIdReference ref);
	}
}
