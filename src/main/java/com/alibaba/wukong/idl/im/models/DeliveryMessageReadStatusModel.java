/*
 * Names one message by conversationId and messageId; decode sets them from field ids 1 and 2 and
 * ignores any other id, leaving an absent one null.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 消息已读
 */
public final class DeliveryMessageReadStatusModel implements Marshal {

    @FieldId(1)
    public String conversationId;

    @FieldId(2)
    public Long messageId;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                conversationId = (String) data;
                break;
            case 2:
                messageId = (Long) data;
                break;
            default:
                break;
        }
    }
}
