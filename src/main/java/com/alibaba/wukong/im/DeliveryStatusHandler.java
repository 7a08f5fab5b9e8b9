/*
 * Receives pushed delivery-status payloads registered under the "status" key and hands each one to
 * DeliveryStatusHelper inside a trace. The push layer calls onReceived with the raw payload and an
 * ack callback. All cache work and the ack itself happen in the helper.
 */
package com.alibaba.wukong.im;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.DeliveryMessageStatusModel;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class DeliveryStatusHandler extends ReceiverMessageHandler {
    @Override
    public void onReceived(Object payload, AckCallback ackCallback) {
        // The cast relies on the payload class given to the super constructor, so the push layer
        // is expected to deliver only that model type here.
        handleDeliveryStatus((DeliveryMessageStatusModel) payload, ackCallback);
    }

    public DeliveryStatusHandler() {
        // Binds this handler to the "status" push key and tells the base class which model type to
        // decode the payload into.
        super("status", DeliveryMessageStatusModel.class);
    }
    public void handleDeliveryStatus(DeliveryMessageStatusModel model, AckCallback ack) {
        Log.v("MsgSenderStatusHandler","receive DeliveryMessageStatusModel");
        // A null model returns without calling the ack callback either way.
        if (model == null) {
            return;
        }
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] MsgSendStatus start");
            // The ack's message id links this log entry to the push; with no ack an empty string
            // is logged instead.
            trace.infoLinked("[Push] MsgSendStatus  cid=" + model.conversationId
                            + " mid=" + model.messageId,
                    ack != null ? ack.getMid() : "");

            DeliveryStatusHelper.handleDeliveryStatusUpdate(ack, model);
        } finally {
            TraceLog.closeTrace(trace);
        }
    }
}
