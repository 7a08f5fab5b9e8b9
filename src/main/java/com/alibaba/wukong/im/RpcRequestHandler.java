/*
 * Base RPC handler that converts the raw response T into V with convertDo and passes it to a
 * Callback. Every handler adds DefaultRequestFilter. A positive localTimeout adds a filter that,
 * when the request is sent, posts a main-thread runnable to report 408 REQUEST_TIMEOUT_ERR after
 * the delay. onSuccess and onException both remove that runnable first, and errors are also logged
 * with the request url.
 */
package com.alibaba.wukong.im;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.selrovel.idl.client.BaseRequestHandler;
import com.selrovel.idl.client.RequestContext;
import com.selrovel.idl.client.RequestFilter;
import com.selrovel.idl.service.ResultError;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;

public abstract class RpcRequestHandler<T,V> extends BaseRequestHandler<T> {
    protected Callback<V> mListener;
    protected String mid;
    /**
     * One main-looper Handler is shared by all handlers to run local timeout runnables.
     */
    protected static Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Runnable mRunnable;
    public RpcRequestHandler(Callback<V> listener) {
        // A timeout of 0 adds no local timer, and neither does any negative value.
        this(listener, 0);
    }
    public RpcRequestHandler(Callback<V> listener, final long localTimeout) {
        mListener = listener;
        addBeforeFiler(DefaultRequestFilter.getInstance());

        if(localTimeout > 0) {
            // Reports a local timeout if no result arrives within localTimeout
            addBeforeFiler(new RequestFilter() {
                @Override
                public void filter(RequestContext rc) {
                    // The runnable is created only when the filter runs, so each filtered request
                    // arms a fresh timer.
                    mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            onException("408", "REQUEST_TIMEOUT_ERR");
                        }
                    };

                    mMainHandler.postDelayed(mRunnable, localTimeout);
                }
            });
        }
    }

    @Override
    public void caught(ResultError r, Throwable t) {
        if (r != null) {
            // Without a ResultError, the listener gets null for both code and reason.
            onException(r.code, r.reason);
        } else {
            onException(null, null);
        }
    }

    @Override
    public void onSuccess(T data) {
        mMainHandler.removeCallbacks(mRunnable);
        if (mListener != null) {
            V v = convertDo(data);
            mListener.onSuccess(v);
        }
    }

    public void onException(String code,String reason) {
        mMainHandler.removeCallbacks(mRunnable);
        if (mListener != null) {
            mListener.onException(code,reason);
        }

        // The error is logged only when a request builder exists, using its url as the tag.
        Request.Builder builder = getRequestBuilder();
        if (null != builder) {
            String url = builder.url();
            TraceLog.logError("[TAG] " + url, "[Rpc] " + url + " err " + code + " " + reason);
        }
    }

    abstract public V convertDo(T t);

    public String getMid() {
        // The id is generated once, stored in the request parameters under mid, and then reused on
        // later calls.
        if (TextUtils.isEmpty(mid)) {
            mid = MessageID.genMid();
            put("mid", mid);
        }
        return mid;
    }
}
