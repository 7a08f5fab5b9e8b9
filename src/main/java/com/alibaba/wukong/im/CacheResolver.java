/*
 * Second stage of the cache lookup: a cacheable request whose key is in the engine's cache is
 * answered from there.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.request.RequestInputStream;

import java.net.HttpURLConnection;

public class CacheResolver {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static boolean resolve(HttpRequest<?> request, Cache cache, ResponseDelivery delivery) {
		if (cache == null || !request.shouldCache()) {
			return false;
		}
		RequestInputStream stream = cache.get(request.getCacheKey());
		if (stream == null) {
			return false;
		}
		request.addMarker("cache-hit");
		delivery.postResponse(request, HttpResult.success(HttpURLConnection.HTTP_OK, stream, stream.length(), null));
		return true;
	}
}
