/*
 * Serves a request whose URL names a local file: it opens the path as a stream and posts it as a
 * 200 success whose length is the file's size, or posts any exception as a RequestError.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.impl.request.OutInputStream;
import com.alibaba.doraemon.request.RequestInputStream;

import java.io.File;
import java.net.HttpURLConnection;

public class LocalFileFetcher implements Runnable {
	private final HttpRequest<RequestInputStream> request;
	private final ResponseDelivery delivery;
	
	
	/**
	 * Creates a new local file fetcher.
	 * @param request The request to process
	 */
	public LocalFileFetcher(HttpRequest<RequestInputStream> request, ResponseDelivery delivery) {
		this.request = request;
		this.delivery = delivery;
	}
	
	@Override
	public void run() {
		try {
			String path = request.getUrl();
			if (path.regionMatches(true, 0, "file://", 0, 7)) {
				path = path.substring(7);
			}
			delivery.postResponse(request, HttpResult.success(HttpURLConnection.HTTP_OK, OutInputStream.fromLocalFile(path), new File(path).length(), null));
		} catch (Exception e) {
			delivery.postError(request, new RequestError(e));
		}
			
	}
	
}
