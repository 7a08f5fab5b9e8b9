/*
 * Constructing a registry creates one instance of each push handler and keeps no reference to any
 * of them. Each handler's constructor hands its topic string and model class to
 * ReceiverMessageHandler.
 */
package com.alibaba.wukong.im;

public class PushHandlerRegistry {

    public PushHandlerRegistry() {
        new MessagePushHandler();
        new DeliveryStatusHandler();
        new ReconnectHandler();
        new ConversationNotifyHandler();
        new MessageTagHandler();
        new CloudSettingHandler();
        new ReadStatusHandler();
        new ConversationPrivateHandler2();
        new MessageNoticeHandler();
        new DevStatusHandler();
        new TraceUploadHandler();
        new TypingHandler();
        new FollowPushHandler();
        new ExtraPushHandler();
    }
}
