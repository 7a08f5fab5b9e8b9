/*
 * Result of the login and refreshToken calls, holding the access and refresh tokens, expertIn, cmd
 * and openId; decode assigns incoming values by field id.
 */
package com.alibaba.wukong.idl.auth.models;

public final class OAuthModel implements com.selrovel.idl.Marshal {

    @com.selrovel.idl.FieldId(1)
    public String accessToken;

    @com.selrovel.idl.FieldId(2)
    public String refreshToken;

    @com.selrovel.idl.FieldId(3)
    public Long expertIn;

    @com.selrovel.idl.FieldId(4)
    public String cmd;

    @com.selrovel.idl.FieldId(5)
    public Long openId;

    @Override
    public void decode(int fieldId, Object value) {
        // Ids 1 to 5 match the annotations above; any other id is ignored, and a null value leaves
        // the field null.
        switch (fieldId) {
            case 1:
                this.accessToken = (String) value;
                break;

            case 2:
                this.refreshToken = (String) value;
                break;

            case 3:
                this.expertIn = (Long) value;
                break;

            case 4:
                this.cmd = (String) value;
                break;

            case 5:
                this.openId = (Long) value;
                break;

        }
    }
}
