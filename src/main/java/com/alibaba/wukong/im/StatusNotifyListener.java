package com.alibaba.wukong.im;

import java.util.List;

/**
 * Told, on the main thread, of the account's other devices and of the SDK's own state.
 */
public interface StatusNotifyListener extends IMListener {

    void onDeviceStatusReceived(List<DeviceStatus> list);

    void onStatusChanged(IMStatus status);
}
