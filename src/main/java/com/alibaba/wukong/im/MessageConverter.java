/*
 * Translates messages in both directions between the local MessageImpl/MessageContent objects and
 * the RPC model classes. On the way out, buildSendMessageModel fills a SendMessageModel and hands
 * the body to buildContentModel. That method picks a sub-model by content type and turns URLs into
 * media ids through toMediaId; forward requests have their own builder. On the way in,
 * fromMessageModel rebuilds a MessageImpl and decodes the body with toMessageContent, which turns
 * media ids back into HTTP URLs and rebuilds link and combined contents from attachment lists.
 * Mention maps use String keys on the wire and Long keys locally, and the two key helpers convert
 * between them.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;

import com.alibaba.wukong.idl.im.models.AttachmentModel;
import com.alibaba.wukong.idl.im.models.AudioContentModel;
import com.alibaba.wukong.idl.im.models.BaseMessageModel;
import com.alibaba.wukong.idl.im.models.ContentModel;
import com.alibaba.wukong.idl.im.models.FileContentModel;
import com.alibaba.wukong.idl.im.models.ForwardMessageModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.PhotoContentModel;
import com.alibaba.wukong.idl.im.models.ReceiverMessageStatusModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.idl.im.models.SenderMessageStatusModel;
import com.alibaba.wukong.idl.im.models.TextContentModel;
import com.alibaba.wukong.idl.im.models.XpnPushModel;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.protocol.media.MediaIdEncodingException;
import com.selrovel.protocol.media.MediaIdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts messages between Rpc models and user models
 */
public class MessageConverter {
    /**
     * Returns null for a null message. typeValue is called directly on mMessageType and
     * mCreatorType, so both must be non-null. A null conversation is allowed and leaves
     * conversationId null. The mention map is converted to String keys before the content is
     * built, so the content model carries the wire form.
     */
    public static SendMessageModel buildSendMessageModel(MessageImpl message, String nickName) {
        SendMessageModel model = null;
        if (message != null) {
            model = new SendMessageModel();
            model.uuid = message.mLocalId;
            model.conversationId = (message.mConversation != null) ? message.mConversation.conversationId() : null;
            model.type = message.mMessageType.typeValue();
            model.creatorType = message.mCreatorType.typeValue();
            model.tag = message.mTag;
            model.extension = message.mExtension;
            model.content = buildContentModel(message.mMessageContent,
                    convertKeysToString(message.mAtOpenIds));
            model.nickName = nickName;
            // A push template is attached only for a positive mTemplateId; 0 or a negative value
            // leaves xpnModel unset.
            if(message.mTemplateId > 0) {
                XpnPushModel xpnModel = new XpnPushModel();
                xpnModel.templateId = message.mTemplateId;
                model.xpnModel = xpnModel;
            }
        }

        return model;
    }

    /**
     * A null map gives null rather than an empty map, so the RPC field stays unset. Entries with a
     * null key are dropped: for example {123L:"a", null:"b"} becomes {"123":"a"}.
     */
    private static Map<String, String> convertKeysToString(Map<Long, String> map) {
        Map<String, String> atList = null;
        if (map != null) {
            atList = new HashMap<String, String>();
            for (Map.Entry<Long, String> entry : map.entrySet()) {
                Long key = entry.getKey();
                if (key != null) {
                    atList.put(key.toString(), entry.getValue());
                }
            }
        }

        return atList;
    }

    /**
     * Returns null for null content. The switch trusts content.type() to match the concrete
     * subclass; a mismatch throws ClassCastException at the cast. A type with no branch that is
     * also not a MultiMessageContent still yields a ContentModel, carrying only contentType and
     * atOpenIds.
     */
    private static ContentModel buildContentModel(MessageContent content, Map<String, String> atList) {
        ContentModel model = null;
        if (content != null) {
            model = new ContentModel();
            model.contentType = content.type();

            model.atOpenIds = atList;
            switch (content.type()) {
            case 1:
                MessageContent.TextContent textContent = (MessageContent.TextContent) content;
                TextContentModel txtModel = new TextContentModel();
                txtModel.text = textContent.text();
                txtModel.templateId = textContent.templateId();
                txtModel.templateData = textContent.templateData();
                model.textContent = txtModel;
                break;
            case 2:
                MessageContent.ImageContent imageContent = (MessageContent.ImageContent) content;
                PhotoContentModel photoModel = new PhotoContentModel();
                // Image, audio and file URLs are sent as media ids; toMessageContent turns them
                // back into HTTP URLs when a message is received.
                photoModel.mediaId = toMediaId(imageContent.url());
                photoModel.picSize = imageContent.size();
                photoModel.type = imageContent.picType();
                photoModel.orientation = imageContent.getOrientation();
                model.photoContent = photoModel;
                break;
            case 3:
                MessageContent.AudioContent audioContent = (MessageContent.AudioContent) content;
                AudioContentModel audioModel = new AudioContentModel();
                audioModel.mediaId = toMediaId(audioContent.url());
                audioModel.duration = audioContent.duration();
                audioModel.audioVolumns = audioContent.volumns();
                model.audioContent = audioModel;
                break;
            case 4:
                MessageContent.FileContent fileContent = (MessageContent.FileContent) content;
                FileContentModel fileModel = new FileContentModel();
                fileModel.mediaId = toMediaId(fileContent.url());
                fileModel.fileSize = fileContent.size();
                fileModel.fileName = fileContent.fileName();
                fileModel.fileType = fileContent.fileType();
                model.fileContent = fileModel;
                break;
            case 102:
                MessageContent.LinkedContent linkedContent = (MessageContent.LinkedContent) content;
                // Link content goes over the wire as a single attachment. Title, text and picture
                // are packed into its extension map, and toMessageContent unpacks them by the same
                // three keys. The caller's extension is copied into a new map first, so it is not
                // modified. The fixed keys are put after putAll, so they overwrite any entries of
                // the same name. A null picUrl stays null because toMediaId passes null through.
                List<AttachmentModel> attachmentList = new ArrayList<AttachmentModel>();
                HashMap<String, String> extension = new HashMap<String, String>();
                if (linkedContent.extension() != null) {
                    extension.putAll(linkedContent.extension());
                }

                extension.put("title", linkedContent.title());
                extension.put("text", linkedContent.text());
                extension.put("picUrl", toMediaId(linkedContent.picUrl()));

                // Type 16 tags the attachment, and the combined branch of toMessageContent also
                // decodes 16 as link content. isPreload is false here.
                AttachmentModel attachmentModel = buildAttachmentModel(16,
                        toMediaId(linkedContent.url()), linkedContent.size(), false, extension);
                attachmentList.add(attachmentModel);
                model.attachments = attachmentList;
                break;
            default:
                // list of message contents
                if (content instanceof MessageContent.MultiMessageContent) {
                    // Only CustomMessageContent children become attachments and other children are
                    // skipped. A null or empty child list leaves model.attachments unset. A list
                    // whose children are all skipped gives an empty attachment list.
                    MessageContent.MultiMessageContent multiContent = (MessageContent.MultiMessageContent) content;
                    List<MessageContent> contents = multiContent.contents();
                    if (contents != null && !contents.isEmpty()) {
                        List<AttachmentModel> attachments = new ArrayList<AttachmentModel>();
                        for (MessageContent childContent : contents) {
                            if (childContent instanceof MessageContent.CustomMessageContent) {
                                MessageContent.CustomMessageContent customMessageContent =
                                        (MessageContent.CustomMessageContent) childContent;
                                AttachmentModel attachment = buildAttachmentModel(
                                        customMessageContent.customType(), toMediaId(customMessageContent.url()),
                                        customMessageContent.size(), false, customMessageContent.extension());
                                attachments.add(attachment);
                            }
                        }
                        model.attachments = attachments;
                    }
                }
                break;
            }
        }

        return model;
    }

    /**
     * Null passes through as null without calling MediaIdManager; any other string goes through
     * transferToMediaIdFromUrl.
     */
    public static String toMediaId(String mediaIdOrUrl) {
        return mediaIdOrUrl == null ? null : MediaIdManager.transferToMediaIdFromUrl(mediaIdOrUrl);
    }

    /**
     * downloadAllowed is stored as isPreload; every caller in this class passes false.
     */
    private static AttachmentModel buildAttachmentModel(int type, String url, long size, boolean downloadAllowed,
            Map<String, String> extension) {
        AttachmentModel model = new AttachmentModel();
        model.type = type;
        model.url = url;
        model.size = size;
        model.isPreload = downloadAllowed;
        model.extension = extension;

        return model;
    }

    /**
     * Carries no content: the message is named by messageId and goes to toConversationId. As with
     * sending, a push template is added only when templateId is positive.
     */
    public static ForwardMessageModel buildForwardMessageModel(String uuid, long messageId, String toConversationId,
            String nickName, int templateId) {
        ForwardMessageModel model = new ForwardMessageModel();
        model.uuid = uuid;
        model.messageId = messageId;
        model.toConversationId = toConversationId;
        model.nickName = nickName;
        if(templateId > 0) {
            XpnPushModel xpnModel = new XpnPushModel();
            xpnModel.templateId = templateId;
            model.xpnModel = xpnModel;
        }

        return model;
    }

    /**
     * Returns null when the model or its baseMessage is null. Messages built here are marked SENT.
     * Read state and counters depend on whether myOpenId equals the sender: the user's own
     * messages count as read and take unread and total counts from senderMessageStatus, while
     * others take read state from receiverMessageStatus. doAfter runs after every field has been
     * assigned.
     */
    public static MessageImpl fromMessageModel(MessageModel messageModel, long myOpenId, ConversationImpl conversation) {
        MessageImpl message = null;

        if (messageModel == null || messageModel.baseMessage == null) {
            return message;
        }

        BaseMessageModel baseMsgModel = messageModel.baseMessage;
        message = MessageImpl.newInstance();
        message.mConversation = conversation;
        message.mMid = Utils.longValue(baseMsgModel.messageId);
        message.mMessageType = Message.MessageType.fromValue(Utils.intValue(baseMsgModel.type));
        message.mCreatorType = Message.CreatorType.fromValue(Utils.intValue(baseMsgModel.creatorType));
        message.mMessageStatus = Message.MessageStatus.SENT;
        message.mRecallStatus = Utils.intValue(baseMsgModel.recallStatus);

        // With no createdAt, the local clock fills both timestamps so they stay equal: at time T,
        // mCreatedAt = mLastModify = T. A given createdAt also becomes mLastModify.
        if (baseMsgModel.createdAt != null) {
            message.mCreatedAt = baseMsgModel.createdAt;
            message.mLastModify = baseMsgModel.createdAt;
        } else {
            message.mLastModify = System.currentTimeMillis();
            message.mCreatedAt = message.mLastModify;
        }
        // Without openIdEx, mSenderId keeps the value newInstance gave it, and that value still
        // decides the read and counter branches below.
        if (baseMsgModel.openIdEx != null) {
            message.mSenderId = Utils.longValue(baseMsgModel.openIdEx.openId);
        }

        message.mMessageContent = toMessageContent(baseMsgModel.content);
        ReceiverMessageStatusModel receiverModel = messageModel.receiverMessageStatus;
        if (receiverModel != null) {
            int readStatus = Utils.intValue(receiverModel.readStatus);
            // Example: with myOpenId 7 and sender 9, mIsRead is true only when readStatus equals
            // READ's value; with sender 7 it is always true. Without receiverMessageStatus,
            // mIsRead is left as it is.
            if (myOpenId != message.mSenderId) {
                message.mIsRead = (readStatus == Message.ReadStatus.READ.typeValue());
            } else {
                message.mIsRead = true;
            }
        }
        SenderMessageStatusModel senderModel = messageModel.senderMessageStatus;
        // Unread and total counts are copied only for the user's own messages, even when the model
        // carries them for others. mSentLocalTime reuses the creation time.
        if (senderModel != null && myOpenId == message.mSenderId) {
            message.mUnreadCount = Utils.intValue(senderModel.unReadCount);
            message.mTotalCount = Utils.intValue(senderModel.totalCount);
            message.mSentLocalTime = message.mCreatedAt;
        }

        message.mTag = Utils.longValue(baseMsgModel.tag);
        message.mExtension = baseMsgModel.extension;
        message.mPrivateTag = Utils.longValue(baseMsgModel.memberTag);
        message.mPrivateExtension = baseMsgModel.memberExtension;
        // Mention keys come back as Strings and are turned into Longs; null content gives a null
        // map.
        message.mAtOpenIds = baseMsgModel.content != null ? convertKeysToLong(baseMsgModel.content.atOpenIds) : null;

        message.doAfter();
        return message;
    }

    /**
     * Mirror of convertKeysToString: a null map gives null and null keys are dropped. If
     * Utils.toLong yields the same value for two keys, the later entry in iteration order
     * overwrites the earlier one.
     */
    private static Map<Long, String> convertKeysToLong(Map<String, String> map) {
        Map<Long, String> atList = null;
        if (map != null) {
            atList = new HashMap<Long, String>();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                if (key != null) {
                    atList.put(Utils.toLong(key), entry.getValue());
                }
            }
        }

        return atList;
    }


    /**
     * Parses a JSON object such as {"12":"a","x":"b"} into {12L:"a"}. Keys that are not decimal
     * longs are logged and skipped. Null or empty input returns null, while malformed JSON returns
     * the map filled so far, which may be empty. Callers therefore see both null and empty
     * results.
     */
    static Map<Long, String> parseJsonToLongMap(final String s) {
        Map<Long, String> map = null;
        if (TextUtils.isEmpty(s)) {
            return map;
        }

        map = new HashMap<Long, String>();
        try {
            JSONObject object = new JSONObject(s);
            for (Iterator<?> iterator = object.keys(); iterator.hasNext();) {
                String key = (String) iterator.next();
                Long nKey = null;
                try {
                    nKey = Long.parseLong(key);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (nKey != null) {
                    String value = object.getString(key);
                    map.put(nKey, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Null content becomes a ContentWrapper of type -1, not null. For types 1 to 4 and 102, the
     * result stays null when the matching sub-model or first attachment is missing, so callers can
     * get null. Media ids go through transferToHttpUrl; if that throws MediaIdEncodingException,
     * the raw media id is kept as the URL.
     */
    private static MessageContent toMessageContent(ContentModel content) {
        MessageContent result = null;
        if (content == null) {
            result = new ContentWrapper(-1);
        } else {
            int contentType = Utils.intValue(content.contentType);

            if (contentType == 1) {
                TextContentModel textContentModel = content.textContent;
                if (textContentModel != null) {
                    result = new ContentWrapper.TextMessageContent(textContentModel.text, textContentModel.templateId,
                            textContentModel.templateData);
                }
            } else if (contentType == 2) {
                PhotoContentModel photoContentModel = content.photoContent;
                if (photoContentModel != null) {
                    String url = photoContentModel.mediaId;
                    try {
                        url = MediaIdManager.transferToHttpUrl(url);
                    } catch (MediaIdEncodingException e) {
                        e.printStackTrace();
                    }
                    result = new ContentWrapper.ImageMessageContent(url, Utils.longValue(photoContentModel.picSize),
                            Utils.intValue(photoContentModel.type), Utils.intValue(photoContentModel.fileType),
                            photoContentModel.picBytes,
                            Utils.intValue(photoContentModel.orientation));
                }
            } else if (contentType == 3) {
                AudioContentModel audioContentModel = content.audioContent;
                if (audioContentModel != null) {
                    String url = audioContentModel.mediaId;
                    try {
                        url = MediaIdManager.transferToHttpUrl(url);
                    } catch (MediaIdEncodingException e) {
                        e.printStackTrace();
                    }
                    result = new ContentWrapper.AudioMessageContent(url, Utils.longValue(audioContentModel.duration),
                            audioContentModel.audioVolumns, audioContentModel.audioBytes);
                }
            } else if (contentType == 4) {
                FileContentModel fileContentModel = content.fileContent;
                if (fileContentModel != null) {
                    String url = fileContentModel.mediaId;
                    try {
                        url = MediaIdManager.transferToHttpUrl(url);
                    } catch (MediaIdEncodingException e) {
                        e.printStackTrace();
                    }
                    result = new ContentWrapper.FileMessageContent(url, Utils.longValue(fileContentModel.fileSize),
                            fileContentModel.fileName, fileContentModel.fileType);
                }
            } else if (contentType == 5) {
                // image together with audio
                result = new ContentWrapper.CombinedMessageContent(5);
                // Each part is optional, and the combined content is returned even if neither part
                // is present. The audio part here is built without audioBytes, unlike the
                // standalone audio case.
                PhotoContentModel photoContentModel = content.photoContent;
                if (photoContentModel != null) {
                    String url = photoContentModel.mediaId;
                    try {
                        url = MediaIdManager.transferToHttpUrl(url);
                    } catch (MediaIdEncodingException e) {
                        e.printStackTrace();
                    }
                    ((ContentWrapper.CombinedMessageContent) result).add(new ContentWrapper.ImageMessageContent(url,
                            Utils.longValue(photoContentModel.picSize), Utils.intValue(photoContentModel.type),
                            Utils.intValue(photoContentModel.fileType), photoContentModel.picBytes,
                            Utils.intValue(photoContentModel.orientation)));
                }

                AudioContentModel audioContentModel = content.audioContent;
                if (audioContentModel != null) {
                    String url = audioContentModel.mediaId;
                    try {
                        url = MediaIdManager.transferToHttpUrl(url);
                    } catch (MediaIdEncodingException e) {
                        e.printStackTrace();
                    }
                    ((ContentWrapper.CombinedMessageContent) result).add(new ContentWrapper.AudioMessageContent(url,
                            Utils.longValue(audioContentModel.duration), audioContentModel.audioVolumns));
                }
            } else if (contentType == 102) {
                // Only the first attachment is read and the rest are ignored. This reverses the
                // packing in buildContentModel: the three fixed keys are removed from the
                // extension, so only caller-defined entries reach LinkedMessageContent. remove
                // changes the model's own map.
                List<AttachmentModel> combined = content.attachments;
                AttachmentModel first = combined == null || combined.isEmpty() ? null : combined.get(0);
                if (first != null) {
                    String url = first.url;
                    try {
                        url = MediaIdManager.transferToHttpUrl(url);
                    } catch (MediaIdEncodingException e) {
                        e.printStackTrace();
                    }
                    Map<String, String> extension = first.extension;

                    String title = (extension == null ? null : extension.remove("title"));
                    String text = (extension == null ? null : extension.remove("text"));
                    String picUrl = (extension == null ? null
                            : extension.remove("picUrl"));
                    try {
                        picUrl = MediaIdManager.transferToHttpUrl(picUrl);
                    } catch (MediaIdEncodingException e) {
                        e.printStackTrace();
                    }

                    result = new ContentWrapper.LinkedMessageContent(url, title, text, picUrl, extension);
                }
            } else {
                // Any other type is read as a list of attachments; without a list, it becomes a
                // type -1 wrapper. Each non-null attachment adds one child in list order, and null
                // entries are skipped.
                List<AttachmentModel> attachments = content.attachments;
                if (attachments == null) {
                    result = new ContentWrapper(-1);
                } else {
                    result = new ContentWrapper.CombinedMessageContent(contentType);
                    for (AttachmentModel attachment : attachments) {
                        if (attachment != null) {
                            MessageContent childContent = null;
                            int attachmentType = Utils.intValue(attachment.type);
                            // Attachment type 102 or 16 is decoded as link content, matching the
                            // 16 written by buildContentModel, with the same key unpacking as
                            // above. Every other type becomes an AttachmentMessageContent that
                            // keeps both the parent contentType and its own type.
                            if (attachmentType == 102 || attachmentType == 16) {
                                String url = attachment.url;
                                try {
                                    url = MediaIdManager.transferToHttpUrl(url);
                                } catch (MediaIdEncodingException e) {
                                    e.printStackTrace();
                                }
                                Map<String, String> extension = attachment.extension;

                                String title = (extension == null ? null : extension.remove("title"));
                                String text = (extension == null ? null : extension.remove("text"));
                                String picUrl = (extension == null ? null
                                        : extension.remove("picUrl"));
                                try {
                                    picUrl = MediaIdManager.transferToHttpUrl(picUrl);
                                } catch (MediaIdEncodingException e) {
                                    e.printStackTrace();
                                }

                                childContent = new ContentWrapper.LinkedMessageContent(url, title, text, picUrl,
                                        extension);
                            } else {
                                String url = attachment.url;
                                try {
                                    url = MediaIdManager.transferToHttpUrl(url);
                                } catch (MediaIdEncodingException e) {
                                    e.printStackTrace();
                                }
                                childContent = new ContentWrapper.AttachmentMessageContent(contentType,
                                        attachmentType, url, Utils.longValue(attachment.size),
                                        attachment.extension);
                            }
                            ((ContentWrapper.CombinedMessageContent) result).add(childContent);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * A null src or dst makes this a no-op. Fields are assigned by reference, so dst shares src's
     * conversation, content object, mention map and other reference fields. The private tag and
     * extension are copied only when copyPrivate is true; otherwise dst keeps its own.
     */
    public static void copyMessage(MessageImpl src, MessageImpl dst, boolean copyPrivate) {
        if (src == null || dst == null) {
            return;
        }
        dst.mConversation = src.mConversation;
        dst.mLocalId = src.mLocalId;
        dst.mMid = src.mMid;
        dst.mSenderId = src.mSenderId;
        dst.mMessageType = src.mMessageType;
        dst.mCreatorType = src.mCreatorType;
        dst.mCreatedAt = src.mCreatedAt;
        dst.mLastModify = src.mLastModify;
        dst.mMessageStatus = src.mMessageStatus;
        dst.mUnreadCount = src.mUnreadCount;
        dst.mTotalCount = src.mTotalCount;

        dst.mMessageContent = src.mMessageContent;
        if (copyPrivate) {
            dst.mPrivateTag = src.mPrivateTag;
            dst.mPrivateExtension = src.mPrivateExtension;
        }
        dst.mTag = src.mTag;
        dst.mExtension = src.mExtension;
        dst.mIsRead = src.mIsRead;

        dst.mAtOpenIds = src.mAtOpenIds;
        dst.mLocalExtras = src.mLocalExtras;
        dst.mTemplateId = src.mTemplateId;
        dst.mFlag = src.mFlag;
        dst.mRecallStatus = src.mRecallStatus;
        dst.mSentLocalTime = src.mSentLocalTime;
    }


    /**
     * A null message is ignored; c itself may be null.
     */
    public static void setConversation(MessageImpl m, ConversationImpl c) {
        if (m != null) {
            m.mConversation = c;
        }
    }

    /**
     * A null message is ignored; the type is stored as given, including null.
     */
    public static void setCreatorType(MessageImpl m, Message.CreatorType type) {
        if (m != null) {
            m.mCreatorType = type;
        }
    }
}
