/*
 * Holds a receiver's message read status, filled by decode: field index 1 sets readStatus, and
 * other indexes are ignored.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 接收者消息已读未读状态
 */
public final class ReceiverMessageStatusModel implements Marshal {

    /**
     * 接收者消息状态
     */
    @FieldId(1)
    public Integer readStatus;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                // A non-Integer value throws ClassCastException here; null simply clears
                // readStatus.
                readStatus = (Integer) data;
                break;
            default:
                break;
        }
    }

}
