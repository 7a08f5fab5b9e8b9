package com.alibaba.wukong.settings;

import java.util.List;

/**
 * Told on the UI thread of settings of the current account that changed, by the app or by a push.
 */
public interface CloudSettingListener {

    void onChanged(List<CloudSetting> settings);
}
