/*
 * A mutable User value built from three sources: a stored UserEntry, a server ProfileModel, or an
 * AliasModel. Each factory fills only the fields its source carries and leaves the rest at their
 * defaults. copyFrom overwrites the profile fields but not the alias fields. Identity rests solely
 * on mOpenId: equals and hashCode ignore every other field.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.idl.user.models.AliasModel;
import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.alibaba.wukong.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Implémentation de l'interface User
 */
public class UserImpl implements User, Serializable {

    /**
     * mOpenId is the only field equals and hashCode use.
     */
    public long mOpenId;

    /**
     * mTag is exposed through version().
     */
    public long mTag;

    public String mNickname;

    protected String mNicknamePinyin;

    public int mGender;

    public String mAvatar;

    public String mRemark;

    public long mBirthday;

    public String mCity;

    /**
     * fromProfileModel fills this field from the model's stateCode.
     */
    public String mCountryCode;

    public String mMobile;

    protected boolean active;

    /**
     * This map comes from Utils.fromJson and may be null; extension() returns this same map, so a
     * caller that changes it changes this user.
     */
    public Map<String, String> mExtension;

    /**
     * The alias fields are set only by fromUserEntry and fromAliasModel, and copyFrom leaves them
     * untouched.
     */
    public String mAlias;
    public String mAliasPinyin;
    public String mRemarkSound;
    /**
     * fromAliasModel stores the model's own map here, not a copy.
     */
    public Map<String, String> remarkExtensionMap;

    @Override
    public long openId() {
        return mOpenId;
    }

    @Override
    public long version() {
        return mTag;
    }

    @Override
    public String nickname() {
        return mNickname;
    }

    @Override
    public String nicknamePinyin() {
        return mNicknamePinyin;
    }

    @Override
    public int gender() {
        return mGender;
    }

    @Override
    public String avatar() {
        return mAvatar;
    }

    @Override
    public String remark() {
        return mRemark;
    }

    @Override
    public long birthday() {
        return mBirthday;
    }

    @Override
    public String city() {
        return mCity;
    }

    @Override
    public String countryCode() {
        return mCountryCode;
    }

    @Override
    public String mobile() {
        return mMobile;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String extension(String key) {
        // Returns null both when there is no map and when the key is absent.
        return mExtension == null ? null : mExtension.get(key);
    }

    @Override
    public Map<String, String> extension() {
        // Both branches yield mExtension itself, so this returns null or the live map.
        return mExtension == null ? null : mExtension;
    }

    @Override
    public String alias() {
        return mAlias;
    }


    @Override
    public String aliasPinyin() {
        return mAliasPinyin;
    }

    @Override
    public String remarkSound() {
        return mRemarkSound;
    }

    @Override
    public String remarkExtension(String key) {
        return remarkExtensionMap == null ? null : remarkExtensionMap.get(key);
    }

    @Override
    public Map<String, String> remarkExtension() {
        return remarkExtensionMap == null ? null : remarkExtensionMap;
    }

    /**
     * Returns null for a null entry; otherwise it fills every profile and alias field, parsing the
     * two JSON extension strings.
     */
    protected static UserImpl fromUserEntry(UserEntry entry) {
        UserImpl user = null;
        if (entry != null) {
            user = new UserImpl();

            user.mOpenId = entry.mOpenId;
            user.mTag = entry.mTag;

            user.mNickname = entry.mNickname;
            user.mNicknamePinyin = entry.mNicknamePinyin;
            user.mGender = entry.mGender;
            user.mAvatar = entry.mAvatar;
            user.mRemark = entry.mRemark;
            user.mBirthday = entry.mBirthday;
            user.mCity = entry.mCity;
            user.mCountryCode = entry.mCountryCode;
            user.mMobile = entry.mMobile;
            // Only the stored value 1 counts as active; 0, 2 or any other value gives false.
            user.active = entry.mIsActive == 1;
            user.mExtension = Utils.fromJson(entry.mExtension);

            user.mAlias = entry.mAlias;
            user.mAliasPinyin = entry.mAliasPinyin;
            user.mRemarkSound=entry.mRemarkSound;
            user.remarkExtensionMap = Utils.fromJson(entry.mRemarkExtension);
        }

        return user;
    }

    /**
     * Returns null for a null model; it leaves the alias fields (mAlias, mAliasPinyin,
     * mRemarkSound, remarkExtensionMap) null.
     */
    protected static UserImpl fromProfileModel(ProfileModel model) {
        UserImpl user = null;
        if (model != null) {
            user = new UserImpl();

            user.mOpenId = Utils.longValue(model.openId);
            user.mTag = Utils.longValue(model.ver);

            user.mNickname = model.nick;
            user.mNicknamePinyin = model.nickPinyin;
            user.mGender = Utils.intValue(model.gender);
            user.mAvatar = model.avatar;
            user.mRemark = model.remark;
            user.mBirthday = Utils.longValue(model.dob);
            user.mCity = model.city;
            user.mCountryCode = model.stateCode;
            user.mMobile = model.mobile;
            user.active=model.isActive;
            user.mExtension = Utils.fromJson(model.extension);
        }

        return user;
    }

    /**
     * Only the open id and the alias fields are set, so the profile fields keep their defaults,
     * for example mTag 0, a null mNickname and active false.
     */
    protected static UserImpl fromAliasModel(AliasModel model) {
        UserImpl user = null;
        if (model != null) {
            user = new UserImpl();

            user.mOpenId = Utils.longValue(model.openId);
            user.mAlias = model.alias;
            user.mAliasPinyin=model.pinyin;
            user.mRemarkSound=model.audio;
            user.remarkExtensionMap = model.extension;
        }

        return user;
    }

    /**
     * A null source is ignored; the extension map is copied into a new HashMap, so later changes
     * to the source's map do not reach this user.
     */
    public void copyFrom(UserImpl object) {
        if (object != null) {
            mOpenId = object.mOpenId;
            mTag = object.mTag;

            mNickname = object.mNickname;
            mNicknamePinyin = object.mNicknamePinyin;
            mGender = object.mGender;
            mAvatar = object.mAvatar;
            mRemark = object.mRemark;
            mBirthday = object.mBirthday;
            mCity = object.mCity;
            mCountryCode = object.mCountryCode;
            mMobile = object.mMobile;
            active = object.active;
            mExtension = object.mExtension == null ? null : new HashMap<String, String>(object.mExtension);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances with the same open id are equal even if their nicknames differ, and other
        // User implementations are never equal to this one.
        boolean result = true;

        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else {
            if (obj instanceof UserImpl) {
                UserImpl other = (UserImpl)obj;
                if (other.openId() != this.mOpenId) {
                    result = false;
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;

        // Folds the 64-bit id into an int; for an open id of 1 the result is 31 * 17 + 1 = 528,
        // and equal ids always hash alike.
        result = prime * result + (int) (this.mOpenId ^ (this.mOpenId >>> 32));
        return result;
    }
}
