/*
 * Carries the shared fields of a conversation, embedded under field id 1 in ConversationModel and
 * ConversationCardModel. decode receives one value per call together with its field id and stores
 * it in the field annotated with the same id, from 1 to 13; other ids are dropped. A field that is
 * never delivered stays null, because every field is a boxed or reference type with no
 * initializer.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

/**
 * 会话基础结构
 */
public final class BaseConversationModel implements Marshal {

    @FieldId(1)
    public String conversationId;

    @FieldId(2)
    public Integer type;

    @FieldId(3)
    public String title;

    @FieldId(4)
    public String icon;

    @FieldId(5)
    public Integer memberCount;

    @FieldId(6)
    public Long tag;

    @FieldId(7)
    public Map<String, String> extension;

    @FieldId(8)
    public Long createAt;

    @FieldId(9)
    public Integer authority;

    @FieldId(10)
    public Integer memberLimit;

    @FieldId(11)
    public Integer superGroup;

    @FieldId(12)
    public Integer status;

    @FieldId(13)
    public Long ownerId;

    @Override
    public void decode(int index, Object data) {
        // The case numbers must match the FieldId annotations; a field added with a new id also
        // needs a case here, or it will never be set.
        switch (index) {
            case 1:
                conversationId = (String) data;
                break;
            case 2:
                type = (Integer) data;
                break;
            case 3:
                title = (String) data;
                break;
            case 4:
                icon = (String) data;
                break;
            case 5:
                memberCount = (Integer) data;
                break;
            case 6:
                tag = (Long) data;
                break;
            case 7:
                // Unchecked cast: keys and values are not checked to be strings until they are
                // read.
                extension = (Map<String, String>) data;
                break;
            case 8:
                createAt = (Long) data;
                break;
            case 9:
                authority = (Integer) data;
                break;
            case 10:
                memberLimit = (Integer) data;
                break;
            case 11:
                superGroup = (Integer) data;
                break;
            case 12:
                status = (Integer) data;
                break;
            case 13:
                ownerId = (Long) data;
                break;
            default:
                break;
        }
    }
}
