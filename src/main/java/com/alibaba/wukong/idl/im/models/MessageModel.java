/*
 * Groups a BaseMessageModel with receiver-side and sender-side status models; decode assigns each
 * nested object from index 1 to 3, so a part whose index never arrives stays null.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 消息结构
 */
public final class MessageModel implements Marshal {

    @FieldId(1)
    public BaseMessageModel baseMessage;

    @FieldId(2)
    public ReceiverMessageStatusModel receiverMessageStatus;

    @FieldId(3)
    public SenderMessageStatusModel senderMessageStatus;

    /**
     * A value whose runtime class differs from the target field's type throws ClassCastException
     * here, and indexes other than 1 to 3 are ignored.
     */
    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                baseMessage = (BaseMessageModel) data;
                break;
            case 2:
                receiverMessageStatus = (ReceiverMessageStatusModel) data;
                break;
            case 3:
                senderMessageStatus = (SenderMessageStatusModel) data;
                break;
            default:
                break;
        }
    }

}
