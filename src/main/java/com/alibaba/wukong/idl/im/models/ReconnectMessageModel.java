/*
 * Bundles lists of messages, delivery statuses, conversation notifications, tag notices, group
 * read statuses, private conversation entries and message update notices. decode stores each list
 * by its index. A list stays null if its index never arrives, so readers must handle null as well
 * as empty lists.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

public final class ReconnectMessageModel implements Marshal {

    @FieldId(1)
    public List<MessageModel> messageList;

    @FieldId(2)
    public List<DeliveryMessageStatusModel> readList;

    @FieldId(3)
    public List<ConversationNotificationModel> conversationList;

    @FieldId(4)
    public List<MessageTagNoticeModel> messageTagList;

    /**
     * 群消息阅读情况
     */
    @FieldId(5)
    public List<MessageReadStatusListModel> readStatusList;

    @FieldId(6)
    public List<ConversationPrivateModel> conversationPrivateList;

    /**
     * 处理消息更新的同步
     */
    @FieldId(8)
    public List<MessageNoticeModel> msgNoticeList;

    /**
     * No case exists for index 7, so a value with that index reaches default and is dropped like
     * any unknown index. Each List cast checks only that data is a List, so a wrong element type
     * shows up only when the elements are read.
     */
    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                messageList = (List<MessageModel>) data;
                break;
            case 2:
                readList = (List<DeliveryMessageStatusModel>) data;
                break;
            case 3:
                conversationList = (List<ConversationNotificationModel>) data;
                break;
            case 4:
                messageTagList = (List<MessageTagNoticeModel>) data;
                break;
            case 5:
                readStatusList = (List<MessageReadStatusListModel>) data;
                break;
            case 6:
                conversationPrivateList = (List<ConversationPrivateModel>) data;
                break;
            case 8:
                msgNoticeList = (List<MessageNoticeModel>) data;
                break;
            default:
                break;
        }
    }
}
