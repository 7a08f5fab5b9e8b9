package com.selrovel.idl.service;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * The error a remote call answers with (status 500, packed body), or one made from another status.
 */
public class ResultError implements Marshal {

    @FieldId(1)
    public String code;

    @FieldId(2)
    public String reason;

    public ResultError() {
    }

    public ResultError(String code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    @Override
    public void decode(int fieldId, Object value) {
        switch (fieldId) {
            case 1:
                code = (String) value;
                break;
            case 2:
                reason = (String) value;
                break;
            default:
                break;
        }
    }
}
