/*
 * Routes incoming requests whose URL matches "/s/.*" to handlers keyed by topic, and answers each
 * request through its callback. The singleton subscribes itself when the class is first used, and
 * handlers add themselves through registryHandler. apply finds the handler on the calling thread.
 * It then decodes the payload and calls the handler on a small pool, where the handler's
 * AckCallback turns success or failure into the response.
 */
package com.selrovel.idl.client.push;

import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DispatchMessage implements Receive<Request, Response> {

	public static final DispatchMessage DISPATCH = new DispatchMessage();

	/**
	 * Keyed by handler topic; registering a second handler with the same topic replaces the first.
	 */
	private Map<String, ReceiverMessageHandler<Object>> handlers = new ConcurrentHashMap<String, ReceiverMessageHandler<Object>>();

	private ExecutorService executor = null;

	@SuppressWarnings("unchecked")
	private DispatchMessage() {
		LWP.subscribe("/s/.*", this);
		// Five threads and a queue of 50. When both are full, CallerRunsPolicy runs the task on
		// the thread that called apply. With core timeout allowed, idle threads end after 10
		// seconds.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(5, 5, 10, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(50),
				new ThreadPoolExecutor.CallerRunsPolicy());
		pool.allowCoreThreadTimeOut(true);
		executor = pool;
	}

	@Override
	public void apply(final Request request,
			final Callback<Response> responseCallback) {
		String key = getKey(request.url());
		if (key == null) {
			responseCallback.apply(response(request, Constants.Status.BAD_REQUEST));
			return;
		}
		final ReceiverMessageHandler<Object> handler = handlers.get(key);
		if (handler == null) {
			responseCallback.apply(response(request, Constants.Status.BAD_REQUEST));
			return;
		}
		
		// The response goes out when success or failed is called, either by the handler or by the
		// task below on a missing payload or a thrown error.
		final ReceiverMessageHandler.AckCallback ackCallback = new ReceiverMessageHandler.AckCallback() {
			@Override
			public void success() {
				responseCallback.apply(Response.response(request, Constants.Status.OK).build());
			}
			@Override
			public void failed(String msg) {
				responseCallback.apply(response(request, Constants.Status.INTERNAL_SERVER_ERROR, msg));
			}
			@Override
			public String getMid() {
				return request.getId();
			}
		};
		
		executor.execute(new Runnable() {
			@Override
			public void run() {
				byte[] body = request.payload();
				if (body == null) {
					ackCallback.failed("payload is empty");
					return ;
				}
				try {
					// The "dt" header picks the Cast that turns the bytes into the handler's
					// declared type.
					handler.onReceived(CastFactory.getCast(request.header("dt"))
							.cast(body, handler.getReturnType()), ackCallback);
				} catch (Throwable e) {
					ackCallback.failed(e.getMessage());
				}
			}
		});
	}
	
	private Response response(Request request, Constants.Status status) {
		return response(request, status, null);
	}
	
	private Response response(Request request, Constants.Status status, String msg) {
        Response.Builder builder = Response.response(request, status);
        if (msg != null) {
        	builder.payload(msg.getBytes());
        }
        return builder.build();
	}

	public void registryHandler(ReceiverMessageHandler<Object> handler) {
		handlers.put(handler.getTopic(), handler);
	}
	
	private String getKey(String url) {
		// For example "/s/chat" gives "chat"; a URL without the prefix is used whole as the key.
		if (url.startsWith("/s/")) return url.substring(3);
		return url;
	}
	
}
