/*
 * Singleton wrapper over the app's default SharedPreferences that adds typed getters and setters.
 * init must be called with a Context first. Until then every setter does nothing and every getter
 * returns 0, false or an empty string, whatever defaultValue is passed. The preferences object is
 * fetched once and cached, and all writes go through apply, which chooses the editor call by API
 * level.
 */
package com.alibaba.wukong.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * 提供一些SharedPreferences相关操作
 */
public class PrefsTools {
    /**
     * Set only by init; null means not yet initialised.
     */
    private Context mContext;
    /**
     * Cached after the first lookup and reset to null whenever the context is missing.
     */
    private SharedPreferences mDefaultPrefs = null;

    /**
     * The holder class builds the instance on the first getInstance call.
     */
    static class PrefsHolder {
        public static PrefsTools INSTANCE = new PrefsTools();
    }

    private PrefsTools() {
    }

    /**
     * 获取PrefsTools的实例
     *
     * @return PrefsTools的实例
     */
    public static PrefsTools getInstance() {
        return PrefsHolder.INSTANCE;
    }

    /**
     * Calling init again with another Context does not replace an already cached preferences
     * object, because the cache is returned for as long as a context is set.
     */
    public void init(Context context) {
        mContext = context;
    }
    /**
     * 获取默认的SharedPreferences, 请务必在OnCreate里调用init进行初始化调用后使用
     *
     * @return The default SharedPreferences instance.
     */
    public SharedPreferences getDefaultPreferences() {
        // Without a context the cache is dropped and null is returned, which every typed accessor
        // treats as a signal to do nothing.
        if (mContext == null) {
            mDefaultPrefs = null;
            return null;
        }
        if (mDefaultPrefs != null) {
            return mDefaultPrefs;
        }
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mDefaultPrefs;
    }

    /**
     * Each setter call opens its own editor and applies it, so every call is a separate write.
     */
    public void setInt(String key, int value) {
        if (getDefaultPreferences() == null) {
            return;
        }
        SharedPreferences.Editor editor = getDefaultPreferences().edit();
        editor.putInt(key, value);
        apply(editor);
    }

    /**
     * 获取int型的SharedPreferences值
     *
     * @param key          the name of the preference to retrieve.
     * @param defaultValue value to return if this preference does not exist.
     * @return the preference value if it exists, or defValue.
     */
    public int getInt(String key, int defaultValue) {
        SharedPreferences prefs = getDefaultPreferences();
        if (prefs == null) {
            return 0;
        }
        return prefs.getInt(key, defaultValue);
    }

    /**
     * 保存long值
     *
     * @param key   SharedPreferences中的key
     * @param value 要保存的值
     */
    public void setLong(String key, long value) {
        SharedPreferences prefs = getDefaultPreferences();
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        apply(editor);
    }

    /**
     * 获取long型的SharedPreferences值
     *
     * @param key          the name of the preference to retrieve.
     * @param defaultValue value to return if this preference does not exist.
     * @return the preference value if it exists, or defValue.
     */
    public long getLong(String key, long defaultValue) {
        SharedPreferences prefs = getDefaultPreferences();
        if (prefs == null) {
            return 0;
        }
        return prefs.getLong(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences prefs = getDefaultPreferences();
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        apply(editor);
    }

    /**
     * 获取boolean型的SharedPreferences值
     *
     * @param key          the name of the preference to retrieve.
     * @param defaultValue value to return if this preference does not exist.
     * @return the preference value if it exists, or defValue.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences prefs = getDefaultPreferences();
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * 保存String值
     *
     * @param key   SharedPreferences中的key
     * @param value 要保存的值
     */
    public void setString(String key, String value) {
        // An empty key or a null value is ignored, so this method cannot store or clear a null
        // string.
        if (TextUtils.isEmpty(key) || (value == null)) {
            return;
        }
        SharedPreferences prefs = getDefaultPreferences();
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        apply(editor);
    }

    /**
     * 获取String型的SharedPreferences值
     *
     * @param key          the name of the preference to retrieve.
     * @param defaultValue value to return if this preference does not exist.
     * @return the preference value if it exists, or defValue.
     */
    public String getString(String key, String defaultValue) {
        SharedPreferences prefs = getDefaultPreferences();
        if (prefs == null) {
            return "";
        }
        return prefs.getString(key, defaultValue);
    }

    /**
     * From API 9 the editor's asynchronous apply is used, otherwise the synchronous commit;
     * neither result is passed back to the caller.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void apply(SharedPreferences.Editor editor) {
        if (AndroidTools.isCompatibleApiLevel(Build.VERSION_CODES.GINGERBREAD)) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
