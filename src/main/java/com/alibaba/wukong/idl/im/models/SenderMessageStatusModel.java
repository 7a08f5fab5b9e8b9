/*
 * Records the sender's read status as an unread count and a total count; both are Integer values
 * that decode sets from indexes 1 and 2.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 发送者消息已读未读状态
 */
public final class SenderMessageStatusModel implements Marshal {

    /**
     * 未读数
     */
    @FieldId(1)
    public Integer unReadCount;

    /**
     * Stored apart from unReadCount; decode does not compare the two values.
     */
    @FieldId(2)
    public Integer totalCount;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                unReadCount = (Integer) data;
                break;
            case 2:
                totalCount = (Integer) data;
                break;
            default:
                break;
        }
    }

}
