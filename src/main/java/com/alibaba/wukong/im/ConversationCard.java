package com.alibaba.wukong.im;

/**
 * The conversation a QR code stands for, as shown to one who scans it.
 */
public interface ConversationCard {

    Conversation getConversation();

    long getOwnerId();

    boolean isMember();
}
