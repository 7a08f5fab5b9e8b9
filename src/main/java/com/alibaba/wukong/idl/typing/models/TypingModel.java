/*
 * Holds a conversationId with Integer command and type codes; TypingService.send takes it and
 * DeliveryTypingModel carries a list of it. decode sets ids 1 to 3 and ignores any other id.
 */
package com.alibaba.wukong.idl.typing.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 正在输入
 */
public final class TypingModel implements Marshal {

    @FieldId(1)
    public String conversationId;

    @FieldId(2)
    public Integer command;

    @FieldId(3)
    public Integer type;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                conversationId = (String) data;
                break;
            case 2:
                command = (Integer) data;
                break;
            case 3:
                type = (Integer) data;
                break;
            default:
                break;
        }
    }
}
