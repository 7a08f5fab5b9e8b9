/*
 * Holds the input for creating a conversation: member openIds, type, title, icon, tag and
 * extension. decode maps ids 1 to 6 onto these fields and ignores any other id.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;
import java.util.Map;

/**
 * 创建会话
 */
public final class CreateConversationModel implements Marshal {

    @FieldId(1)
    public List<Long> openIds;

    @FieldId(2)
    public Integer type;

    @FieldId(3)
    public String title;

    @FieldId(4)
    public String icon;

    @FieldId(5)
    public Long tag;

    @FieldId(6)
    public Map<String, String> extension;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                // Unchecked cast: elements are not checked to be Long here, so a list holding
                // other numbers fails only when an element is read as a Long.
                openIds = (List<Long>) data;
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
                tag = (Long) data;
                break;
            case 6:
                extension = (Map<String, String>) data;
                break;
            default:
                break;
        }
    }
}
