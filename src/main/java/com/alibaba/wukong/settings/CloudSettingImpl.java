/*
 * Holds one setting as public mutable fields. It builds the setting from the wire model
 * CloudSettingModel, copying each field and turning the numeric scope into an EffectScopeType.
 */
package com.alibaba.wukong.settings;

import com.alibaba.wukong.idl.setting.models.CloudSettingModel;
import com.alibaba.wukong.utils.Utils;

/**
 * A setting as stored and handed out.
 */
public class CloudSettingImpl implements CloudSetting {

    public String mDomainId;
    public long mOpenId;
    public String mModule;
    public String mKey;
    public String mValue;
    /**
     * Stays UNKNOWN until set. fromValue also maps any unlisted number, such as 7, to UNKNOWN.
     */
    public EffectScopeType mEffectScope = EffectScopeType.UNKNOWN;
    public long mVersion;

    @Override
    public String getValue() {
        return mValue;
    }

    public static CloudSettingImpl fromModel(CloudSettingModel model) {
        // A null model gives a null setting rather than an empty one.
        if (model == null) {
            return null;
        }
        CloudSettingImpl setting = new CloudSettingImpl();
        setting.mDomainId = model.domainId;
        setting.mOpenId = Utils.longValue(model.openId);
        setting.mModule = model.moduleName;
        setting.mKey = model.key;
        setting.mValue = model.settingValue;
        setting.mEffectScope = EffectScopeType.fromValue(Utils.intValue(model.effectScope));
        setting.mVersion = Utils.longValue(model.version);
        return setting;
    }
}
