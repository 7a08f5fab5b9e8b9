/*
 * Request fields for refreshToken, tagged with ids 1 to 3; decode maps each id back to its field.
 */
package com.alibaba.wukong.idl.auth.models;

/**
 * 更新Token.
 */
public final class RefreshTokenModel implements com.selrovel.idl.Marshal {

    @com.selrovel.idl.FieldId(1)
    public String refreshToken;

    @com.selrovel.idl.FieldId(2)
    public String appKey;

    @com.selrovel.idl.FieldId(3)
    public String deviceId;

    @Override
    public void decode(int fieldId, Object value) {
        // Ids other than 1 to 3 are ignored, and a non-String value throws ClassCastException.
        switch (fieldId) {
            case 1:
                this.refreshToken = (String) value;
                break;

            case 2:
                this.appKey = (String) value;
                break;

            case 3:
                this.deviceId = (String) value;
                break;

        }
    }
}
