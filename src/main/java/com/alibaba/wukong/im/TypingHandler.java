/*
 * Passes pushed typing events under the "typing" key to the conversation notifier, then
 * acknowledges the push. There is no null check and no trace here, and no cache is touched.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.typing.models.DeliveryTypingModel;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class TypingHandler extends ReceiverMessageHandler {
    @Override
    public void onReceived(Object payload, AckCallback ackCallback) {
        handleTyping((DeliveryTypingModel) payload, ackCallback);
    }

    public TypingHandler() {
        super("typing", DeliveryTypingModel.class);
    }
    public void handleTyping(DeliveryTypingModel typingModel, AckCallback ackCallback) {
        // The whole model, possibly null, goes to the notifier before the ack is sent.
        ConversationNotifier.notifyTypingEvents(typingModel);
        AckUtils.ackSuccess(ackCallback);
    }
}
