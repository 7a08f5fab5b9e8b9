/*
 * Describes a message to send: uuid, target conversation, type, creator type, content, tag,
 * extension map, display name, receiver openIds and an XpnPushModel. decode writes each of these
 * ten fields from the matching index and ignores any other index, so a field whose index is absent
 * stays null.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;
import java.util.Map;

public final class SendMessageModel implements Marshal {

    @FieldId(1)
    public String uuid;

    @FieldId(2)
    public String conversationId;

    @FieldId(3)
    public Integer type;

    @FieldId(4)
    public Integer creatorType;

    @FieldId(5)
    public ContentModel content;

    @FieldId(6)
    public Long tag;

    @FieldId(7)
    public Map<String, String> extension;

    // 消息发送时的显示的名字
    @FieldId(8)
    public String nickName;

    /**
     * 收件人列表(openId)
     */
    @FieldId(9)
    public List<Long> receivers;

    @FieldId(10)
    public XpnPushModel xpnModel;

    /**
     * Indexes 3 and 4 expect Integer while index 6 expects Long, and the wrong boxed type throws
     * ClassCastException. The casts at 7 and 9 check only Map and List, so a List of Integer ids
     * is accepted as receivers here and fails only when an element is read as Long.
     */
    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                uuid = (String) data;
                break;
            case 2:
                conversationId = (String) data;
                break;
            case 3:
                type = (Integer) data;
                break;
            case 4:
                creatorType = (Integer) data;
                break;
            case 5:
                content = (ContentModel) data;
                break;
            case 6:
                tag = (Long) data;
                break;
            case 7:
                extension = (Map<String, String>) data;
                break;
            case 8:
                nickName = (String) data;
                break;
            case 9:
                receivers = (List<Long>) data;
                break;
            case 10:
                xpnModel = (XpnPushModel) data;
                break;
            default:
                break;
        }
    }

}
