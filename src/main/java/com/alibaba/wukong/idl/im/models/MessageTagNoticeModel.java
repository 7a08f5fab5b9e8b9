/*
 * Reports a change to a message's tag; it names the conversation and the message and gives the
 * current member's tag value and its extension map. decode stores each of these from indexes 1 to
 * 4.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

/**
 * 消息tag更新消息通知
 */
public final class MessageTagNoticeModel implements Marshal {

    /**
     * 会话ID
     */
    @FieldId(1)
    public String conversationId;

    /**
     * 消息ID
     */
    @FieldId(2)
    public Long messageId;

    /**
     * 消息当前成员的tag值
     */
    @FieldId(3)
    public Long memberTag;

    /**
     * 消息tag的扩展
     */
    @FieldId(4)
    public Map<String, String> memberExtension;


    /**
     * A tag passed as an Integer rather than a Long throws ClassCastException at index 3, while
     * the map cast at index 4 checks neither key nor value types.
     */
    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                conversationId = (String) data;
                break;
            case 2:
                messageId = (Long) data;
                break;
            case 3:
                memberTag = (Long) data;
                break;
            case 4:
                memberExtension = (Map<String, String>) data;
                break;
            default:
                break;
        }
    }

}
