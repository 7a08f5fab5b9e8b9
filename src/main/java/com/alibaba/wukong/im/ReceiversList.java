/*
 * Receiver list of one queued broadcast; every get makes the trace id stored in that broadcast's
 * intent the current one, so receivers called during delivery run under it.
 */
package com.alibaba.wukong.im;

import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;

public class ReceiversList extends ArrayList<Object> {
    private Intent intent;

    public ReceiversList(Intent intent) {
        this.intent = intent;
    }

    @Override
    public Object get(int index) {
        String traceId = intent.getStringExtra("com.alibaba.doraemon.TRACEID");
        if (TextUtils.isEmpty(traceId) == false) {
            TraceIdManager.setCurrentTraceId(traceId);
        }
        return super.get(index);
    }
}
