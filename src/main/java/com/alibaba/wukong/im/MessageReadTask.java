/*
 * Batches read receipts for messages and sends them to the server per conversation. addPendingRead
 * collects message ids under their conversation id, skipping ids already read or already queued,
 * and reschedules flushTask on a main-thread Handler so that bursts of reads collapse into one
 * flush. flushTask hands flushReads to the ImContext executor. flushReads drains each
 * conversation's list, records its ids in readMids and calls MessageRpc.updateToRead; on success
 * it marks them read in the message cache. A sync listener registered in the constructor does the
 * same cache update for updateToRead results delivered through SyncEngine, then drops those ids
 * from readMids.
 */
package com.alibaba.wukong.im;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.client.IDLMessageStatusService;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.sync.SyncEngine;
import com.alibaba.wukong.sync.SyncListener;
import com.alibaba.wukong.sync.SyncResult;
import com.selrovel.pack.common.TypeHolder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class MessageReadTask {
    /**
     * Bound to the main looper so scheduling works from any calling thread; only the cheap
     * flushTask runs there, and the network work is moved to the executor.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    // mid缓存该队列
    private ConcurrentHashMap<String, List<Long>> pendingMidsByCid = new ConcurrentHashMap<>();
    // 记录已读的mid的队列, 此处用set的原因是后续方便用contains()方法过滤, List性能不够
    private ConcurrentSkipListSet<Long> readMids = new ConcurrentSkipListSet<>();

    /**
     * Protected so the instance comes from SingletonHolder; construction registers a listener with
     * SyncEngine, so each instance created adds one more listener.
     */
    protected MessageReadTask() {
        Type type = new TypeHolder<List<Long>>() {
        }.getType();

        SyncEngine.addSyncListener(IDLMessageStatusService.class, "updateToRead",
                                   new SyncListener<Void>(new Type[]{type}) {
                                       public void onResult(
                                               final SyncResult<Void> result) {
                                           // Failed results are ignored; neither the cache nor
                                           // readMids changes.
                                           if (!result.mSuccess) {
                                               return;
                                           }

                                           ImContext
                                                   .getInstance()
                                                   .getExecutor()
                                                   .execute(
                                                           new Runnable() {
                                                               public void run() {
                                                                   try {
                                                                       // The conversation id is read from the result extras
                                                                       // under "cid", the key flushReads puts into its
                                                                       // request headers; it is null when no extras came
                                                                       // back.
                                                                       String conversationId = result
                                                                               .mExtras == null ? null
                                                                               : result.mExtras
                                                                                       .get("cid");
                                                                       List<Long> pullMids = (List<Long>) result.args[0];

                                                                       if (IMModule
                                                                               .getInstance()
                                                                               .getMessageCache().markAsRead(conversationId, pullMids)) {
                                                                           // Ids leave readMids only when the cache reports a
                                                                           // change, after which addPendingRead no longer
                                                                           // filters them out.
                                                                           readMids.removeAll(pullMids);
                                                                       }
                                                                   } catch (Exception e) {
                                                                       e.printStackTrace();
                                                                   }
                                                               }
                                                           });
                                       }
                                   });
    }

    /**
     * 解决MessageReadTask该类为什么使用Synchronized 的问题
     * 1：当调用addPendingRead(String cid, Long mid)方法时，需要将mid放入pendingMidsByCid的cid集合里
     * 2：readMids需要判断参数mid是否存在，不存在放入pendingMidsByCid缓存起来
     *
     */
    static class SingletonHolder {
        /**
         * Created on the first getInstance call, when the JVM initialises the holder class.
         */
        public static MessageReadTask INSTANCE = new MessageReadTask();

        private SingletonHolder() {
        }
    }

    public static MessageReadTask getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            // Skips the executor hop when nothing is pending, for example when an earlier flush
            // already drained the map.
            if (pendingMidsByCid.size() > 0) {
                ImContext.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        flushReads();
                    }
                });
            }
        }
    };

    public synchronized void addPendingRead(String cid, Long mid) {
        if (mid == null) {
            return;
        }

        // Ids already sent in a flush are ignored until the sync listener removes them from
        // readMids.
        if (readMids.contains(mid)) {
            return;
        }

        // A conversation's list is created for its first pending id; flushReads removes the whole
        // list, so the next id after a flush starts a new one.
        List<Long> messageIds = pendingMidsByCid.get(cid);
        if (messageIds == null) {
            messageIds = new ArrayList<Long>();
            pendingMidsByCid.put(cid, messageIds);
        }

        if (messageIds.contains(mid)) {
            return;
        }

        messageIds.add(mid);

        // 超过100刷一次
        if (messageIds.size() > 100) {
            // The 101st queued id in one conversation flushes at once; otherwise each new id
            // pushes the flush to 500 ms after the latest call, so reads that arrive steadily wait
            // until they pause.
            scheduleFlush(0);
        } else {
            scheduleFlush(500);
        }
    }

    private void scheduleFlush(long delayTime) {
        // Removing first makes this a debounce: only the most recent delay counts, and a zero
        // delay replaces any pending 500 ms one.
        mHandler.removeCallbacks(flushTask);
        mHandler.postDelayed(flushTask, delayTime);
    }

    private synchronized void flushReads() {


        for (Map.Entry<String, List<Long>> kv : pendingMidsByCid.entrySet()) {
            final String cid = kv.getKey();
            // Each list is taken out of the map before sending, so ids added afterwards go into a
            // fresh list for the next flush.
            final List<Long> mids = pendingMidsByCid.remove(cid);

            // Marked as read before the request returns, so addPendingRead ignores these ids while
            // the request is in flight.
            readMids.addAll(mids);

            Map<String, String> extras = new HashMap<>();
            extras.put("cid", cid);
            // The cid travels in the header map; an empty list is rejected by the RPC without
            // calling the server.
            IMModule.getInstance().getMessageRpc().updateToRead(extras, mids, new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    // update local read state
                    IMModule.getInstance().getMessageCache().markAsRead(cid, mids);
                }

                @Override
                public void onException(String code, String reason) {
                    // A failure is logged, and the ids leave readMids so they can be queued again.
                    Log.v("MessageReadTask", "read message failed " + code + " " + reason);
                    readMids.removeAll(mids);
                }

                @Override
                public void onProgress(Void data, int progress) {

                }
            });
        }
    }
}
