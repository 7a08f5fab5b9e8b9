/*
 * Carries a change to one conversation, keyed by conversationId. It has three Boolean flags under
 * ids 2 to 4, and values for title, icon, member count, tag, extension, authority, member limit
 * and superGroup under ids 5 to 12. These ids differ from BaseConversationModel's ids for the same
 * field names, so neither switch can be copied into the other without breaking the mapping.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

/**
 * 会话变更通知
 */
public final class ConversationNotificationModel implements Marshal {

    @FieldId(1)
    public String conversationId;

    @FieldId(2)
    public Boolean isKicked;

    @FieldId(3)
    public Boolean isQuit;

    @FieldId(4)
    public Boolean isDisband;

    @FieldId(5)
    public String title;

    @FieldId(6)
    public String icon;

    @FieldId(7)
    public Integer memberCount;

    @FieldId(8)
    public Long tag;

    @FieldId(9)
    public Map<String, String> extension;

    @FieldId(10)
    public Integer authority;

    @FieldId(11)
    public Integer memberLimit;

    @FieldId(12)
    public Integer superGroup;

    @Override
    public void decode(int index, Object data) {
        // Each call sets one field; a notification that omits a field leaves it null, which keeps
        // an absent value apart from zero or false.
        switch (index) {
            case 1:
                conversationId = (String) data;
                break;
            case 2:
                isKicked = (Boolean) data;
                break;
            case 3:
                isQuit = (Boolean) data;
                break;
            case 4:
                isDisband = (Boolean) data;
                break;
            case 5:
                title = (String) data;
                break;
            case 6:
                icon = (String) data;
                break;
            case 7:
                memberCount = (Integer) data;
                break;
            case 8:
                tag = (Long) data;
                break;
            case 9:
                extension = (Map<String, String>) data;
                break;
            case 10:
                authority = (Integer) data;
                break;
            case 11:
                memberLimit = (Integer) data;
                break;
            case 12:
                superGroup = (Integer) data;
                break;
            default:
                break;
        }
    }
}
