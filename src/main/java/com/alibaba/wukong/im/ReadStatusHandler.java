/*
 * Receives pushed read-status lists registered under the "readstatus" key and forwards them to
 * ReadStatusHelper inside a trace. Unread counts are reset for the conversations involved, because
 * the helper is called with resetUnreadCount set to true.
 */
package com.alibaba.wukong.im;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.MessageReadStatusListModel;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class ReadStatusHandler extends ReceiverMessageHandler {
    @Override
    public void onReceived(Object payload, AckCallback ackCallback) {
        // The cast depends on the model class given to the super constructor.
        handleReadStatus((MessageReadStatusListModel) payload, ackCallback);
    }

    public ReadStatusHandler() {
        super("readstatus", MessageReadStatusListModel.class);
    }
    public void handleReadStatus(MessageReadStatusListModel model, AckCallback ack) {
        Log.v("MsgReceStatusHandler","receive MessageReadStatusListModel");
        // A null model returns without acknowledging the push; a null list inside a non-null model
        // is passed on to the helper.
        if (model == null) {
            return;
        }
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] MsgReceSts start");
            trace.infoLinked("[Push] MsgReceSts",
                    ack != null ? ack.getMid() : "");

            // Passing true makes the helper clear unread counts for every conversation it marks
            // messages read in.
            ReadStatusHelper.handleReadStatusList(ack,model.readStatusList,true);
        } finally {
            TraceLog.closeTrace(trace);
        }
    }
}
