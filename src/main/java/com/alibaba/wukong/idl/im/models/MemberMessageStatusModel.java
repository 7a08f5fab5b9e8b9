/*
 * Pairs a group member's OpenIdExModel with two integer states; decode fills openIdEx, status or
 * reachStatus by index and ignores any other index.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 群成员消息已读未读状态
 */
public final class MemberMessageStatusModel implements Marshal {

    /**
     * 群成员标识
     */
    @FieldId(1)
    public OpenIdExModel openIdEx;

    @FieldId(2)
    public Integer status;

    @FieldId(3)
    public Integer reachStatus;

    /**
     * Passing null stores null, because casting null succeeds; a value of another type throws
     * ClassCastException.
     */
    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                openIdEx = (OpenIdExModel) data;
                break;
            case 2:
                status = (Integer) data;
                break;
            case 3:
                reachStatus = (Integer) data;
                break;
            default:
                break;
        }
    }

}
