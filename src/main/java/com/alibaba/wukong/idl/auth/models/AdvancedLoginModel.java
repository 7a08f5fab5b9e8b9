/*
 * Holds the request fields for alogin as nullable wrapper types, each tagged with a numeric field
 * id, and decode fills them back in by mapping each id to its field.
 */
package com.alibaba.wukong.idl.auth.models;

public final class AdvancedLoginModel implements com.selrovel.idl.Marshal {

    @com.selrovel.idl.FieldId(1)
    public String domain;

    @com.selrovel.idl.FieldId(2)
    public String appKey;

    /**
     * Decoding id 3 needs a java.lang.Long, so an Integer value would fail the cast in decode, and
     * the same holds for timestamp at id 5.
     */
    @com.selrovel.idl.FieldId(3)
    public Long openId;

    @com.selrovel.idl.FieldId(4)
    public String nonce;

    @com.selrovel.idl.FieldId(5)
    public Long timestamp;

    @com.selrovel.idl.FieldId(6)
    public String signature;

    @com.selrovel.idl.FieldId(7)
    public String deviceId;

    @Override
    public void decode(int fieldId, Object value) {
        // Unknown ids fall through and are ignored, a null value clears the field, and a value of
        // the wrong type throws ClassCastException. The case numbers mirror the FieldId
        // annotations, so a new field needs both an annotation and a case, or its decoded value is
        // dropped.
        switch (fieldId) {
            case 1:
                this.domain = (String) value;
                break;

            case 2:
                this.appKey = (String) value;
                break;

            case 3:
                this.openId = (Long) value;
                break;

            case 4:
                this.nonce = (String) value;
                break;

            case 5:
                this.timestamp = (Long) value;
                break;

            case 6:
                this.signature = (String) value;
                break;

            case 7:
                this.deviceId = (String) value;
                break;

        }
    }
}
