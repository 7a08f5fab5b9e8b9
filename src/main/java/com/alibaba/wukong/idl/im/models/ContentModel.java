/*
 * Holds a message's content: a contentType number, the atOpenIds map, one slot each for text,
 * photo, audio and file content, and a list of attachments. decode stores each value by its
 * FieldId, from 1 to 7, and expects nested values to arrive as model objects that are already
 * decoded.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;
import java.util.Map;

/**
 * 消息内容
 */
public final class ContentModel implements Marshal {

    @FieldId(1)
    public Integer contentType;

    @FieldId(2)
    public Map<String, String> atOpenIds;

    @FieldId(3)
    public TextContentModel textContent;

    @FieldId(4)
    public PhotoContentModel photoContent;

    @FieldId(5)
    public AudioContentModel audioContent;

    @FieldId(6)
    public FileContentModel fileContent;

    @FieldId(7)
    public List<AttachmentModel> attachments;

    @Override
    public void decode(int index, Object data) {
        // Nothing here links contentType to the content slot that gets set; each slot is filled
        // only if its own field id arrives, and the others stay null.
        switch (index) {
            case 1:
                contentType = (Integer) data;
                break;
            case 2:
                atOpenIds = (Map<String, String>) data;
                break;
            case 3:
                textContent = (TextContentModel) data;
                break;
            case 4:
                photoContent = (PhotoContentModel) data;
                break;
            case 5:
                audioContent = (AudioContentModel) data;
                break;
            case 6:
                fileContent = (FileContentModel) data;
                break;
            case 7:
                attachments = (List<AttachmentModel>) data;
                break;
            default:
                break;
        }
    }
}
