/*
 * Runs an RPC job off the main thread. start hands work to the executor, where onBeforeRpc builds
 * the input and onExecuteRpc performs the call with an inner callback. Results are wrapped in
 * RpcResult. With needAfterRpc they return to the executor and pass through processResult first;
 * otherwise they are dispatched straight away. Dispatch posts success or error to the main thread,
 * and once a 408 error has been dispatched later results are dropped.
 */
package com.alibaba.wukong.im;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.wukong.Callback;

import java.util.concurrent.Executor;

public abstract class RpcTask<V, T> {
    private Callback<? super T> mListener;
    private Executor mExecutor;
    private boolean mNeedAfterRpc;
    /**
     * One main-looper Handler is shared by all tasks.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Latches true after a 408 error has been dispatched; it stops later results but not progress
     * updates.
     */
    private boolean mTimeout = false;

    public RpcTask(Callback<? super T> listener, boolean needAfterRpc, Executor executor) {
        mNeedAfterRpc = needAfterRpc;
        mListener = listener;
        mExecutor = executor;
    }

    public void start() {
        TraceWrapper trace = null;
        try {
            // The trace wraps the runnable so the work on the executor is attributed to it, and it
            // is closed in finally even if execute throws.
            trace = TraceLog.beginTrace("[TAG] IMTask");
            mExecutor.execute(trace.wrapRunnable(new Runnable() {
                @Override
                public void run() {
                    Callback<T> listener = new Callback<T>() {

                        @Override
                        public void onSuccess(final T data) {
                            // The result hops back onto the executor so processResult runs there
                            // and not on the thread that called back.
                            if (mNeedAfterRpc) {
                                TraceWrapper trace = null;
                                try {
                                    trace = TraceLog.beginTrace("[TAG] IMTask suc");
                                    mExecutor.execute(trace.wrapRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            RpcResult result = new RpcResult();
                                            result.mIsSuccess = true;
                                            result.mRpcResult = data;
                                            // The timeout state is copied into the result so
                                            // processResult can see whether a 408 was already
                                            // reported.
                                            result.mTimeout = mTimeout;
                                            result = processResult(result);
                                            dispatchResult(result);
                                        }
                                    }));
                                } finally {
                                    TraceLog.closeTrace(trace);
                                }
                            } else {
                                RpcResult result = new RpcResult();
                                result.mIsSuccess = true;
                                result.mRpcResult = data;
                                result.mTimeout = mTimeout;
                                dispatchResult(result);
                            }
                        }

                        @Override
                        public void onProgress(final T data, final int progress) {
                            // Progress goes straight to the main thread, skipping processResult
                            // and the timeout check.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onProgress(data,progress);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onException(final String code, final String reason) {
                            if (mNeedAfterRpc) {
                                TraceWrapper trace = null;
                                try {
                                    trace = TraceLog.beginTrace("[TAG] IMTask exp");
                                    mExecutor.execute(trace.wrapRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            RpcResult result = new RpcResult();
                                            result.mIsSuccess = false;
                                            result.mErrCode = code;
                                            result.mErrDesc = reason;
                                            result.mTimeout = mTimeout;
                                            result = processResult(result);
                                            dispatchResult(result);
                                            // Set only after dispatch, so the 408 error itself
                                            // still reaches the listener and only later results
                                            // are suppressed.
                                            if("408".equals(code)) {
                                                mTimeout = true;
                                            }
                                        }
                                    }));
                                } finally {
                                    TraceLog.closeTrace(trace);
                                }
                            } else {
                                RpcResult result = new RpcResult();
                                result.mIsSuccess = false;
                                result.mErrCode = code;
                                result.mErrDesc = reason;
                                result.mTimeout = mTimeout;
                                dispatchResult(result);
                                if("408".equals(code)) {
                                    mTimeout = true;
                                }
                            }
                        }
                    };

                    // Runs on the executor thread; its return value is the input passed to
                    // onExecuteRpc.
                    V v = onBeforeRpc();

                    onExecuteRpc(v, listener);
                }
            }));
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    private void dispatchResult(RpcResult result) {
        // Checked when dispatch is called, not when the main thread runs it.
        if(!mTimeout) {
            mainHandler.post(new ResultDispatch(result));
        }
    }

    /**
     * The default supplies null; subclasses override this to prepare the RPC input.
     */
    public V onBeforeRpc() {
        return null;
    }

    public abstract void onExecuteRpc(V v, Callback<T> listener);

    /**
     * The default is the identity; an override may return a different result, such as turning a
     * failure into a success, and that result is what gets dispatched.
     */
    public RpcResult processResult(RpcResult rpcResult) {
        return rpcResult;
    }

    public class RpcResult {
        public boolean mIsSuccess;
        public T mRpcResult;
        public String mErrCode;
        public String mErrDesc;
        public boolean mTimeout;
    }

    /**
     * Runs on the main thread and picks onSuccess or onException from mIsSuccess; a null listener
     * drops the result.
     */
    class ResultDispatch implements Runnable {
        private RpcResult mResult;

        public ResultDispatch(RpcResult result) {
            mResult = result;
        }

        @Override
        public void run() {
            if (mResult.mIsSuccess) {
                if (mListener != null) {
                    mListener.onSuccess(mResult.mRpcResult);
                }
            } else {
                if (mListener != null) {
                    mListener.onException(mResult.mErrCode, mResult.mErrDesc);
                }
            }
        }
    }
}
