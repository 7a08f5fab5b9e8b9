/*
 * Carries the fields that describe a message forward; decode maps indexes 1 to 5 onto uuid,
 * messageId, toConversationId, nickName and xpnModel, and each field stays null until its index
 * arrives.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 转发消息
 */
public final class ForwardMessageModel implements Marshal {

    @FieldId(1)
    public String uuid;

    @FieldId(2)
    public Long messageId;

    @FieldId(3)
    public String toConversationId;

    @FieldId(4)
    public String nickName;

    @FieldId(5)
    public XpnPushModel xpnModel;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                uuid = (String) data;
                break;
            case 2:
                messageId = (Long) data;
                break;
            case 3:
                toConversationId = (String) data;
                break;
            case 4:
                nickName = (String) data;
                break;
            case 5:
                xpnModel = (XpnPushModel) data;
                break;
            default:
                break;
        }
    }

}
