/*
 * Links a member's OpenIdExModel with an integer role; decode sets them from index 1 or 2, and any
 * other index leaves the object unchanged.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class MemberRoleModel implements Marshal {

    @FieldId(1)
    public OpenIdExModel openIdEx;

    @FieldId(2)
    public Integer role;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                openIdEx = (OpenIdExModel) data;
                break;
            case 2:
                role = (Integer) data;
                break;
            default:
                break;
        }
    }

}
