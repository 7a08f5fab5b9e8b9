/*
 * Receives conversation notification pushes and logs the conversation id with the push's ack id.
 * It then passes the model and ack to ConversationNotificationHandler, which does the work and
 * sends the ack.
 */
package com.alibaba.wukong.im;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.ConversationNotificationModel;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class ConversationNotifyHandler extends ReceiverMessageHandler {

    public ConversationNotifyHandler() {
        super("convex", ConversationNotificationModel.class);
    }

    public void onConversationNotify(ConversationNotificationModel model, AckCallback ack) {
        Log.v("ConvNotifyHandler", "receive ConversationNotificationModel");
        // A null model returns with no ack.
        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] ConvNotify start");
            trace.infoLinked("[Push] ConvNotify  cid=" + model.conversationId, ack != null ? ack.getMid() : "");
            ConversationNotificationHandler.handleConversationNotify(ack, model);
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    @Override
    public void onReceived(Object model, AckCallback ack) {
        // The cast is unchecked; any other model type throws ClassCastException.
        onConversationNotify((ConversationNotificationModel) model, ack);
    }
}
