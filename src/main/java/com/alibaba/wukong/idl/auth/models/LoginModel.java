/*
 * Holds the request fields for login, from org through withRegister, each tagged with a numeric
 * field id; decode writes each incoming value to the field whose id matches.
 */
package com.alibaba.wukong.idl.auth.models;

public final class LoginModel implements com.selrovel.idl.Marshal {

    @com.selrovel.idl.FieldId(1)
    public String org;

    @com.selrovel.idl.FieldId(2)
    public String domain;

    @com.selrovel.idl.FieldId(3)
    public String appKey;

    @com.selrovel.idl.FieldId(4)
    public String appSecret;

    @com.selrovel.idl.FieldId(5)
    public Long openId;

    @com.selrovel.idl.FieldId(6)
    public String openSecret;

    @com.selrovel.idl.FieldId(7)
    public String deviceId;

    /**
     * A Boolean wrapper, so the field may stay null when no value is supplied; it is not the same
     * as false.
     */
    @com.selrovel.idl.FieldId(8)
    public Boolean withRegister;

    @Override
    public void decode(int fieldId, Object value) {
        // Ids without a case are silently ignored, and a value of the wrong type, such as a String
        // for id 5, throws ClassCastException. The case numbers must stay equal to the FieldId
        // annotations, or decoded values land in the wrong field.
        switch (fieldId) {
            case 1:
                this.org = (String) value;
                break;

            case 2:
                this.domain = (String) value;
                break;

            case 3:
                this.appKey = (String) value;
                break;

            case 4:
                this.appSecret = (String) value;
                break;

            case 5:
                this.openId = (Long) value;
                break;

            case 6:
                this.openSecret = (String) value;
                break;

            case 7:
                this.deviceId = (String) value;
                break;

            case 8:
                this.withRegister = (Boolean) value;
                break;

        }
    }
}
