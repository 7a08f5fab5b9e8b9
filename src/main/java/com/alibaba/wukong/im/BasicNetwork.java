/*
 * The Network of the request engine, over HttpURLConnection. The URL goes through the queue's
 * rewriter; parameters or a body make a POST. The body is read through a CancelableInputStream
 * that reports progress. A 401 or 403 is an AuthFailureError, another non-2xx status a
 * ServerError, an I/O failure a NetworkError; 5xx and I/O failures are tried again while the
 * request's RetryPolicy allows. Traffic, success and failure go to BaseRequest's statistics.
 */
package com.alibaba.wukong.im;

import android.os.SystemClock;

import com.alibaba.doraemon.request.RetryPolicy;
import com.alibaba.doraemon.request.UrlRewriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasicNetwork implements Network {
	/**
	 * Used for both the connect and read timeouts when the request has no RetryPolicy.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 15000;

	@Override
	public NetworkResponse performRequest(HttpRequest<?> request) throws RequestError {
		// Resolves the final URL once, then loops over attempts. Each NetworkError, and each
		// ServerError with status 500 or above, goes to retryOrThrow, which either lets the loop
		// run again or throws. Any other RequestError propagates at once, and with no policy the
		// first failure is thrown.
		String url = request.getUrl();
		UrlRewriter rewriter = RequestQueue.getInstance(null).getUrlRewriter();
		if (rewriter != null) {
			url = rewriter.rewriteUrl(url);
			// A null from the rewriter blocks the request before any connection is opened.
			if (url == null) {
				throw new RequestError("url blocked by rewriter: " + request.getUrl());
			}
		}
		RetryPolicy policy = request.getRetryPolicy();
		// start is taken once, before the first attempt, so the durations sent to the statistics
		// include the time spent on earlier failed attempts.
		long start = SystemClock.elapsedRealtime();
		while (true) {
			try {
				// The timeout is read from the policy on every attempt, so a policy that raises
				// its timeout on retry gives later attempts more time.
				return attempt(request, url, policy == null ? DEFAULT_TIMEOUT_MS : policy.getCurrentTimeout(), start);
			} catch (NetworkError e) {
				retryOrThrow(request, policy, e);
			} catch (ServerError e) {
				// Statuses below 500, e.g. 404, are not retried.
				if (e.networkResponse.statusCode < 500) {
					throw e;
				}
				retryOrThrow(request, policy, e);
			}
		}
	}

	/**
	 * policy.retry decides whether another attempt is allowed. If it throws, the original error
	 * reaches the caller, not the policy's exception; otherwise only a marker with the retry count
	 * is added and control returns to the loop.
	 */
	private void retryOrThrow(HttpRequest<?> request, RetryPolicy policy, RequestError error) throws RequestError {
		if (policy == null) {
			throw error;
		}
		try {
			policy.retry(error);
		} catch (Exception e) {
			throw error;
		}
		request.addMarker("retry " + policy.getCurrentRetryCount());
	}

	/**
	 * Uses one connection per attempt and disconnects it in finally. A response of any status
	 * reports traffic first, then success or failure; an IOException from connecting, writing or
	 * reading reports failure with status 0 and becomes a NetworkError.
	 */
	private NetworkResponse attempt(HttpRequest<?> request, String url, int timeoutMs, long start) throws RequestError {
		HttpURLConnection connection = null;
		long uploaded = 0;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			connection.setUseCaches(false);
			// A non-null body switches the request to POST; otherwise the connection keeps
			// HttpURLConnection's default GET.
			byte[] body = postBody(request);
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
				// uploaded counts only body bytes, not headers, in the traffic report.
				uploaded = body.length;
			}
			int status = connection.getResponseCode();
			Map<String, String> headers = new HashMap<String, String>();
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				// The status line appears in HttpURLConnection's header map under a null key and
				// is skipped. Names are lower-cased and only the first value of a repeated header
				// is kept, so of two Set-Cookie lines only the first survives.
				if (header.getKey() != null && !header.getValue().isEmpty()) {
					headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
				}
			}
			boolean ok = status >= 200 && status < 300;
			// Non-2xx bodies come from the error stream, which can be null when there is no body;
			// that case yields an empty array instead of failing.
			InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
			byte[] data = in == null ? new byte[0] : readBody(request, in, connection.getContentLength());
			BaseRequest.notifyTraffic(uploaded, data.length, url);
			NetworkResponse response = new NetworkResponse(status, ok, data, ok ? 0 : 2, headers);
			if (ok) {
				BaseRequest.notifySuccess(data.length, SystemClock.elapsedRealtime() - start, url);
				return response;
			}
			BaseRequest.notifyFailure(status, SystemClock.elapsedRealtime() - start, url);
			// Only 401 and 403 become AuthFailureError; every other non-2xx status, e.g. 404 or
			// 503, becomes a ServerError, and the caller retries only the 5xx ones.
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
				throw new AuthFailureError(response);
			}
			throw new ServerError(response);
		} catch (IOException e) {
			BaseRequest.notifyFailure(0, SystemClock.elapsedRealtime() - start, url);
			throw new NetworkError(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Wraps the stream so each read reports progress to the request as a running total against
	 * contentLength, which HttpURLConnection gives as -1 when the server sends no length.
	 */
	private byte[] readBody(final HttpRequest<?> request, InputStream in, final int contentLength) throws IOException {
		CancelableInputStream stream = new CancelableInputStream(in, request);
		// A one-element array lets the anonymous listener update the running total, because
		// captured locals must be final.
		final long[] read = new long[1];
		stream.setReadListener(new CancelableInputStream.ReadListener() {
			@Override
			public void onRead(int byteCount) {
				// Counts of zero or below, such as end of stream, leave the total and progress
				// unchanged.
				if (byteCount > 0) {
					read[0] += byteCount;
					request.deliverProgress(contentLength, read[0]);
				}
			}
		});
		// Presized from Content-Length when it is known; otherwise starts at 1024 bytes and grows.
		ByteArrayOutputStream out = new ByteArrayOutputStream(contentLength > 0 ? contentLength : 1024);
		byte[] buffer = new byte[4096];
		int count;
		try {
			// The loop stops on any count of 0 or below, so end of stream (-1) and the cancel
			// value both end it, and the stream is closed in either case.
			while ((count = stream.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			stream.close();
		}
		// A final count of -255 is reported as a canceled request: the partial body is discarded,
		// and attempt turns the IOException into a NetworkError, which the retry loop may try
		// again.
		if (count == -255) {
			throw new IOException("request canceled");
		}
		return out.toByteArray();
	}

	/**
	 * An explicit body wins over params, and with neither the result is null, so the request stays
	 * GET. Params become a UTF-8 form string in the map's iteration order; for example, {a=1, b=x
	 * y} gives a=1&b=x+y.
	 */
	private byte[] postBody(HttpRequest<?> request) throws UnsupportedEncodingException {
		if (request.getBody() != null) {
			return request.getBody();
		}
		if (request.getParams().isEmpty()) {
			return null;
		}
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> param : request.getParams().entrySet()) {
			// The separator goes before every pair except the first.
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		return form.toString().getBytes("UTF-8");
	}
}
