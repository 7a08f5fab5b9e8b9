/*
 * Receives pushed per-member message tag notices registered under the "msgTag" key and passes each
 * to MessageTagHelper inside a trace. The push layer calls onReceived with the raw payload and the
 * ack callback, and the helper does the cache work and the ack.
 */
package com.alibaba.wukong.im;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.MessageTagNoticeModel;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class MessageTagHandler extends ReceiverMessageHandler {
    @Override
    public void onReceived(Object payload, AckCallback ackCallback) {
        // The cast depends on the model class registered in the constructor below.
        handleMessageTag((MessageTagNoticeModel) payload, ackCallback);
    }

    public MessageTagHandler() {
        super("msgTag", MessageTagNoticeModel.class);
    }
    public void handleMessageTag(MessageTagNoticeModel model, AckCallback ack) {
        Log.v("MsgPriTagHandler","receive MessageTagNoticeModel");
        // A null model returns without acknowledging the push.
        if (model == null) {
            return;
        }
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] MsgPriTag start");
            // Logs the conversation, message and tag, linked to the ack's message id, or to an
            // empty string when there is no ack.
            trace.infoLinked("[Push] MsgPriTag  cid=" + model.conversationId +
                            " mid=" + model.messageId + " tag=" + model.memberTag,
                    ack != null ? ack.getMid() : "");

            MessageTagHelper.handleMessagePriority(ack, model);
        } finally {
            TraceLog.closeTrace(trace);
        }
    }
}
