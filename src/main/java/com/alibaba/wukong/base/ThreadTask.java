/*
 * Runs an RPC off the main thread and delivers its outcome to a Callback on the main looper.
 * start() submits a job to the executor that calls onBeforeRpc, then onExecuteRpc with that result
 * and an internal Callback. The internal callback wraps each outcome in an RPCResult, sends it
 * through onAfterRpc in another executor task when needAfterRpc is set, and hands it to postEvent.
 * Progress goes straight to the main thread. After a 408 error has been posted, mTimeout stops
 * postEvent from posting any later result, so a reply that arrives after a timeout is dropped.
 */
package com.alibaba.wukong.base;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.wukong.Callback;

import java.util.concurrent.Executor;

public abstract class ThreadTask<V, T> {

    private Executor mExecutor;
    private static Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only after a 408 error result has been handed to postEvent; from then on postEvent drops
     * results, but onProgress still forwards updates.
     */
    private boolean mTimeout = false;

    private boolean mNeedAfterRpc;
    private Callback<? super T> mListener;

    /**
     * Carries one outcome between the internal callback, onAfterRpc and EventPoster. Its mTimeout
     * is a snapshot of whether a 408 had already been seen when the result was built, so
     * onAfterRpc can recognise a late reply.
     */
    public class RPCResult {
        public boolean mIsSuccess;
        public String mErrCode;
        public String mErrDesc;
        public T mRpcResult ;
        public boolean mTimeout;
    }

    public ThreadTask(Callback<? super T> callback, boolean needAfterRpc, Executor executor) {
        mNeedAfterRpc = needAfterRpc;
        mListener = callback;
        mExecutor = executor;
    }

    public void start() {
        mExecutor.execute (new Runnable(){
            @Override
            public void run() {
                Callback<T> listener = new Callback<T>() {
                    @Override
                    public void onSuccess(final T data) {
                        // With needAfterRpc, post-processing runs in a new executor task, so
                        // onAfterRpc never runs on the thread that delivered the RPC callback.
                        if(mNeedAfterRpc) {
                            mExecutor.execute (new Runnable(){
                                @Override
                                public void run() {
                                    RPCResult result = new RPCResult();
                                    result.mIsSuccess = true;
                                    result.mRpcResult = data;
                                    result.mTimeout = mTimeout;
                                    result = onAfterRpc(result);
                                    postEvent(result);
                                }
                            });
                        } else {
                            RPCResult result = new RPCResult();
                            result.mIsSuccess = true;
                            result.mRpcResult = data;
                            result.mTimeout = mTimeout;
                            postEvent(result);
                        }

                    }

                    // Progress skips onAfterRpc and the timeout check and is posted straight to
                    // the main thread.
                    @Override
                    public void onProgress(final T data, final int progress) {
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    mListener.onProgress(data, progress);
                                }
                            }
                        });
                    }

                    @Override
                    public void onException(final String code, final String reason) {
                        if(mNeedAfterRpc) {
                            mExecutor.execute (new Runnable(){
                                @Override
                                public void run() {
                                    RPCResult result = new RPCResult();
                                    result.mIsSuccess = false;
                                    result.mErrCode = code;
                                    result.mErrDesc = reason;
                                    result.mTimeout = mTimeout;
                                    result = onAfterRpc(result);
                                    postEvent(result);

                                    // The flag is raised after the 408 result itself was posted,
                                    // so the caller sees the timeout once and later results for
                                    // this task are ignored.
                                    if ("408".equals(code)) {
                                        mTimeout = true;
                                    }
                                }
                            });
                        } else {
                            RPCResult result = new RPCResult();
                            result.mIsSuccess = false;
                            result.mErrCode = code;
                            result.mErrDesc = reason;
                            result.mTimeout = mTimeout;
                            postEvent(result);

                            if ("408".equals(code)) {
                                mTimeout = true;
                            }
                        }
                    }
                };

                // onBeforeRpc runs on the executor thread, so blocking preparation is allowed
                // there; its return value, null by default, becomes the param of onExecuteRpc.
                V param = onBeforeRpc();
                onExecuteRpc(param, listener);
            }
        });
    }

    private void postEvent(RPCResult result) {
        // For example, after onException("408", ...) has posted, a later onSuccess for the same
        // task finds mTimeout true and posts nothing.
        if(!mTimeout) {
            mMainThreadHandler.post(new EventPoster(result));
        }
    }

    /**
     * Runs on the main thread and picks onSuccess or onException from mIsSuccess. The listener is
     * checked at run time, so with a null callback the result is simply dropped.
     */
    class EventPoster implements Runnable {
        private RPCResult mResult;

        public EventPoster(RPCResult result) {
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

    public V onBeforeRpc() { return null; }
    /**
     * The default returns the result unchanged; an override may replace it or flip mIsSuccess,
     * which changes the listener method that EventPoster calls.
     */
    public RPCResult onAfterRpc(RPCResult rpcResult) {return rpcResult; }
    /**
     * Implementations report through the given callback from any thread, because each callback
     * method hands its work to the executor or to the main thread.
     */
    public abstract void onExecuteRpc(V param, Callback<T> callback);
}
