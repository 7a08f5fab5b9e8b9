/*
 * Holds a device's state as three Integer codes, deviceType, type and status, plus a Long time.
 * decode assigns ids 1 to 4 by casting; an Integer sent for time under id 4 would throw
 * ClassCastException, since casting a boxed value never widens it.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 设备状态
 */
public final class DevStatusModel implements Marshal {

    @FieldId(1)
    public Integer deviceType;

    @FieldId(2)
    public Integer type;

    @FieldId(3)
    public Integer status;

    @FieldId(4)
    public Long time;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                deviceType = (Integer) data;
                break;
            case 2:
                type = (Integer) data;
                break;
            case 3:
                status = (Integer) data;
                break;
            case 4:
                time = (Long) data;
                break;
            default:
                break;
        }
    }
}
