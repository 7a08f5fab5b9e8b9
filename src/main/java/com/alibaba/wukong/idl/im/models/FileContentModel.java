/*
 * Holds the four fields of a file message; decode stores each incoming value into the field whose
 * @FieldId equals the given index and ignores any other index.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 文件消息模版
 */
public final class FileContentModel implements Marshal {

    @FieldId(1)
    public String mediaId;

    @FieldId(2)
    public String fileName;

    @FieldId(3)
    public String fileType;

    @FieldId(4)
    public Long fileSize;

    /**
     * For example, decode(4, 1024L) sets fileSize to 1024, but an Integer 1024 throws
     * ClassCastException because the cast is to Long.
     */
    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                mediaId = (String) data;
                break;
            case 2:
                fileName = (String) data;
                break;
            case 3:
                fileType = (String) data;
                break;
            case 4:
                fileSize = (Long) data;
                break;
            default:
                break;
        }
    }

}
