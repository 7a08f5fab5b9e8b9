/*
 * Holds a code string and its expires value; decode sets code for field id 1 and expires for id 2,
 * and ignores any other id.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 会话二维码
 */
public final class CodeModel implements Marshal {

    @FieldId(1)
    public String code;

    @FieldId(2)
    public Long expires;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                code = (String) data;
                break;
            case 2:
                expires = (Long) data;
                break;
            default:
                break;
        }
    }
}
