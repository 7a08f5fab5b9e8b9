/*
 * Hands a request's result or error to its listeners, and runs delivery tasks, on the calling
 * thread: the scheduler has already put each step on its own thread. A canceled request gets
 * nothing.
 */
package com.alibaba.wukong.im;

public class ResponseDelivery {

	public void postResponse(HttpRequest<?> request, HttpResult<?> result) {
		if (request.isCanceled()) {
			request.finish("canceled-at-delivery");
			return;
		}
		if (result.isSuccess()) {
			request.deliverResponse(result);
		} else {
			request.deliverError(result.error);
		}
	}

	public void postError(HttpRequest<?> request, RequestError error) {
		if (request.isCanceled()) {
			request.finish("canceled-at-delivery");
			return;
		}
		request.deliverError(error);
	}

	public void postTask(HttpRequest<?> request, Runnable task) {
		task.run();
	}
}
