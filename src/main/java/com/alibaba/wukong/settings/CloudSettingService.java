/*
 * Declares the asynchronous API for cloud settings of the current account. It covers free-form
 * module/key string values, the built-in settings named by WKSettingType, batch reads where
 * modules and keys are paired by array index, and change listeners. Every result is delivered
 * through a Callback.
 */
package com.alibaba.wukong.settings;

import com.alibaba.wukong.Callback;

import java.util.List;

public interface CloudSettingService {

    /**
     * Built-in settings; the implementation maps each constant to a fixed module and key, so
     * callers never pass those themselves.
     */
    enum WKSettingType {
        XPN,
        /**
         * 语言设置
         */
        LOCALE;
    }

    /**
     * 更新某个键值对，只会更新当前账号的设置
     */
    void updateString(final String module, final String key,
                      final String value, CloudSetting.EffectScopeType effectScopeType,
                      final Callback<CloudSetting> callback);

    /**
     * 获取当前用户特定键对应的 Value
     */
    void getString(final String module, final String key,
                   final Callback<String> callback);

    /**
     * 获取当前用户、module、key组合的设置信息
     * @param modules 模块，数组和 keys 的成员一一配对
     * @param keys 键值对中的键，数组和 modules 的成员一一配对
     */
    void getSettings(final String[] modules, final String[] keys,
                     final Callback<List<CloudSetting>> callback);

    /**
     * 这里提供内置的设置
     */
    void updateWKSetting(final WKSettingType wkSetting, final String value,
                         final Callback<Void> callback);

    /**
     * 获取内置设置
     */
    void getWKSetting(final WKSettingType wkSetting, final Callback<String> callback);

    /**
     * 添加设置信息变更监听。该监听在当前用户发生改变后，不会自动取消注册。如需取消监听，请调用
     * {@link CloudSettingService#removeCloudSettingListener(CloudSettingListener)}
     */
    void addCloudSettingListener(final CloudSettingListener listener);

    /**
     * 移除设置信息变更监听
     */
    void removeCloudSettingListener(final CloudSettingListener listener);

}
