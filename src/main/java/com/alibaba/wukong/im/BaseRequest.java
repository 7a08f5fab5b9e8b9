/*
 * Drives one request through the states Composing, Waiting, Triggered, Started, RequestFinsh and
 * Completed, while the RequestQueue scheduler hands it a thread for each step. dispatchTrigger,
 * dispatchNetwork and dispatchDelivery each record their thread, then run their step only if the
 * request is not canceled or paused. resume() can then replay a blocked step on its recorded
 * thread. The wrapped InternalRequest does the work, and its success and error callbacks become a
 * Response passed to finish(). Group methods pause or cancel the request by membership, and static
 * listeners receive traffic statistics.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.RequestStatisticsListener;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.request.ResponseReceiver;
import com.alibaba.doraemon.request.RetryPolicy;
import com.alibaba.doraemon.request.UrlRewriter;
import com.alibaba.doraemon.threadpool.Thread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseRequest implements Request {
	/**
	 * Shared by every request; all access synchronizes on the list itself.
	 */
	static List<RequestStatisticsListener> statisticsListeners = new ArrayList<RequestStatisticsListener>();

	enum RequestState {
		Composing, Waiting, Triggered, Started, RequestFinsh, Completed,
	}

	private List<String> groups = new ArrayList<String>();
	/**
	 * bound lets the trigger and network steps run despite paused; delivery stays blocked while
	 * paused.
	 */
	private boolean canceled, paused, bound;
	private Priority priority;
	private final SparseArray<Object> tags = new SparseArray<Object>();
	/**
	 * Threads given by the scheduler. They are kept even when a step is blocked, so resume() can
	 * reuse them and cancel() can stop them.
	 */
	private Thread triggerThread, executeThread, deliverThread, composeThread;
	private RequestState state = RequestState.Composing;
	/**
	 * Groups paused for this request, created on first pause; the request pauses only once this
	 * list covers every group.
	 */
	private List<String> pausedGroupNames;
	protected Response response = null;
	private InternalRequest request = null;
	private ResponseReceiver receiver = null;
	private boolean hugeDownload = false;
	private boolean readCacheOnly = false;

	public BaseRequest() {
		this.paused = false;
		this.canceled = false;
		this.bound = false;
		request = new InternalRequest();
		request.setClient(this);
		// Errors become a failed Response with status 0 when no network response exists, and with
		// no headers or body.
		request.setErrorListener(new HttpResult.ErrorListener() {
			@Override
			public void onErrorResponse(RequestError error) {
				Response res = new Response() {

					@Override
					public boolean isSuccess() {
						return false;
					}

					@Override
					public String getErrorDescription() {
						return error.getLocalizedMessage();
					}

					@Override
					public int getStatusCode() {
						return error.networkResponse == null ? 0 : error.networkResponse.statusCode;
					}

					@Override
					public Map<String, String> getResponseHeaders() {
						return null;
					}

					@Override
					public String getResponseHeader(String headName) {
						return null;
					}

					@Override
					public RequestInputStream getResponseBody() {
						return null;
					}

					@Override
					public long dataLength() {
						return 0;
					}
				};
				finish(res);
			}
		});

		// A success keeps the status, stream, length and headers; the header lookup returns null
		// when headers are absent or the key is missing.
		request.setResponseListener(new HttpResult.ResponseListener<RequestInputStream>() {
			@Override
			public void onResponse(final int statusCode, final RequestInputStream response, final long length,
					final Map<String, String> headers) {
				Response res = new Response() {

					@Override
					public boolean isSuccess() {
						return true;
					}

					@Override
					public String getErrorDescription() {
						return null;
					}

					@Override
					public int getStatusCode() {
						return statusCode;
					}

					@Override
					public Map<String, String> getResponseHeaders() {
						return headers;
					}

					@Override
					public String getResponseHeader(String headName) {
						return headers == null ? null : (headers.containsKey(headName) ? headers.get(headName) : null);
					}

					@Override
					public RequestInputStream getResponseBody() {
						return response;
					}

					@Override
					public long dataLength() {
						return length;
					}
				};
				finish(res);
			}

			// Progress goes straight to the receiver without any state change.
			@Override
			public void onProgress(long totalSize, long downloadSize) {
				if (BaseRequest.this.receiver != null) {
					BaseRequest.this.receiver.onProgressChange(BaseRequest.this, totalSize, downloadSize);
				}
			}
		});
	}

	/**
	 * Acts only while Composing. The request is submitted even with an empty URL, but then an
	 * error is posted and the state stays Composing instead of becoming Waiting.
	 */
	public synchronized void start() {
		// ensure state right
		if (state == RequestState.Composing) {
			RequestQueue.getInstance(null).getScheduler().submit(this);
			if (TextUtils.isEmpty(request.getUrl())) {
				RequestQueue.getInstance(null).getDelivery().postError(request, new RequestError("request url is null !"));
			} else {
				if (this.receiver != null) {
					this.receiver.onRequestStarted(this);
				}
				state = RequestState.Waiting;
			}
		}
	}

	protected synchronized void setComposeThread(Thread thread) {
		this.composeThread = thread;
	}

	protected synchronized void dispatchNetwork(Thread thread) {
		this.executeThread = thread;
		if (canceled || (paused && !bound)) {
			return;
		}

		// Set before the runnable is handed to the thread, so a quick finish is not overwritten.
		state = RequestState.Started;
		this.executeThread.start(new Runnable() {
			@Override
			public void run() {
				RequestQueue volley = RequestQueue.getInstance(null);
				String url = BaseRequest.this.request.getUrl();
				if (!TextUtils.isEmpty(url)) {
					final String lowerCaseUrl = url.toLowerCase();
					if (lowerCaseUrl.startsWith("http://") || lowerCaseUrl.startsWith("https://")) {
						new NetworkDispatcher(BaseRequest.this.request, BaseRequest.this, volley.getNetwork(), volley.getCache(),
								volley.getDelivery()).run();
					} else if (lowerCaseUrl.startsWith("file://") || lowerCaseUrl.startsWith("/")) {
						new LocalFileFetcher(BaseRequest.this.request, volley.getDelivery()).run();
					} else
						volley.getDelivery().postError(BaseRequest.this.request, new RequestError("scheme is not support !"));
				} else
					volley.getDelivery().postError(BaseRequest.this.request, new RequestError("request url is null !"));
			}
		});
	}

	protected synchronized void dispatchTrigger(Thread thread) {
		this.triggerThread = thread;
		if (canceled || (paused && !bound)) {
			return;
		}

		this.triggerThread.start(new Runnable() {
			@Override
			public void run() {
				RequestQueue.getInstance(null).getScheduler().dispatch(BaseRequest.this);
			}
		});
		state = RequestState.Triggered;
	}

	/**
	 * Not synchronized: the response is stored before the synchronized dispatch, even if delivery
	 * is then blocked.
	 */
	protected void deliverResponse(Thread thread, Response response) {
		this.response = response;
		dispatchDelivery(thread);
	}

	protected synchronized void dispatchDelivery(Thread thread) {
		this.deliverThread = thread;
		// Unlike the other steps, being bound does not override a pause here.
		if (paused || canceled) {
			if (canceled && this.response != null) {
				RequestInputStream stream = this.response.getResponseBody();
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return;
		}

		this.deliverThread.start(new Runnable() {
			@Override
			public void run() {
				final RequestQueue queue = RequestQueue.getInstance(null);
				queue.getDelivery().postTask(request, new Runnable() {
					@Override
					public void run() {
						// The receiver is skipped once the request is canceled. The body stream is
						// closed in every case after the receiver returns, so receivers must
						// finish reading inside onRequestFinsh.
						if (BaseRequest.this.receiver != null && !BaseRequest.this.isCanceled()) {
							BaseRequest.this.receiver.onRequestFinsh(BaseRequest.this, BaseRequest.this.response);
						}
						
						if (BaseRequest.this.response != null) {
							RequestInputStream stream = BaseRequest.this.response.getResponseBody();
							if (stream != null) {
								try {
									stream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});

				// onDelivered follows the post call, whether or not the posted task has run yet.
				queue.getScheduler().onDelivered(BaseRequest.this);
			}
		});
		state = RequestState.Completed;
	}

	/**
	 * Binding also resumes the request; unbinding does not pause it.
	 */
	protected void setBound(boolean binded) {
		bound = binded;
		if (bound)
			this.resume();
	}

	/**
	 * Called from the wrapped request's callbacks; it only stores the outcome and tells the
	 * scheduler.
	 */
	private void finish(Response response) {
		state = RequestState.RequestFinsh;
		this.response = response;
		RequestQueue queue = RequestQueue.getInstance(null);
		queue.getScheduler().onResponseReady(this);
	}

	/**
	 * Acts once; later calls do nothing but still return true. Every recorded thread is canceled
	 * with the same force flag. Only a forced cancel also cancels the wrapped request, which
	 * NetworkDispatcher checks through isCanceled.
	 */
	public synchronized boolean cancel(boolean force) {
		if (!canceled) {
			canceled = true;
			if (composeThread != null) {
				this.composeThread.cancel(force);
			}

			if (triggerThread != null) {
				this.triggerThread.cancel(force);
			}
			if (deliverThread != null) {
				this.deliverThread.cancel(force);
			}
			if (executeThread != null) {
				this.executeThread.cancel(force);
			}
			RequestQueue.getInstance(null).getScheduler().onCanceled(this);
			if (force)
				request.cancel();
			if (state == RequestState.RequestFinsh && deliverThread != null) {
				dispatchDelivery(deliverThread);
			}
		}
		return true;
	}

	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public Request setRequestUrl(String url) {
		request.setUrl(url);
		return this;
	}

	@Override
	public Request setRequestParam(String key, String value) {
		request.setParam(key, value);
		return this;
	}

	@Override
	public Request setRequestParams(Map<String, String> params) {
		request.setParams(params);
		return this;
	}

	@Override
	public Request setRequestBody(byte[] body) {
		request.setBody(body);
		return this;
	}

	@Override
	public Request setRequestPolicy(RetryPolicy retryPolicy) {
		request.setRetryPolicy(retryPolicy);
		return this;
	}

	public boolean isCacheable() {
		return request.shouldCache();
	}

	@Override
	public Request setCacheable(boolean flag) {
		request.setShouldCache(flag);
		return this;
	}

	@Override
	public Request setPriority(Priority priority) {
		this.priority = priority;
		return this;
	}

	public Request setTag(int key, Object data) {
		tags.put(key, data);
		return this;
	}

	public Object getTag(int key) {
		return tags.get(key, null);
	}

	/**
	 * Ignored after cancel, once finished (RequestFinsh or Completed), and for a group already
	 * joined. Before start(), the group is only recorded locally.
	 */
	public void addReqest2Group(String groupName) {
		if (canceled || state == RequestState.Completed || state == RequestState.RequestFinsh
				|| groups.contains(groupName)) {
			return;
		}

		groups.add(groupName);
		if (state != RequestState.Composing)
			RequestQueue.getInstance(null).getScheduler().addToGroup(this, groupName);
	}

	protected List<String> getGroups() {
		return groups;
	}

	@Override
	public void removeReqFromGroup(String groupName) {
		if (canceled || state == RequestState.Completed || state == RequestState.RequestFinsh) {
			return;
		}

		// The scheduler is told only when the name was present and the request has left Composing;
		// the paused list is cleaned either way.
		boolean changed = groups.remove(groupName);
		if (changed && this.state != RequestState.Composing) {
			RequestQueue.getInstance(null).getScheduler().removeFromGroup(this, groupName);
		}
		if (pausedGroupNames != null)
			pausedGroupNames.remove(groupName);
	}

	/**
	 * Pauses only when every group has been paused: with groups [a, b], pausing a leaves the
	 * request running, and then pausing b pauses it.
	 */
	protected void pauseInGroup(String groupName) {
		if (!groups.contains(groupName))
			return;
		if (pausedGroupNames == null) {
			pausedGroupNames = new ArrayList<String>();
		}

		if (!pausedGroupNames.contains(groupName)) {
			pausedGroupNames.add(groupName);
			int groupSize = groups.size();
			int pausedsize = pausedGroupNames.size();

			if (groupSize == pausedsize) {
				this.pauseRequset();
			}
		}
	}

	/**
	 * Removing the last group cancels the request, with cancelOnEmpty as the force flag, and
	 * returns true; otherwise it returns false.
	 */
	protected boolean removeFromGroup(String groupName, boolean cancelOnEmpty) {
		if (groups.remove(groupName)) {
			if (groups.size() == 0) {
				this.cancel(cancelOnEmpty);
				return true;
			}
		}

		return false;
	}

	/**
	 * Resuming any one group resumes the request, though pausing needs all of them.
	 */
	protected void resumeInGroup(String groupName) {
		if (!groups.contains(groupName) || pausedGroupNames == null)
			return;
		pausedGroupNames.remove(groupName);
		resumeRequest();
	}

	/**
	 * These act on the most recently added group, so the request must be in at least one group.
	 */
	@Override
	public void cancelGroupRequest(boolean cancelIfNotStart) {
		RequestQueue.getInstance(null).getScheduler().cancelGroup(groups.get(groups.size() - 1), cancelIfNotStart);
	}

	@Override
	public void pauseGroupRequset() {
		RequestQueue.getInstance(null).getScheduler().pauseGroup(groups.get(groups.size() - 1));
	}

	@Override
	public void resumeGroupRequest() {
		RequestQueue.getInstance(null).getScheduler().resumeGroup(groups.get(groups.size() - 1));
	}

	/**
	 * The rewriter is set on the shared queue, so it affects every request.
	 */
	@Override
	public void setUrlRewriter(UrlRewriter rewriter) {
		RequestQueue.getInstance(null).setUrlRewriter(rewriter);
	}

	public synchronized void pauseRequset() {
		paused = true;
	}

	public synchronized void resumeRequest() {
		if (canceled || !paused)
			return;

		paused = false;
		resume();
	}

	/**
	 * Replays the step that matches the current state on its recorded thread. Triggered reruns the
	 * network step, Waiting the trigger step, and RequestFinsh the delivery; other states do
	 * nothing.
	 */
	public void resume() {
		switch (state) {
		case Triggered:
			if (this.executeThread != null) {
				dispatchNetwork(executeThread);
			}
			break;
		case Waiting:
			if (this.triggerThread != null) {
				this.dispatchTrigger(triggerThread);
				break;
			}
			// without a trigger thread, falls through to the delivery step
		case RequestFinsh:
			if (this.deliverThread != null) {
				this.dispatchDelivery(deliverThread);
			}
			break;
		}
	}

	public Request markHugeDownload() {
		this.hugeDownload = true;
		return this;
	}

	public boolean isHugeDownload() {
		return hugeDownload;
	}

	public String getCacheKey() {
		return request.getCacheKey();
	}

	@Override
	public Request setReadCacheOnly(boolean readCacheOnly) {
		// Only takes effect while composing; later calls are ignored.
		if (state == RequestState.Composing) {
			this.readCacheOnly = readCacheOnly;
		}
		
		return this;
	}
	
	@Override
	public boolean isReadCacheOnly() {
		return readCacheOnly;
	}
	
	@Override
	public Request setCacheKey(String cacheKey) {
		this.request.setCacheKey(cacheKey);
		return this;
	}

	@Override
	public Request setResponseReceiver(ResponseReceiver receiver) {
		this.receiver = receiver;
		return this;
	}

	@Override
	public String getRequestUrl() {
		return this.request.getUrl();
	}

	@Override
	public Request setCacheClient(CacheClient cacheClient) {
		request.setCacheClient(cacheClient);
		return this;
	}

	@Override
	public Priority getPriority() {
		return this.priority;
	}

	@Override
	public void registerStatisticsListener(RequestStatisticsListener listener) {
		if (listener != null) {
			synchronized (statisticsListeners) {
				statisticsListeners.add(listener);
			}
		}
	}

	@Override
	public void unregisterStatisticsListener(RequestStatisticsListener listener) {
		synchronized (statisticsListeners) {
			statisticsListeners.remove(listener);
		}
	}

	/**
	 * Listeners are called while the list lock is held, so registering or unregistering from
	 * another thread waits until all of them are notified.
	 */
	public static void notifyTraffic(long uploadBytes, long downloadBytes, String url) {
		synchronized (statisticsListeners) {
			if (statisticsListeners.size() > 0) {
				for (RequestStatisticsListener listener : statisticsListeners) {
					listener.onRequestTraffic(uploadBytes, downloadBytes, url);
				}
			}
		}
	}

	public static void notifySuccess(long downloadBytes, long costTime, String url) {
		synchronized (statisticsListeners) {
			if (statisticsListeners.size() > 0) {
				for (RequestStatisticsListener listener : statisticsListeners) {
					listener.onRequestSuccess(downloadBytes, costTime, url);
				}
			}
		}
	}

	public static void notifyFailure(long httpErrCode, long duration, String url) {
		synchronized (statisticsListeners) {
			if (statisticsListeners.size() > 0) {
				for (RequestStatisticsListener listener : statisticsListeners) {
					listener.onRequestFailed(httpErrCode, duration, url);
				}
			}
		}
	}

}
