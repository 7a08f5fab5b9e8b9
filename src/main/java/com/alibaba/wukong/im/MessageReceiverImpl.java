/*
 * Holds one message receiver, the user and that user's read status, returned as they are set by
 * the MessageReceiver accessors.
 */
package com.alibaba.wukong.im;

public class MessageReceiverImpl implements MessageReceiver {
    public User user;
    public Message.ReadStatus readStatus;

    @Override
    public User user() {
        return user;
    }

    @Override
    public Message.ReadStatus readStatus() {
        return readStatus;
    }
}
