/*
 * Wraps a BaseConversationModel with per-conversation state: last message, unread count, sort key,
 * notification settings, a member extension map, status, last modification time and an at-me flag.
 * decode stores one value per call by FieldId, from 1 to 10, and ignores unknown ids.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

/**
 * 会话结构
 */
public final class ConversationModel implements Marshal {

    @FieldId(1)
    public BaseConversationModel baseConversation;

    @FieldId(2)
    public MessageModel lastMessage;

    @FieldId(3)
    public Integer unreadCount;

    @FieldId(4)
    public Long sort;

    @FieldId(5)
    public Integer notificationOff;

    @FieldId(6)
    public String notificationSound;

    @FieldId(7)
    public Map<String, String> memberExtension;

    @FieldId(8)
    public Integer status;

    @FieldId(9)
    public Long lastModify;

    @FieldId(10)
    public Boolean hasAtMe;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                baseConversation = (BaseConversationModel) data;
                break;
            case 2:
                // lastMessage must already be a decoded MessageModel; any other object type throws
                // ClassCastException here.
                lastMessage = (MessageModel) data;
                break;
            case 3:
                unreadCount = (Integer) data;
                break;
            case 4:
                sort = (Long) data;
                break;
            case 5:
                notificationOff = (Integer) data;
                break;
            case 6:
                notificationSound = (String) data;
                break;
            case 7:
                memberExtension = (Map<String, String>) data;
                break;
            case 8:
                status = (Integer) data;
                break;
            case 9:
                lastModify = (Long) data;
                break;
            case 10:
                // hasAtMe is a boxed Boolean, so it stays null, not false, when the field is
                // absent.
                hasAtMe = (Boolean) data;
                break;
            default:
                break;
        }
    }
}
