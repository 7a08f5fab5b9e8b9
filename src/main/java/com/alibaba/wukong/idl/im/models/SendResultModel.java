/*
 * Wraps the result of a send: messageId, createdAt and a SenderMessageStatusModel, which decode
 * sets from indexes 1 to 3.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 发送结果包装
 */
public final class SendResultModel implements Marshal {

    @FieldId(1)
    public Long messageId;

    @FieldId(2)
    public Long createdAt;

    @FieldId(3)
    public SenderMessageStatusModel model;

    /**
     * Indexes 1 and 2 both require Long values, and any other index is ignored.
     */
    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                messageId = (Long) data;
                break;
            case 2:
                createdAt = (Long) data;
                break;
            case 3:
                model = (SenderMessageStatusModel) data;
                break;
            default:
                break;
        }
    }
}
