/*
 * Connects a network request handler to a caller's Callback. Each result of type T goes through
 * the subclass's convertDo before it reaches the listener, and errors arrive as code and reason
 * strings. The constructor adds a login filter and, when the timeout is positive, a second filter
 * that schedules a 408 REQUEST_TIMEOUT_ERR on the main-thread Handler. Both onSuccess and
 * onException cancel that pending timeout before they notify the listener.
 */
package com.alibaba.wukong.base;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.AuthRequestFilters;
import com.selrovel.idl.client.BaseRequestHandler;
import com.selrovel.idl.client.RequestContext;
import com.selrovel.idl.client.RequestFilter;
import com.selrovel.idl.service.ResultError;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;

/**
 * 持有一个 Callback, 把从消息体中解析出的结果转换后返回给该 Callback
 *
 * @param <T> 代表从消息从中解析出来的业务 DO 对象(包含多个 T 的 ListDO, 也可看作是单个 T)
 * @param <V> Callback 对应的返回值
 * 
 */
public abstract class RPCRequestHandler<T, V> extends BaseRequestHandler<T> {
    protected String mid;
    protected Callback<V> mListener;
    private Runnable mRunnable;

    /**
     * Shared by all instances; because it is bound to the main looper, a timeout callback always
     * runs on the main thread.
     */
    protected static Handler mMainHandler = new Handler(Looper.getMainLooper());

    public RPCRequestHandler(Callback<V> listener) {
        this(listener, 0);
    }

    public RPCRequestHandler(Callback<V> listener, final long localTimeout) {
        this.mListener = listener;

        // Added unconditionally, so each request from this handler passes the login filter whether
        // or not a timeout is set.
        addBeforeFiler(AuthRequestFilters.loginFilter());

        if (localTimeout > 0) {
            // report a local timeout if no response arrives in time
            addBeforeFiler(new RequestFilter() {
                @Override
                public void filter(RequestContext context) {
                    // The runnable is created when the filter runs, not in the constructor, so the
                    // timeout counts from that moment. With localTimeout 5000, the listener gets
                    // 408 about five seconds after the filter runs unless a response cancels it
                    // first.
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

    public void onException(String code, String reason) {
        mMainHandler.removeCallbacks(mRunnable);

        if (mListener != null) {
            mListener.onException(code, reason);
        }

        Request.Builder builder = getRequestBuilder();
        if (builder != null) {
            builder.url();
        }
    }

    @Override
    public void onSuccess(T result) {
        mMainHandler.removeCallbacks(mRunnable);

        if (mListener != null) {
            mListener.onSuccess(convertDo(result));
        }
    }

    /**
     * 把网络 DO 转换为对外的 DO 数据.
     *
     * @param result 从网络层获取出来的 DO
     * @return 最后返回给调用者 Callback 的 DO
     */
    public abstract V convertDo(T result);

    /**
     * A null ResultError becomes onException(null, null), so listeners must accept a null code and
     * reason; the Throwable is not passed on.
     */
    @Override
    public void caught(ResultError err, Throwable throwable) {
        if (err != null) {
            onException(err.code, err.reason);
        } else {
            onException(null, null);
        }
    }

    /**
     * Generates the id lazily on the first call and stores it in the request under "mid" with put.
     * Later calls return the same id while mid stays non-empty.
     */
    public String getMid() {
        if (TextUtils.isEmpty(mid)) {
            mid = MessageID.genMid();
            put("mid", mid);
        }

        return mid;
    }
}
