/*
 * Identifies a user by two Long values, openId and tag, which decode sets from indexes 1 and 2;
 * several other models here hold it as their openIdEx field.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 用户ID
 */
public final class OpenIdExModel implements Marshal {

    @FieldId(1)
    public Long openId;

    @FieldId(2)
    public Long tag;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                openId = (Long) data;
                break;
            case 2:
                tag = (Long) data;
                break;
            default:
                break;
        }
    }

}
