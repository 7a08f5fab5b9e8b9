/*
 * Pairs a BaseConversationModel with an openId and an isMember flag; decode sets them for field
 * ids 1 to 3 and ignores any other id, so a missing isMember stays null rather than false.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 二维码对应的会话
 */
public final class ConversationCardModel implements Marshal {

    @FieldId(1)
    public BaseConversationModel baseConversation;

    @FieldId(2)
    public Long openId;

    @FieldId(3)
    public Boolean isMember;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                baseConversation = (BaseConversationModel) data;
                break;
            case 2:
                openId = (Long) data;
                break;
            case 3:
                isMember = (Boolean) data;
                break;
            default:
                break;
        }
    }
}
