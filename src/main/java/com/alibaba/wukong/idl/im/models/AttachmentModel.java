/*
 * Holds one attachment as public fields tagged with FieldId numbers, which decode fills one at a
 * time: each index from 1 to 5 sets the field with that FieldId, casting the raw value to the
 * field's type.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

/**
 * 附件
 */
public final class AttachmentModel implements Marshal {

    @FieldId(1)
    public Integer type;

    @FieldId(2)
    public String url;

    @FieldId(3)
    public Long size;

    @FieldId(4)
    public Boolean isPreload;

    @FieldId(5)
    public Map<String, String> extension;

    @Override
    public void decode(int index, Object data) {
        // Unknown indices are ignored, so data carrying extra field ids still decodes; a value of
        // the wrong type throws ClassCastException.
        switch (index) {
            case 1:
                type = (Integer) data;
                break;
            case 2:
                url = (String) data;
                break;
            case 3:
                size = (Long) data;
                break;
            case 4:
                isPreload = (Boolean) data;
                break;
            case 5:
                extension = (Map<String, String>) data;
                break;
            default:
                break;
        }
    }
}
