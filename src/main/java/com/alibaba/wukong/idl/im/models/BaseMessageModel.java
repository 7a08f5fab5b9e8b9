/*
 * Carries the shared fields of a message, with nested OpenIdExModel and ContentModel values under
 * ids 7 and 8. decode stores each value under its FieldId, from 1 to 12, and ignores any other id,
 * leaving fields that were not delivered null.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

/**
 * 消息基础结构
 */
public final class BaseMessageModel implements Marshal {

    @FieldId(1)
    public Long messageId;

    @FieldId(2)
    public String conversationId;

    @FieldId(3)
    public Integer type;

    @FieldId(4)
    public Integer creatorType;

    @FieldId(5)
    public Integer recallStatus;

    @FieldId(6)
    public Long createdAt;

    @FieldId(7)
    public OpenIdExModel openIdEx;

    @FieldId(8)
    public ContentModel content;

    @FieldId(9)
    public Long tag;

    @FieldId(10)
    public Map<String, String> extension;

    @FieldId(11)
    public Long memberTag;

    @FieldId(12)
    public Map<String, String> memberExtension;

    @Override
    public void decode(int index, Object data) {
        // Each call sets exactly one field, so a complete message needs one decode call per field
        // id present in the data.
        switch (index) {
            case 1:
                messageId = (Long) data;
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
                recallStatus = (Integer) data;
                break;
            case 6:
                createdAt = (Long) data;
                break;
            case 7:
                // Nested values must already be decoded model objects: cases 7 and 8 cast data
                // directly to the model type rather than decoding raw data, so any other object
                // throws ClassCastException.
                openIdEx = (OpenIdExModel) data;
                break;
            case 8:
                content = (ContentModel) data;
                break;
            case 9:
                tag = (Long) data;
                break;
            case 10:
                // extension under id 10 and memberExtension under id 12 are separate maps, just as
                // tag and memberTag are separate Longs under ids 9 and 11; a value for one never
                // fills the other.
                extension = (Map<String, String>) data;
                break;
            case 11:
                memberTag = (Long) data;
                break;
            case 12:
                memberExtension = (Map<String, String>) data;
                break;
            default:
                break;
        }
    }
}
