/*
 * Implements FollowService as a single shared instance. follow, unfollow and fetchAllFollows call
 * the server through FollowRpc inside an RpcTask on the IM executor; on success they merge the
 * result into FollowCache, and follow and unfollow also announce it through FollowNotifier. The
 * paged lists and getStatus read only the local cache, also inside an RpcTask. Each call checks
 * login before starting its task. FollowSyncEventListener refetches all follows on onTooLong2 and
 * tells listeners about them.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.sync.SyncEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * FollowServiceImpl
 */
public class FollowServiceImpl implements FollowService {

    private FollowServiceImpl() {}

    public static FollowServiceImpl getInstance() {
        return FollowServiceHolder.INSTANCE;
    }

    /**
     * Registered elsewhere as a sync listener. Only onTooLong2 does any work.
     */
    public static class FollowSyncEventListener implements SyncEventListener {

        @Override
        public void onTooLong() {

            // if necessary, do some thing
        }

        @Override
        public void onTooLong2() {

            // Goes through IMEngine rather than this class's own instance. fetchAllFollows already
            // merges the list into the cache, so this callback only notifies listeners.
            FollowService followService = IMEngine.getIMService(FollowService.class);

            followService.fetchAllFollows(new Callback<List<Follow>>() {

                @Override
                public void onProgress(List<Follow> data, int progress) {
                    onFetchProgress(data, progress);
                }

                @Override
                public void onSuccess(List<Follow> data) {
                    onFetchedFollows(data);
                }

                public void onFetchProgress(List<Follow> data, int progress) {
                    // do nothing
                }

                public void onFetchedFollows(List<Follow> data) {
                    TraceLog.logInfo("[PUSH] SyncEvent", "fetch suc follows in too long2");
                    // A null or empty result ends here without notifying anyone.
                    if (data == null || data.size() <= 0) {
                        return;
                    }

                    ArrayList<Follow> callbackInts = new ArrayList<Follow>(data);
                    FollowNotifier.onChanged(callbackInts);

                }

                @Override
                public void onException(String code, String reason) {
                    TraceLog.logInfo("[PUSH] SyncEvent", "fetch fail follows in too long2");
                }
            });
        }
    }

    /**
     * Holder idiom: INSTANCE is created the first time getInstance touches this class, and class
     * initialisation runs only once.
     */
    static class FollowServiceHolder {
        public static FollowServiceImpl INSTANCE = new FollowServiceImpl();

        private FollowServiceHolder() {}
    }

    @Override
    public void addFollowListener(FollowListener listener) {
        if (listener != null) {
            FollowNotifier.addListener(listener);
        }
    }

    @Override
    public void removeFollowListener(FollowListener listener) {
        if (listener != null) {
            FollowNotifier.removeListener(listener);
        }
    }

    @Override
    public void listFollowings(int offset, long tag, int count, Callback<List<Follow>> callback) {
        listFollowsByStatus(offset, Follow.FollowStatus.FOLLOWING, count, callback);
    }

    @Override
    public void listFollows(int offset, long tag, int count, Callback<List<Follow>> callback) {
        // listFollows maps to FOLLOWER, so it returns followers; mutual follows are added by
        // FollowDatabase.queryByStatus.
        listFollowsByStatus(offset, Follow.FollowStatus.FOLLOWER, count, callback);
    }

    @Override
    public void fetchAllFollows(Callback<List<Follow>> callback) {
        if (!RequestUtils.checkLogin(callback)) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] fetch all follow ");

            // The caller's callback is wrapped in RequestUtils.ListCallback, because the task
            // produces a List<FollowImpl> while the caller asked for a List<Follow>.
            RpcTask<Void, List<FollowImpl>> task = new RpcTask<Void, List<FollowImpl>>(new RequestUtils.ListCallback<>(callback), true,
                    getIMContext().getExecutor()) {

                @Override
                public void onExecuteRpc(Void param, Callback<List<FollowImpl>> callback) {
                    // Asks the server with a count of 1000.
                    IMModule.getInstance().getFollowRpc().listAllFollows(1000, callback);
                }

                @Override
                public RpcResult processResult(RpcResult rpcResult) {
                    // Only a successful, non-null result is merged. rpcResult is returned
                    // unchanged either way, and the bulkMerge return value is not checked.
                    if (rpcResult != null && rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        IMModule.getInstance().getFollowCache().bulkMerge(rpcResult.mRpcResult);
                    }
                    return rpcResult;
                }
            };

            task.start();

        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    private void listFollowsByStatus(final int offset, final Follow.FollowStatus status, final int count, final Callback<List<Follow>> callback) {
        // count is rejected here with code 101002 before login is checked. The cache's count < 1
        // check and the database's fallback to 50 are never reached from this path.
        if (count <= 0) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid count");
            return;
        }

        if (!RequestUtils.checkLogin(callback)) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] follow list");

            RpcTask<Void, List<FollowImpl>> task = new RpcTask<Void, List<FollowImpl>>(new RequestUtils.ListCallback<>(callback), true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<List<FollowImpl>> listener) {
                    //从缓存中取
                    List<FollowImpl> follows = IMModule.getInstance().getFollowCache().getFollows(offset, count, status);
                    CallbackUtils.onSuccess(callback, follows == null ? null : new ArrayList<>(follows));
                }
            };

            task.start();

        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    @Override
    public void follow(final long tag, final long openId, Callback<Follow> callback) {
        TraceWrapper trace = null;
        if (!RequestUtils.checkLogin(callback)) {
            return;
        }
        try {
            trace = TraceLog.beginTrace("[TAG] follow start");
            trace.info("[API] follow openId" + openId);
            if (!RequestUtils.checkLogin(callback)) {
                return;
            }
            RpcTask<Void, FollowImpl> task = new RpcTask<Void, FollowImpl>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<FollowImpl> callback) {
                    IMModule.getInstance().getFollowRpc().follow(tag, openId, callback);
                }

                @Override
                public RpcResult processResult(RpcResult rpcResult) {
                    // Here the merge runs before the notification, the reverse of
                    // FollowPushHandler. Listeners are told after bulkMerge returns, whatever it
                    // returned.
                    if (rpcResult != null && rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        // merge all
                        List<FollowImpl> merges = new ArrayList<>();
                        merges.add(rpcResult.mRpcResult);

                        // merge update 1
                        IMModule.getInstance().getFollowCache().bulkMerge(merges);

                        // push and callback 2
                        ArrayList<Follow> callbackInts = new ArrayList<Follow>(merges);
                        FollowNotifier.onChanged(callbackInts);

                    }
                    return rpcResult;

                }
            };
            task.start();
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    @Override
    public void unfollow(final long tag, final long openId, Callback<Follow> callback) {
        TraceWrapper trace = null;
        if (!RequestUtils.checkLogin(callback)) {
            return;
        }
        try {
            trace = TraceLog.beginTrace("[TAG] unfollow start");
            trace.info("[API] unfollow openId" + openId);
            if (!RequestUtils.checkLogin(callback)) {
                return;
            }
            RpcTask<Void, FollowImpl> task = new RpcTask<Void, FollowImpl>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<FollowImpl> callback) {
                    IMModule.getInstance().getFollowRpc().unfollow(tag, openId, callback);
                }

                @Override
                public RpcResult processResult(RpcResult rpcResult) {
                    // Unfollow stores the relation the server sends back, overwriting the row for
                    // that openId by replacement. It does not delete the row, so the cache keeps
                    // that openId with whatever status the server reports.
                    if (rpcResult != null && rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        // merge all
                        List<FollowImpl> merges = new ArrayList<>();
                        merges.add(rpcResult.mRpcResult);

                        // merge update 1
                        IMModule.getInstance().getFollowCache().bulkMerge(merges);

                        // push and callback 2
                        ArrayList<Follow> callbackInts = new ArrayList<Follow>(merges);
                        FollowNotifier.onChanged(callbackInts);

                    }
                    return rpcResult;

                }
            };
            task.start();
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    @Override
    public void getStatus(final long tag, final long openId, final Callback<Follow> callback) {
        TraceWrapper trace = null;
        if (!RequestUtils.checkLogin(callback)) {
            return;
        }
        try {
            trace = TraceLog.beginTrace("[TAG] getStatus start");
            trace.info("[API]get user follow mode" + openId);
            if (!RequestUtils.checkLogin(callback)) {
                return;
            }
            RpcTask<Void, FollowImpl> task = new RpcTask<Void, FollowImpl>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<FollowImpl> listener) {
                    // Reads only the local table; an openId that was never stored gives onSuccess
                    // with null.
                    FollowImpl follow = IMModule.getInstance().getFollowCache().getFollow(openId);
                    if (callback != null) {
                        callback.onSuccess(follow);
                    }
                }
            };
            task.start();
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    private ImContext getIMContext() {
        return ImContext.getInstance();
    }

}
