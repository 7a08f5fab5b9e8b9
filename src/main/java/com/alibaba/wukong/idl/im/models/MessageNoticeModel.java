/*
 * Reports an update to a message, naming it by conversationId and messageId and carrying an
 * extension map and a recall status; decode fills these from indexes 1 to 4.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

/**
 * 消息更新消息通知
 */
public final class MessageNoticeModel implements Marshal {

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

    @FieldId(3)
    public Map<String, String> extension;

    /**
     * 消息撤回状态
     */
    @FieldId(4)
    public Integer recallStatus;

    /**
     * The Map cast at index 3 is unchecked: only the Map type is checked here, so non-String keys
     * or values get through and fail with ClassCastException later, when they are read as String.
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
                extension = (Map<String, String>) data;
                break;
            case 4:
                recallStatus = (Integer) data;
                break;
            default:
                break;
        }
    }

}
