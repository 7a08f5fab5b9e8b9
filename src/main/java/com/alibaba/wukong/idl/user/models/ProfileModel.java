/*
 * Holds a user profile: openId, ver, nick and nickPinyin, gender, avatar, remark, dob, city,
 * stateCode, mobile, isActive and extension. decode assigns ids 1 to 13 by casting and ignores
 * unknown ids, so data with extra field ids still decodes its known fields.
 */
package com.alibaba.wukong.idl.user.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 用户资料
 */
public final class ProfileModel implements Marshal {

    @FieldId(1)
    public Long openId;

    @FieldId(2)
    public Long ver;

    @FieldId(3)
    public String nick;

    @FieldId(4)
    public String nickPinyin;

    @FieldId(5)
    public Integer gender;

    @FieldId(6)
    public String avatar;

    @FieldId(7)
    public String remark;

    @FieldId(8)
    public Long dob;

    @FieldId(9)
    public String city;

    @FieldId(10)
    public String stateCode;

    @FieldId(11)
    public String mobile;

    @FieldId(12)
    public Boolean isActive;

    @FieldId(13)
    public String extension;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                openId = (Long) data;
                break;
            case 2:
                ver = (Long) data;
                break;
            case 3:
                nick = (String) data;
                break;
            case 4:
                nickPinyin = (String) data;
                break;
            case 5:
                gender = (Integer) data;
                break;
            case 6:
                avatar = (String) data;
                break;
            case 7:
                remark = (String) data;
                break;
            case 8:
                // dob is a Long; an Integer value for id 8 would throw rather than widen.
                dob = (Long) data;
                break;
            case 9:
                city = (String) data;
                break;
            case 10:
                stateCode = (String) data;
                break;
            case 11:
                mobile = (String) data;
                break;
            case 12:
                isActive = (Boolean) data;
                break;
            case 13:
                // Unlike the map-valued extension fields of the message and conversation models,
                // extension here is a plain String, so a Map passed for id 13 throws
                // ClassCastException.
                extension = (String) data;
                break;
            default:
                break;
        }
    }
}
