/*
 * Holds a single pair of template strings, templateKey from index 1 and templateValue from index
 * 2, set through decode; other indexes change nothing.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class XpnActionModel implements Marshal {

    @FieldId(1)
    public String templateKey;
    @FieldId(2)
    public String templateValue;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                templateKey = (String) data;
                break;
            case 2:
                templateValue = (String) data;
                break;
            default:
                break;
        }
    }

}
