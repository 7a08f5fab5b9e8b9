/*
 * Pairs a group member's OpenIdExModel with an Integer status for a member who has not read;
 * decode assigns indexes 1 and 2, and any other index changes no field.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 未读成员
 */
public final class UnReadMemberModel implements Marshal {

    /**
     * 群成员标识
     */
    @FieldId(1)
    public OpenIdExModel openIdEx;

    @FieldId(2)
    public Integer status;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                openIdEx = (OpenIdExModel) data;
                break;
            case 2:
                status = (Integer) data;
                break;
            default:
                break;
        }
    }

}
