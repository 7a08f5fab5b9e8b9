/*
 * Holds one device's status: device type code, status type, status code and time. Instances are
 * built by fromModel from a DevStatusModel.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.idl.im.models.DevStatusModel;
import com.alibaba.wukong.utils.Utils;

public class DeviceStatusImpl implements DeviceStatus {

    private int deviceTypeCode;
    private StatusType statusType;
    private int statusCode;
    private long timeMillis;

    @Override
    public int deviceType() {
        return deviceTypeCode;
    }

    @Override
    public StatusType type() {
        return statusType;
    }

    @Override
    public int status() {
        return statusCode;
    }

    @Override
    public long time() {
        return timeMillis;
    }

    /**
     * Returns null for a null model. Otherwise the boxed fields are unwrapped with Utils helpers,
     * and the type value is mapped through StatusType.fromValue.
     */
    public static DeviceStatusImpl fromModel(DevStatusModel model) {
        if (model == null) {
            return null;
        }
        DeviceStatusImpl object = new DeviceStatusImpl();
        object.deviceTypeCode = Utils.intValue(model.deviceType);
        object.statusType = StatusType.fromValue(Utils.intValue(model.type));
        object.statusCode = Utils.intValue(model.status);
        object.timeMillis = Utils.longValue(model.time);
        return object;
    }
}
