/*
 * Holds a single templateId; decode sets it for field id 1 and ignores every other id, so the
 * field stays null until id 1 arrives.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 推送模板
 */
public final class XpnPushModel implements Marshal {

    @FieldId(1)
    public Integer templateId;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                templateId = (Integer) data;
                break;
            default:
                break;
        }
    }
}
