/*
 * Stands in for LocalBroadcastManager's queue of pending broadcasts and tags each entry as it is
 * queued. add reads the entry's intent by reflection, stores the current trace id there as an
 * extra and adds a transfer reference for it. It then wraps the entry's receivers in a
 * ReceiversList that restores the id during delivery. Reflection errors are logged, and the entry
 * is still queued.
 */
package com.alibaba.wukong.im;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.utils.ReflectUtils;

import java.util.ArrayList;

public class PendingBroadcastList extends ArrayList<Object> {
    @Override
    public boolean add(Object object) {
        try {
            Intent intent = (Intent) ReflectUtils.getProperty(object, "intent");
            String traceId = TraceIdManager.getCurrentTraceId();
            if (TextUtils.isEmpty(traceId) == false) {
                intent.putExtra("com.alibaba.doraemon.TRACEID", traceId);
                TraceIdReference ref = TraceIdManager.getOrCreate(traceId, "p");
                ref.addTransferRef();
            }
            ArrayList<?> mReceivers = (ArrayList<?>) ReflectUtils.getProperty(object, "receivers");
            // The instanceof check keeps an entry from being wrapped twice.
            if (mReceivers instanceof ReceiversList == false) {
                ReceiversList mPendingBroadcastsList = new ReceiversList(intent);
                mPendingBroadcastsList.addAll(mReceivers);
                ReflectUtils.setProperty(object, "receivers", mPendingBroadcastsList);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            DoraemonLog.d("PendingBroadcastsList", "" + e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            DoraemonLog.d("PendingBroadcastsList", "" + e.getMessage());
        }
        return super.add(object);
    }
}
