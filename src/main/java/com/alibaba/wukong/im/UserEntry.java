/*
 * Describes one row of the tbuser table for the bee library. Each annotated field is a column and
 * sort fixes the column order. openId carries a unique index and mobile a non-unique one.
 * UserDatabase fills one instance, resets it with clear, and refills it for each row.
 */
package com.alibaba.wukong.im;

import com.alibaba.bee.impl.table.BaseTableEntry;
import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;

@DBTable(name = UserEntry.TABLE_NAME)
public class UserEntry extends BaseTableEntry {
    public static final String TABLE_NAME = "tbuser";

    @DBColumn(name = "openId", nullable = false,
            uniqueIndexName = "idx_user_id:1", sort = 1)
    public long mOpenId;

    @DBColumn(name = "tag", nullable = false,
            sort = 2)
    public long mTag;

    @DBColumn(name = "nickname", sort = 3)
    public String mNickname;

    @DBColumn(name = "nicknamePinyin", sort = 4)
    public String mNicknamePinyin;

    @DBColumn(name = "gender", sort = 5)
    public int mGender;

    @DBColumn(name = "avatar", sort = 6)
    public String mAvatar;

    @DBColumn(name = "remark", sort = 7)
    public String mRemark;

    @DBColumn(name = "birthday", sort = 8)
    public long mBirthday;

    @DBColumn(name = "city", sort = 9)
    public String mCity;

    @DBColumn(name = "countryCode", sort = 10)
    public String mCountryCode;

    @DBColumn(name = "mobile", indexName = "idx_user_mobile:1",
            sort = 11)
    public String mMobile;

    /**
     * Holds the active flag as 1 or 0, as written by copyToEntry; the column defaults to 0.
     */
    @DBColumn(name = "isActive", defaultValue = "0", sort = 12)
    public int mIsActive;

    @DBColumn(name = "ext", sort = 13)
    public String mExtension;

    @DBColumn(name = "alias", sort = 14)
    public String mAlias;

    @DBColumn(name = "aliasPinyin", sort = 15)
    public String mAliasPinyin;

    @DBColumn(name = "remarkSound", sort = 16)
    public String mRemarkSound;

    @DBColumn(name = "remarkExt", sort = 17)
    public String mRemarkExtension;

    /**
     * Puts every field back to its Java default, so one instance can be reused for the next row
     * without stale values.
     */
    public void clear() {
        mOpenId = 0;
        mTag = 0;
        mNickname = null;
        mNicknamePinyin = null;
        mGender = 0;
        mAvatar = null;
        mRemark = null;
        mBirthday = 0;
        mCity = null;
        mCountryCode = null;
        mMobile = null;
        mIsActive = 0;
        mExtension = null;
        mAlias = null;
        mAliasPinyin = null;
        mRemarkSound = null;
        mRemarkExtension = null;
    }
}
