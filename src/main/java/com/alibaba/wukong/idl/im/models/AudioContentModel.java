/*
 * Holds the audio part of a ContentModel: decode maps field ids 1 to 4 onto mediaId, duration,
 * audioVolumns and the raw bytes, casting each value to its declared type.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

/**
 * 语音内容
 */
public final class AudioContentModel implements Marshal {

    @FieldId(1)
    public String mediaId;

    @FieldId(2)
    public Long duration;

    @FieldId(3)
    public List<Integer> audioVolumns;

    @FieldId(4)
    public byte[] audioBytes;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                mediaId = (String) data;
                break;
            case 2:
                duration = (Long) data;
                break;
            case 3:
                // The List cast is unchecked, so a non-Integer element fails only later, when it
                // is read.
                audioVolumns = (List<Integer>) data;
                break;
            case 4:
                audioBytes = (byte[]) data;
                break;
            default:
                break;
        }
    }
}
