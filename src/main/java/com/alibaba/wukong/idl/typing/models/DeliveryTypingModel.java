/*
 * Wraps a list of TypingModel under field id 1; decode stores the list through an unchecked cast,
 * so element types are checked only when read.
 */
package com.alibaba.wukong.idl.typing.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

/**
 * 正在输入推送
 */
public final class DeliveryTypingModel implements Marshal {

    @FieldId(1)
    public List<TypingModel> typingModels;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                typingModels = (List<TypingModel>) data;
                break;
            default:
                break;
        }
    }
}
