/*
 * The HttpRequest behind every BaseRequest. A network body is saved to the request's CacheClient
 * and, when the request is cacheable, to the engine's cache; it is handed on as a stream. A
 * response without data is a full hit of the CacheClient, so its body is read back from there.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.impl.request.OutInputStream;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.utils.CommonUtils;

import java.io.ByteArrayInputStream;

public class InternalRequest extends HttpRequest<RequestInputStream> {

	@Override
	public HttpResult<RequestInputStream> parseNetworkResponse(NetworkResponse response) {
		if (!response.success) {
			return HttpResult.error(new RequestError(response));
		}
		CacheClient cacheClient = getCacheClient();
		if (response.data == null) {
			Response cached = cacheClient == null ? null : cacheClient.onReadData(getClient());
			if (cached == null || cached.getResponseBody() == null) {
				return HttpResult.error(new RequestError(new NetworkResponse(response.statusCode, false, null, 2, null)));
			}
			return HttpResult.success(response.statusCode, cached.getResponseBody(), cached.dataLength(),
					cached.getResponseHeaders());
		}

		if (cacheClient != null) {
			String header = CommonUtils.map2JSONString(response.headers);
			cacheClient.onSaveData(getClient(), new ByteArrayInputStream(response.data), response.data.length,
					header == null ? null : header.getBytes());
		}
		if (shouldCache()) {
			RequestQueue.getInstance(null).getCache().put(getCacheKey(), response.data);
		}
		return HttpResult.success(response.statusCode, OutInputStream.fromBytes(response.data),
				response.data.length, response.headers);
	}
}
