/*
 * Describes an image message by media ID, size, type, raw bytes, file type and orientation; decode
 * stores each value by its index from 1 to 6 and ignores all others.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 图片消息模版
 */
public final class PhotoContentModel implements Marshal {

    /**
     * 多媒体ID
     */
    @FieldId(1)
    public String mediaId;

    /**
     * 图片大小
     */
    @FieldId(2)
    public Long picSize;

    /**
     * Unlike picSize this is an Integer, so decode needs an Integer at index 3.
     */
    @FieldId(3)
    public Integer type;

    /**
     * 图片数据
     */
    @FieldId(4)
    public byte[] picBytes;

    @FieldId(5)
    public Integer fileType;

    /**
     * 图片的旋转方向
     */
    @FieldId(6)
    public Integer orientation;

    /**
     * Indexes 3, 5 and 6 expect Integer while index 2 expects Long; mixing up these boxed types
     * throws ClassCastException, so decode(2, 100) with an Integer 100 fails.
     */
    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                mediaId = (String) data;
                break;
            case 2:
                picSize = (Long) data;
                break;
            case 3:
                type = (Integer) data;
                break;
            case 4:
                picBytes = (byte[]) data;
                break;
            case 5:
                fileType = (Integer) data;
                break;
            case 6:
                orientation = (Integer) data;
                break;
            default:
                break;
        }
    }

}
