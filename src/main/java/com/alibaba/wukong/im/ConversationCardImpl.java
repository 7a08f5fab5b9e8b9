/*
 * Builds the client conversation card from a ConversationCardModel. fromModel converts the base
 * conversation with the caller's open id, then unwraps the owner id and member flag through Utils.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.idl.im.models.ConversationCardModel;
import com.alibaba.wukong.utils.Utils;

public class ConversationCardImpl implements ConversationCard {

    private ConversationImpl mConversation;
    private long ownerId;
    private boolean member;

    @Override
    public Conversation getConversation() {
        return mConversation;
    }

    @Override
    public long getOwnerId() {
        return ownerId;
    }

    @Override
    public boolean isMember() {
        return member;
    }

    /**
     * Returns null for a null model; otherwise every field is filled from the model in one pass.
     */
    public static ConversationCardImpl fromModel(ConversationCardModel model, long myOpenId) {
        ConversationCardImpl v = null;
        if (null != model) {
            v = new ConversationCardImpl();
            // myOpenId is only forwarded to the conversation conversion and is not stored on the
            // card.
            v.mConversation = ConversationImpl.fromBaseModel(model.baseConversation, myOpenId);
            v.ownerId = Utils.longValue(model.openId);
            v.member = Utils.booleanValue(model.isMember);
        }
        return v;
    }

}
