/*
 * Request fields for loginWithToken, tagged with ids 1 to 4; decode assigns each incoming value to
 * the field with the matching id.
 */
package com.alibaba.wukong.idl.auth.models;

public final class TokenLoginModel implements com.selrovel.idl.Marshal {

    @com.selrovel.idl.FieldId(1)
    public String domain;

    @com.selrovel.idl.FieldId(2)
    public String appKey;

    @com.selrovel.idl.FieldId(3)
    public String deviceId;

    @com.selrovel.idl.FieldId(4)
    public String secretToken;

    @Override
    public void decode(int fieldId, Object value) {
        // Ids outside 1 to 4 are ignored, and a null value clears the field.
        switch (fieldId) {
            case 1:
                this.domain = (String) value;
                break;

            case 2:
                this.appKey = (String) value;
                break;

            case 3:
                this.deviceId = (String) value;
                break;

            case 4:
                this.secretToken = (String) value;
                break;

        }
    }
}
