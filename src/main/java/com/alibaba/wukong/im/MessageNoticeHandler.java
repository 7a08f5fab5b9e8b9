/*
 * Receives message notice pushes and logs the message and conversation ids with the push's ack id.
 * It then hands the model and ack to MessageNoticeHelper.handleMessageNotice for processing.
 */
package com.alibaba.wukong.im;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.MessageNoticeModel;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class MessageNoticeHandler extends ReceiverMessageHandler {

    public MessageNoticeHandler() {
        super("msgInfo", MessageNoticeModel.class);
    }

    public void onMessageNotice(MessageNoticeModel model, AckCallback ack) {
        Log.v("MessageInfoHandler", "receive MessageNoticeModel");
        // A null model returns with no ack.
        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] MsgInfoPush start");
            trace.infoLinked("[Push] Recv msgInfo " + model.messageId + " cid=" + model.conversationId, ack != null ? ack.getMid() : "");
            MessageNoticeHelper.handleMessageNotice(ack, model);
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    @Override
    public void onReceived(Object model, AckCallback ack) {
        // The cast is unchecked; any other model type throws ClassCastException.
        onMessageNotice((MessageNoticeModel) model, ack);
    }
}
