/*
 * Runs one request on the current thread. It first tries the cache, and only on a miss performs
 * the network call, parses the result and posts either the parsed response or an error through
 * ResponseDelivery. The cache lookup has two stages: the CacheClient attached to the request, then
 * CacheResolver. A request canceled before the network step is finished with a marker and nothing
 * is posted.
 */
package com.alibaba.wukong.im;

import android.annotation.TargetApi;
import android.net.TrafficStats;
import android.os.Build;

import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

public class NetworkDispatcher implements Runnable {
	private final HttpRequest<?> request;
	private final BaseRequest requestClient;
	private final Network network;
	private final Cache cache;
	private final ResponseDelivery delivery;
	
	
	/**
	 * Creates a new network dispatcher.
	 * @param request The request to process
	 */
	public NetworkDispatcher(HttpRequest<?> request, BaseRequest requestClient, Network network, Cache cache, ResponseDelivery delivery) {
		this.request = request;
		this.requestClient = requestClient;
		this.network = network;
		this.cache = cache;
		this.delivery = delivery;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void applyTrafficTag(HttpRequest<?> request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        TrafficStats.setThreadStatsTag(request.getTrafficStatsTag());
        }
	}

	@Override
	public void run() {
		boolean fullHit = tryReadCache();
		if (!fullHit) {
			// In read-cache-only mode a miss is an error rather than a network fetch.
			if (request.getClient().isReadCacheOnly()) {
				delivery.postError(request, new RequestError(new Exception("no hit cache!")));
				return;
			}
			
			HttpRequest<?> request = this.request;
			try {
				request.addMarker("network-queue-take");
				
				if (request.isCanceled()) {
					request.finish("network-discard-cancelled");
					return;
				}
				
		        
		        applyTrafficTag(request);
		
				NetworkResponse networkResponse = network.performRequest(request);
				
				request.addMarker("network-http-complete");
				
				HttpResult<?> response = request.parseNetworkResponse(networkResponse);
				
				request.addMarker("network-parse-complete");
				
				request.markDelivered();
				
				delivery.postResponse(request, response);
			} catch (RequestError error) {
				handleError(request, error);
			} catch (Exception e) {
				RequestLogger.error(e, "Unhandled exception %s", e.toString());
				delivery.postError(request, new RequestError(e));
			}
			
		}
	}
	
	/**
	 * A full hit needs a known length (not -1) that equals the cached body's length. For example,
	 * 1024 of 1024 bytes is parsed and delivered here, while 512 of 1024 or an unknown length
	 * falls back to CacheResolver. The synthetic 200 response carries no data or headers. When
	 * no full hit is delivered, the cached body stream is closed before the fallback.
	 */
	private boolean tryReadCache() {
		CacheClient cc = request.getCacheClient();
		if (cc != null) {
			Response response = cc.onReadData(requestClient);
			if (response != null) {
				long streamLen = response.getResponseBody().length();
				long dataLen = response.dataLength();
				if (dataLen != -1 && streamLen == dataLen) {
					HttpResult<?> res = request.parseNetworkResponse(new NetworkResponse(HttpURLConnection.HTTP_OK, true, null, 0, null));
					if (res != null && res.isSuccess()) {
						delivery.postResponse(request, res);
						return true;
					}
				}
				if (response.getResponseBody() != null) {
					try {
						response.getResponseBody().close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return CacheResolver.resolve(request, cache, delivery);
	}
	
	/**
	 * Lets the request convert the error before it is posted.
	 */
	private void handleError(HttpRequest<?> request, RequestError error) {
		RequestError transformed = request.parseNetworkError(error);
		delivery.postError(request, transformed);
	}
}
