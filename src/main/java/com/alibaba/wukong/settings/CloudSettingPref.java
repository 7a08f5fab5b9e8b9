/*
 * Stores the signed-in account's settings and a version number in a SharedPreferences file chosen
 * from the current sign-in, and reopens the file when the account changes. bulkMerge writes a
 * batch in one synchronous commit. Only when that commit succeeds does it post, to
 * CloudSettingEventPoster, the settings whose value differs from the stored one. Every read or
 * write first asks preferences(); with nobody signed in, reads give 0, null or an empty list, and
 * writes do nothing or return false.
 */
package com.alibaba.wukong.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The current account's settings and their version, kept in SharedPreferences of its own
 * (one file per openId@domain). Each setting is a JSON entry under "module" + '\001' + "key".
 */
public class CloudSettingPref {

    /**
     * Every setting name contains the '\001' separator, so no setting can land on this plain key.
     */
    private static final String VERSION = "version";

    private SharedPreferences mPreferences;
    private String mAccount;

    private static class InstanceHolder {
        static final CloudSettingPref INSTANCE = new CloudSettingPref();
    }

    public static CloudSettingPref getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private CloudSettingPref() {
    }

    /** The file of the account signed in now, or null when nobody is. */
    private synchronized SharedPreferences preferences() {
        AuthInfo info = AuthService.getInstance().latestAuthInfo();
        Context context = AuthService.getInstance().mContext;
        if (info == null || info.getOpenId() == 0 || context == null) {
            return null;
        }
        // For openId 42 in domain "d" the account is "42@d", and its file name is
        // "wk_cloud_setting_" followed by Utils.md5 of that text.
        String account = info.getOpenId() + "@" + info.getDomain();
        if (mPreferences == null || !account.equals(mAccount)) {
            mAccount = account;
            mPreferences = context.getSharedPreferences("wk_cloud_setting_" + Utils.md5(account),
                    Context.MODE_PRIVATE);
        }
        return mPreferences;
    }

    /** Forgets the opened file; the next use opens the file of the account signed in then. */
    public synchronized void resetPreferences() {
        mPreferences = null;
        mAccount = null;
    }

    public long getVersion() {
        SharedPreferences sp = preferences();
        return sp == null ? 0 : sp.getLong(VERSION, 0);
    }

    public void updateVersion(long version) {
        SharedPreferences sp = preferences();
        if (sp != null) {
            // apply() queues the disk write, so the new version can be read at once but may not
            // yet be on disk.
            sp.edit().putLong(VERSION, version).apply();
        }
    }

    public boolean merge(CloudSettingImpl setting) {
        return bulkMerge(Collections.<CloudSetting>singletonList(setting));
    }

    /** Stores the settings; the listeners are told of those whose value changed. */
    public synchronized boolean bulkMerge(List<CloudSetting> settings) {
        SharedPreferences sp = preferences();
        if (sp == null || settings == null) {
            return false;
        }
        List<CloudSetting> changed = new ArrayList<CloudSetting>();
        SharedPreferences.Editor editor = sp.edit();
        for (CloudSetting s : settings) {
            if (!(s instanceof CloudSettingImpl) || ((CloudSettingImpl) s).mModule == null
                    || ((CloudSettingImpl) s).mKey == null) {
                continue;
            }
            CloudSettingImpl setting = (CloudSettingImpl) s;
            // Reads the committed file, not the pending editor. Within one batch, two entries with
            // the same module and key are therefore each compared with the value stored before the
            // batch.
            CloudSetting old = queryCloudSetting(setting.mModule, setting.mKey);
            editor.putString(name(setting.mModule, setting.mKey), toJson(setting));
            // Only the value decides a change: an entry with a different scope or version but an
            // equal value is stored yet not posted.
            if (old == null || !equal(old.getValue(), setting.mValue)) {
                changed.add(setting);
            }
        }
        // commit() writes synchronously and reports success, and that result gates the
        // notification. An empty changed list posts nothing.
        boolean ok = editor.commit();
        if (ok) {
            CloudSettingEventPoster.getInstance().postChanged(changed);
        }
        return ok;
    }

    public CloudSetting queryCloudSetting(String module, String key) {
        SharedPreferences sp = preferences();
        if (sp == null || module == null || key == null) {
            return null;
        }
        return fromJson(module, key, sp.getString(name(module, key), null));
    }

    /** The stored settings of each module/key pair (pairs not stored are left out). */
    public List<CloudSetting> querySettings(String[] modules, String[] keys) {
        List<CloudSetting> list = new ArrayList<CloudSetting>();
        // Pairs the arrays by index and stops at the shorter one, so three modules with two keys
        // make two lookups.
        for (int i = 0; i < modules.length && i < keys.length; i++) {
            CloudSetting setting = queryCloudSetting(modules[i], keys[i]);
            if (setting != null) {
                list.add(setting);
            }
        }
        return list;
    }

    private static String name(String module, String key) {
        // For example, module "chat" and key "mute" become "chat", the character U+0001, then
        // "mute".
        return module + '\001' + key;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String toJson(CloudSettingImpl setting) {
        try {
            JSONObject obj = new JSONObject();
            // JSONObject.put with a null value drops the key, and fromJson's isNull check treats a
            // missing key as null. So a null value or domain reads back as null.
            obj.put("value", setting.mValue);
            obj.put("scope", setting.mEffectScope == null ? 0 : setting.mEffectScope.toValue());
            obj.put("version", setting.mVersion);
            obj.put("domain", setting.mDomainId);
            obj.put("openId", setting.mOpenId);
            return obj.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static CloudSettingImpl fromJson(String module, String key, String json) {
        // A missing entry or unparsable JSON gives null. optInt and optLong return 0 for missing
        // fields, so a missing scope reads as UNKNOWN.
        if (json == null) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            CloudSettingImpl setting = new CloudSettingImpl();
            setting.mModule = module;
            setting.mKey = key;
            setting.mValue = obj.isNull("value") ? null : obj.getString("value");
            setting.mEffectScope = CloudSetting.EffectScopeType.fromValue(obj.optInt("scope"));
            setting.mVersion = obj.optLong("version");
            setting.mDomainId = obj.isNull("domain") ? null : obj.optString("domain");
            setting.mOpenId = obj.optLong("openId");
            return setting;
        } catch (JSONException e) {
            return null;
        }
    }
}
