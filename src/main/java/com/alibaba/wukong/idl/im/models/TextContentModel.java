/*
 * Carries a text message's plain text together with a template ID and the ordered strings that
 * fill the template's placeholders; decode sets these from indexes 1 to 3.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

/**
 * 文本消息模版
 */
public final class TextContentModel implements Marshal {

    @FieldId(1)
    public String text;

    /**
     * 文本消息模版ID
     */
    @FieldId(2)
    public String templateId;

    /**
     * 对应模版占位符位置的数据
     */
    @FieldId(3)
    public List<String> templateData;

    /**
     * The cast at index 3 checks only List, not that its elements are Strings; unknown indexes are
     * ignored.
     */
    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                text = (String) data;
                break;
            case 2:
                templateId = (String) data;
                break;
            case 3:
                templateData = (List<String>) data;
                break;
            default:
                break;
        }
    }

}
