/*
 * The engine of the REQUEST artifact, one per application: its scheduler, delivery, network, the
 * response cache on a DiskLruCache in the app's cache folder, and the URL rewriter shared by all
 * requests.
 */
package com.alibaba.wukong.im;

import android.content.Context;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.request.UrlRewriter;

import java.io.File;
import java.io.IOException;

public class RequestQueue {
	private static final String CACHE_DIR = "doraemon_request";
	private static final long CACHE_SIZE = 20 * 1024 * 1024;
	private static RequestQueue sInstance;

	private final Context context;
	private final RequestScheduler scheduler = new RequestScheduler();
	private final ResponseDelivery delivery = new ResponseDelivery();
	private final Network network = new BasicNetwork();
	private final DiskLruCache diskCache;
	private final Cache cache;
	private volatile UrlRewriter urlRewriter;

	private RequestQueue(Context context) {
		this.context = context;
		DiskLruCache disk = null;
		if (context != null) {
			try {
				disk = DiskLruCache.open(new File(context.getCacheDir(), CACHE_DIR), 1, 1, CACHE_SIZE);
			} catch (IOException e) {
				RequestLogger.error(e, "request cache unavailable");
			}
		}
		diskCache = disk;
		cache = new Cache(disk);
	}

	/**
	 * Built on the first call; a call with another application's context builds it afresh. Null
	 * takes the one there is, or the framework's context.
	 */
	public static synchronized RequestQueue getInstance(Context context) {
		Context app = context == null ? null
				: context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (sInstance == null || (app != null && app != sInstance.context)) {
			sInstance = new RequestQueue(app != null ? app : Doraemon.getContext());
		}
		return sInstance;
	}

	public RequestScheduler getScheduler() {
		return scheduler;
	}

	public ResponseDelivery getDelivery() {
		return delivery;
	}

	public Network getNetwork() {
		return network;
	}

	public Cache getCache() {
		return cache;
	}

	public DiskLruCache getDiskCache() {
		return diskCache;
	}

	public void setUrlRewriter(UrlRewriter rewriter) {
		this.urlRewriter = rewriter;
	}

	public UrlRewriter getUrlRewriter() {
		return urlRewriter;
	}
}
