/*
 * Holds one conversation's private settings, sort, hide and notificationOff, keyed by
 * conversationId. decode assigns ids 1 to 4 and drops any other id; notificationOff is an Integer
 * here while hide is a Boolean, so each id expects its own boxed type.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 会话私有设置变更
 */
public final class ConversationPrivateModel implements Marshal {

    @FieldId(1)
    public String conversationId;

    @FieldId(2)
    public Long sort;

    @FieldId(3)
    public Boolean hide;

    @FieldId(4)
    public Integer notificationOff;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                conversationId = (String) data;
                break;
            case 2:
                sort = (Long) data;
                break;
            case 3:
                hide = (Boolean) data;
                break;
            case 4:
                notificationOff = (Integer) data;
                break;
            default:
                break;
        }
    }
}
