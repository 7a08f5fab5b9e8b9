/*
 * Identifies a message by conversationId, messageId and a uuid string, with a nested
 * SenderMessageStatusModel under id 4. decode fills ids 1 to 4 and ignores any other; the nested
 * status must arrive as a decoded SenderMessageStatusModel, or the cast throws.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 消息发送状态
 */
public final class DeliveryMessageStatusModel implements Marshal {

    @FieldId(1)
    public String conversationId;

    @FieldId(2)
    public Long messageId;

    @FieldId(3)
    public String uuid;

    @FieldId(4)
    public SenderMessageStatusModel status;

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
                uuid = (String) data;
                break;
            case 4:
                status = (SenderMessageStatusModel) data;
                break;
            default:
                break;
        }
    }
}
