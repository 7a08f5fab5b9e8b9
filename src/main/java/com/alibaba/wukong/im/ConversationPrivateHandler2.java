/*
 * Receives conversation private-setting pushes and logs the conversation id with the push's ack
 * id. It then passes the model and ack to ConversationPrivateHandler, which updates the cache and
 * sends the ack.
 */
package com.alibaba.wukong.im;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.ConversationPrivateModel;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class ConversationPrivateHandler2 extends ReceiverMessageHandler {

    public ConversationPrivateHandler2() {
        super("conp", ConversationPrivateModel.class);
    }

    public void onConversationPrivate(ConversationPrivateModel model, AckCallback ack) {
        Log.v("ConvPriHandler", "receive ConversationSortModel");
        // A null model returns with no ack.
        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] ConvPri start");
            trace.infoLinked("[Push] ConvPri cid=" + model.conversationId, ack != null ? ack.getMid() : "");
            ConversationPrivateHandler.handleConversationPrivate(ack, model);
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    @Override
    public void onReceived(Object model, AckCallback ack) {
        // The cast is unchecked; any other model type throws ClassCastException.
        onConversationPrivate((ConversationPrivateModel) model, ack);
    }
}
