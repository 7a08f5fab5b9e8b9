/*
 * Pairs an integer type with raw byte content; decode stores index 1 as type and index 2 as the
 * byte array and does not interpret the bytes.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class NoticeModel implements Marshal {

    @FieldId(1)
    public Integer type;

    @FieldId(2)
    public byte[] content;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                type = (Integer) data;
                break;
            case 2:
                content = (byte[]) data;
                break;
            default:
                break;
        }
    }

}
