/*
 * Keeps an in-memory, access-ordered cache of at most 512 user records in front of a UserDatabase,
 * filled lazily on first use, and writes every change through to the database. Each public method
 * other than the constructor takes the one write lock and calls ensureLoaded, which fills the map
 * from up to 512 stored users. It then reads or changes entries through getCachedUser, which falls
 * back to the database on a miss. Changes are written to the database and, on success, reported
 * through UserEventDispatcher, some only when IMConstants.USER_AVAILABLE is set. clear empties the
 * map and resets the loaded flag, so the next call reloads it.
 */
package com.alibaba.wukong.im;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class UserCache {

    /**
     * Upper bound on cached entries, and also how many rows ensureLoaded asks the database for.
     */
    private final int capacity = 512;
    /**
     * Only the write half of this lock is ever taken, including by the lookups, so all access to
     * the map and the loaded flag is serialised.
     */
    private ReadWriteLock lock;

    /**
     * Access-ordered map from openId to user; the least recently used entry is dropped once it
     * holds more than capacity users.
     */
    private LinkedHashMap<Long, UserImpl> userMap;
    private UserDatabase userDao;

    /**
     * False until ensureLoaded has run since construction or the last clear.
     */
    private boolean loaded = false;

    public UserCache() {
        this.lock = new ReentrantReadWriteLock();
        this.userDao = new UserDatabase();
        // Sizes the table so 512 entries never trigger a rehash: 512 / 0.75 = 682.67, ceil gives
        // 683, plus 1 is 684. HashMap rounds this up to 1024 buckets, whose resize threshold of
        // 768 stays above 512.
        int initialCapacity = (int) Math.ceil(capacity / (double) 0.75f) + 1;
        // The third argument true selects access order, so get as well as put moves an entry to
        // the most recently used end.
        userMap = new LinkedHashMap<Long, UserImpl>(initialCapacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, UserImpl> eldest) {
                // Called after each put; when size reaches 513 the eldest (least recently
                // accessed) entry is removed from memory only. Its database row stays, so
                // getCachedUser can load it again later.
                return size() > capacity;
            }
        };
    }

    /**
     * Drops every cached entry and marks the cache unloaded, so the next public call reloads up to
     * 512 users from the database.
     */
    public void clear() {
        try {
            this.lock.writeLock().lock();
            if (userMap != null) {
                userMap.clear();
            }
            loaded = false;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Inserts an unknown user or merges a known one, treating an equal mTag as "unchanged".
     * Returns false for null, openId 0 or a failed write, and true when the tag already matches
     * without touching the database.
     */
    public boolean saveUser(UserImpl u) {
        // Only openId 0 is rejected here; a negative id gets past this check, but getCachedUser
        // returns null for it.
        if (u == null || u.openId() == 0) {
            return false;
        }

        try {
            this.lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            // May load the user from the database and put it in the map if it was evicted or never
            // loaded.
            UserImpl user = getCachedUser(u.mOpenId);
            if (user == null) {
                int ret = userDao.insertUser(u);
                if (ret == 0) {
                    return false;
                }

                // On a miss the caller's own object becomes the cached instance, and it is cached
                // only after the insert succeeds.
                userMap.put(u.mOpenId, u);
                UserEventDispatcher.notifyUserAdded(u);
                return true;
            }

            // Equal tags mean the stored copy is current, so no write and no event happen.
            if (user.mTag == u.mTag) {
                return true;
            }

            // On a hit the cached instance is kept and its fields are copied from u, so references
            // other code holds to the cached user see the new values.
            user.copyFrom(u);
            int ret = userDao.insertUser(user);
            if (ret == 0) {
                return false;
            }

            UserEventDispatcher.notifyUserChanged(user);
            return true;

        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Batch version of saveUser that writes all new and changed users in one replaceUsers call. It
     * returns only the newly added users: null for null or empty input or a failed write, and an
     * empty list when nothing was new or changed.
     */
    public ArrayList<User> saveUsers(List<UserImpl> openUsers) {
        if (openUsers == null || openUsers.isEmpty()) {
            return null;
        }

        try {
            this.lock.writeLock().lock();
            if (!ensureLoaded()) {
                return null;
            }
            
            ArrayList<User> addList = new ArrayList<User>();
            ArrayList<User> updateList = new ArrayList<User>();
            List<UserImpl> dbList = new ArrayList<UserImpl>();

            UserImpl user;
            for (UserImpl u : openUsers) {
                 // Null entries are skipped, so a list of only nulls ends with an empty dbList and
                 // returns an empty addList.
                 if (u == null) {
                     continue;
                 }
                
                 user = getCachedUser(u.mOpenId);
                 if (user == null) {
                     // New users go into the map before the batch write, which lets a later
                     // duplicate openId in the same list find this entry. For example, two entries
                     // with id 7 and different tags give one add plus one update of the same
                     // object.
                     userMap.put(u.mOpenId, u);
                     addList.add(u);
                     dbList.add(u);
                     continue;
                 }
                
                 // Same tag means unchanged: the user is neither written nor reported.
                 if (user.mTag == u.mTag) {
                     continue;
                 }
                
                 user.copyFrom(u);
                 updateList.add(user);
                 dbList.add(user);
            }
            
            // Skips the database call entirely when every entry was null or unchanged.
            if (dbList.isEmpty()) {
                return addList;
            }
            
            int ret = userDao.replaceUsers(dbList);
            // Any count of zero or below is treated as failure and no events are sent.
            if (ret <= 0) {
                return null;
            }

            if (!addList.isEmpty()) {
                UserEventDispatcher.notifyUsersAdded(addList);
            }
            if (!updateList.isEmpty()) {
                // Changed users are reported through onChanged, while saveUser reports single
                // changes through notifyUserChanged.
                UserEventDispatcher.onChanged(updateList);
            }

            return addList;
        } finally {
            this.lock.writeLock().unlock();
        }
    }



    /**
     * 批量更新用户的备注名、备注名拼音、备注语音和备注扩展信息
     */
    public ArrayList<User> updateAliases(List<User> openUsers) {
        // Returns null for null or empty input, when loading fails, or when the batch write
        // reports zero or fewer rows.
        if (openUsers == null || openUsers.isEmpty()) {
            return null;
        }

		try {
            this.lock.writeLock().lock();
            if (!ensureLoaded()) {
                return null;
            }
            ArrayList<User> addList = new ArrayList<User>();
            ArrayList<User> updateList = new ArrayList<User>();

            List<UserImpl> dbList = new ArrayList<UserImpl>();

            UserImpl user;
            // Unknown users are added whole and must be UserImpl instances, because of the casts
            // below. Known users only have their four alias-related fields overwritten, with no
            // tag or equality check, so every known user counts as updated.
            for (User u : openUsers) {
                if (u == null) {
                    continue;
                }

                user = getCachedUser(u.openId());

                if (user == null) {
                    userMap.put(u.openId(), (UserImpl)u);
                    addList.add(u);
                    dbList.add((UserImpl)u);
                    continue;
                }

                user.mAlias = u.alias();
                user.mAliasPinyin = u.aliasPinyin();
                user.mRemarkSound = u.remarkSound();
                user.remarkExtensionMap = u.remarkExtension();

                updateList.add(user);
                dbList.add(user);
            }

            // Holds the added users followed by the updated ones, and is returned empty when
            // nothing needs writing.
            ArrayList<User> tmpUserList = new ArrayList<User>();
            if (dbList.isEmpty()) {
                return tmpUserList;
            }

            int ret = userDao.replaceUsers(dbList);
            if (ret <= 0) {
                return null;
            }

            // The add and change events depend on USER_AVAILABLE, but the alias-changed event
            // below is sent in every successful case.
            if (IMConstants.USER_AVAILABLE && !addList.isEmpty()) {
                UserEventDispatcher.notifyUsersAdded(addList);
            }

            if (IMConstants.USER_AVAILABLE && !updateList.isEmpty()) {
                UserEventDispatcher.onChanged(updateList);
            }

            tmpUserList.addAll(addList);
            tmpUserList.addAll(updateList);
            UserEventDispatcher.notifyUsersAliasChanged(tmpUserList);

            return tmpUserList;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Single lookup that returns null for ids of zero or below. A cache miss is filled from the
     * database by getCachedUser.
     */
    public UserImpl getUser(long openId) {
        if (openId <= 0) {
            return null;
        }

        try {
            // The write lock is needed even for a read: get on an access-ordered map reorders
            // entries, and a miss may insert a row loaded from the database.
            this.lock.writeLock().lock();
            if (!ensureLoaded()) {
                return null;
            }

            return getCachedUser(openId);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Result keeps the input order but leaves out null ids and ids found neither in memory nor in
     * the database, so it can be shorter than the input. It is empty, not null, when none match.
     */
    public List<UserImpl> getUsers(List<Long> openIdList) {
        if (openIdList == null || openIdList.isEmpty()) {
            return null;
        }

        try {
            this.lock.writeLock().lock();
            if (!ensureLoaded()) {
                return null;
            }
            
            List<UserImpl> users = new ArrayList<UserImpl>();
             
            UserImpl user;
            for(Long id : openIdList) {
                if (id == null) {
                    continue;
                }
                
                user = getCachedUser(id);
                if (user != null) {
                    users.add(user);
                }
            }

            return users;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Looks in the cache first with a linear scan, then falls back to the database and caches what
     * it finds there. Returns null for an empty number or no match.
     */
    public UserImpl getUserByMobile(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return null;
        }

        try {
            this.lock.writeLock().lock();
            if (!ensureLoaded()) {
                return null;
            }
            
            UserImpl ret = findCachedByMobile(mobile);
            if (ret != null) {
                return ret;
            }
            
            ret = userDao.getUserByMobile(mobile);
            if (ret == null) {
                return null;
            }

            Log.i(UserCache.class.getSimpleName(), "user cache & db is out of sync in queryUserByMobile");
            // Caching the database result means a later lookup of the same number is served from
            // memory; this put may evict the eldest entry.
            userMap.put(ret.openId(), ret);
            return ret;
          
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * For each number, a cache hit is used as is, a database hit is cached and used, and a number
     * found nowhere is skipped. Results therefore follow input order but may be fewer, and a
     * number shared by two users yields only the first match.
     */
    public List<UserImpl> getUsersByMobiles(List<String> mobiles) {
        if (mobiles == null || mobiles.isEmpty()) {
            return null;
        }

        try {
            this.lock.writeLock().lock();
            if (!ensureLoaded()) {
                return null;
            }
            
            List<UserImpl> userList = new ArrayList<UserImpl>();
            
            UserImpl ret;
            for (String mobile : mobiles) {  
                ret = findCachedByMobile(mobile);
                if (ret != null) {
                    userList.add(ret);
                    continue;
                }

                ret = userDao.getUserByMobile(mobile);
                if (ret == null) {
                    continue;
                }

                Log.i(UserCache.class.getSimpleName(), "user cache & db is out of sync in queryUserByMobiles");
                userMap.put(ret.openId(), ret);
                userList.add(ret);
            }
            
            return userList;
        } finally {
            this.lock.writeLock().unlock();
        }
    }
    
    /**
     * Scans every cached value, so cost grows with the map size (up to 512). Returns the first
     * user whose mobile equals the argument, or null.
     */
    private UserImpl findCachedByMobile(String mobile) {
        UserImpl u = null;
        if (TextUtils.isEmpty(mobile)) {
            return u ;
        }
        
        Iterator<UserImpl> iterator = userMap.values().iterator();
        while (iterator.hasNext()) {
            u = iterator.next();
            if (mobile.equals(u.mobile())) {
                // Iterating values does not change access order, so this get marks the match as
                // recently used. It is safe to do during iteration only because the method returns
                // right after it.
                u = userMap.get(u.openId());
                return u;
            }
        }
        
        return null;
    }

    /**
     * Every single-field setter below follows the same order: validate, find the user, return true
     * early if the value is unchanged, write the database, and only then change the cached object
     * and send a change event. A failed write leaves memory untouched.
     */
    public boolean setAvatar(long openId, String avatar) {
        // An empty avatar is rejected, so this cannot clear the field.
        if (openId <= 0 || TextUtils.isEmpty(avatar)) {
            return false;
        }

        try {
            this.lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            UserImpl user = getCachedUser(openId);
            // Unknown users are not created here, unlike setAlias and the remark setters further
            // down.
            if (user == null) {
                return false;
            }

            if (TextUtils.equals(avatar, user.mAvatar)) {
                return true;
            }

            ContentValues values = new ContentValues();
            values.put("avatar", avatar);

            int ret = userDao.updateUser(openId, values);
            if (ret == 0) {
                return false;
            }

            user.mAvatar = avatar;
            UserEventDispatcher.notifyUserChanged(user);
            return true;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Same pattern as setAvatar, for the nickname column; an empty name is rejected.
     */
    public boolean setNickname(long openId, String name) {
        if (openId <= 0 || TextUtils.isEmpty(name)) {
            return false;
        }

        try {
            this.lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            UserImpl user = getCachedUser(openId);
            if (user == null) {
                return false;
            }

            if (TextUtils.equals(name, user.mNickname)) {
                return true;
            }

            ContentValues values = new ContentValues();
            values.put("nickname", name);

            int ret = userDao.updateUser(openId, values);
            if (ret == 0) {
                return false;
            }

            user.mNickname = name;
            UserEventDispatcher.notifyUserChanged(user);
            return true;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Same pattern as setAvatar, for the remark column; an empty remark is rejected, although
     * setProfile accepts one.
     */
    public boolean setRemark(long openId, String remark) {
        if (openId <= 0 || TextUtils.isEmpty(remark)) {
            return false;
        }

        try {
            this.lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            UserImpl user = getCachedUser(openId);
            if (user == null) {
                return false;
            }

            if (TextUtils.equals(remark, user.mRemark)) {
                return true;
            }

            ContentValues values = new ContentValues();
            values.put("remark", remark);

            int ret = userDao.updateUser(openId, values);
            if (ret == 0) {
                return false;
            }

            user.mRemark = remark;
            UserEventDispatcher.notifyUserChanged(user);
            return true;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Merges ext into the user's existing extension map rather than replacing it, then stores the
     * whole map as JSON in the ext column. There is no unchanged check, so a database write
     * happens on each valid call.
     */
    public boolean setExtensionMap(long openId, Map<String, String> ext) {
        if (openId <= 0 || ext == null || ext.isEmpty()) {
            return false;
        }

        try {
            this.lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            UserImpl user = getCachedUser(openId);
            if (user == null) {
                return false;
            }

            if (user.mExtension == null) {
                user.mExtension = new HashMap<String, String>();
            }
            // The merge happens in memory before the write, so keys from ext are already in the
            // cached map when updateUser runs.
            user.mExtension.putAll(ext);

            ContentValues values = new ContentValues();
            values.put("ext", Utils.toJson(user.mExtension));

            int ret = userDao.updateUser(openId, values);
            if (ret == 0) {
                return false;
            }

            UserEventDispatcher.notifyUserChanged(user);
            return true;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Sets one extension key. When the key already holds this value it returns true without
     * writing; otherwise it stores the full map as JSON.
     */
    public boolean setExtension(long openId, String key, String value) {
        if (openId <= 0 || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return false;
        }

        try {
            this.lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            UserImpl user = getCachedUser(openId);
            if (user == null) {
                return false;
            }

            // A user with no extension map skips the equality check and always writes.
            if (user.mExtension != null) {
                String val = user.mExtension.get(key);
                if (TextUtils.equals(val, value)) {
                    return true;
                }
            }

            if (user.mExtension == null) {
                user.mExtension = new HashMap<String, String>();
            }
            user.mExtension.put(key, value);

            ContentValues values = new ContentValues();
            values.put("ext", Utils.toJson(user.mExtension));

            int ret = userDao.updateUser(openId, values);
            if (ret == 0) {
                return false;
            }

            UserEventDispatcher.notifyUserChanged(user);
            return true;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Changes only the profile fields that are given and differ from the cached values, then sends
     * them in one update. Gender and birthday are skipped when null, nickname and city when empty,
     * and remark only when null, so an empty remark clears it.
     */
    public boolean setProfile(long openId, User.Gender gender, Long birthday, String nickname, String remark, String city) {
        if (openId <= 0) {
            return false;
        }

        try {
            this.lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            UserImpl user = getCachedUser(openId);
            if (user == null) {
                return false;
            }

            ContentValues values = new ContentValues();

            // Each field is written to the cached user while values is being built, before the
            // database call. For example, the same gender plus a new nickname gives values with
            // only a nickname entry.
            if (gender != null && user.mGender != gender.typeValue()) {
                values.put("gender", gender.typeValue());
                user.mGender = gender.typeValue();
            }

            if (birthday != null && user.mBirthday != birthday.longValue()) {
                values.put("birthday", birthday);
                user.mBirthday = birthday;
            }

            if (!TextUtils.isEmpty(nickname) && !TextUtils.equals(user.mNickname, nickname)) {
                values.put("nickname", nickname);
                user.mNickname = nickname;
            }

            if (remark != null && !TextUtils.equals(user.mRemark, remark)) {
                values.put("remark", remark);
                user.mRemark = remark;
            }

            if (!TextUtils.isEmpty(city) && !TextUtils.equals(user.mCity, city)) {
                values.put("city", city);
                user.mCity = city;
            }

            // updateUser is reached even when no field changed, with an empty ContentValues.
            int ret = userDao.updateUser(openId, values);
            if (ret == 0) {
                return false;
            }

            UserEventDispatcher.notifyUserChanged(user);
            return true;
        } finally {
            this.lock.writeLock().unlock();
        }
    }


    /**
     *  更新用户备注名
     *  @param openId           用户openId
     *  @param remarkSal        别名
     *  @param remarkSalPinyin  拼音
     */
    public boolean setAlias(long openId, String remarkSal, String remarkSalPinyin) {
        // Unlike the setters above, an unknown user is created here as a new record holding only
        // the openId and alias fields. Returns false when the alias is unchanged or a write fails.
        if (openId <= 0) {
            return false;
        }
        try {
            this.lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            UserImpl user = getCachedUser(openId);
            if (user == null) {
                user = new UserImpl();
                user.mOpenId = openId;
                user.mAlias = remarkSal;
                user.mAliasPinyin = remarkSalPinyin;

                int ret = userDao.insertUser(user);
                // The stub is cached only after the insert succeeds.
                if (ret == 0) {
                    Log.e("IM_DEBUG", "Cache:db merge失败");
                    return false;
                }

                userMap.put(user.mOpenId, user);
                if (IMConstants.USER_AVAILABLE) {
                    UserEventDispatcher.notifyUserAdded(user);
                }
            } else {
                // 接收到用户更新event中，备注名与当前用户备注名相同，则不继续更新
                if (TextUtils.equals(remarkSal, user.alias())) {
                    Log.e("IM_DEBUG", "Cache:新旧值一样无需更新");
                    return false;
                }

                ContentValues values = new ContentValues();
                values.put("alias", remarkSal);
                values.put("aliasPinyin", remarkSalPinyin);

                int ret = userDao.updateUser(openId, values);
                if (ret == 0) {
                    Log.e("IM_DEBUG", "Cache:持久化到DB失败");
                    return false;
                }

                user.mAlias = remarkSal;
                user.mAliasPinyin = remarkSalPinyin;
                if (IMConstants.USER_AVAILABLE) {
                    UserEventDispatcher.notifyUserChanged(user);
                }
            }
            Log.d("IM_DEBUG", "Cache:通知APP备注名更新成功");

            // Sent on both the insert and the update path, whether or not USER_AVAILABLE is set.
            UserEventDispatcher.notifyUserAliasChanged(user);
            return true;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Same create-or-update flow as setAlias, for the remark sound field; an equal value returns
     * false.
     */
    public boolean setRemarkSound(long openId, String remarkSound) {
        if (openId <= 0) {
            return false;
        }

        try {
            this.lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            UserImpl user = getCachedUser(openId);
            if (user == null) {
                user = new UserImpl();
                user.mOpenId = openId;
                user.mRemarkSound = remarkSound;

                int ret = userDao.insertUser(user);

                if (ret == 0) {
                    Log.e("IM_DEBUG", "Cache:db merge失败");
                    return false;
                }
                userMap.put(user.mOpenId, user);

                if (IMConstants.USER_AVAILABLE) {
                    UserEventDispatcher.notifyUserAdded(user);
                }
            } else {
                // 接收到用户更新event中，备注语音与当前用户备注语音相同，则不继续更新
                if (TextUtils.equals(remarkSound, user.remarkSound())) {
                    Log.e("IM_DEBUG", "Cache:新旧值一样无需更新");
                    return false;
                }

                ContentValues values = new ContentValues();
                values.put("remarkSound", remarkSound);

                int ret = userDao.updateUser(openId, values);
                if (ret == 0) {
                    Log.e("IM_DEBUG", "Cache:持久化到DB失败");
                    return false;
                }

                user.mRemarkSound = remarkSound;

                if (IMConstants.USER_AVAILABLE) {
                    UserEventDispatcher.notifyUserChanged(user);
                }
            }

            UserEventDispatcher.notifyUserAliasChanged(user);
            return true;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Replaces the remark extension map as a whole, unlike setExtensionMap, which merges. An
     * unknown user is created holding only this map, and a known user is always written, since
     * there is no equality check.
     */
    public boolean setRemarkExtensionMap(long openId, Map<String, String> remarkExtension) {
        if (openId <= 0) {
            return false;
        }

        try {
            this.lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            UserImpl user = getCachedUser(openId);
            if (user == null) {
                user = new UserImpl();
                user.mOpenId = openId;
                user.remarkExtensionMap = remarkExtension;

                int ret = userDao.insertUser(user);
                if (ret == 0) {
                    Log.e("IM_DEBUG", "Cache:db merge失败");
                    return false;
                }

                userMap.put(user.mOpenId, user);
                if (IMConstants.USER_AVAILABLE) {
                    UserEventDispatcher.notifyUserAdded(user);
                }
            } else {
                ContentValues values = new ContentValues();
                // The map argument is stored as given, so the cached user holds the caller's own
                // map object after the update.
                values.put("remarkExt", Utils.toJson(remarkExtension));
                int ret = userDao.updateUser(openId, values);
                if (ret == 0) {
                    Log.e("IM_DEBUG", "Cache:持久化到DB失败");
                    return false;
                }

                user.remarkExtensionMap = remarkExtension;

                if (IMConstants.USER_AVAILABLE) {
                    UserEventDispatcher.notifyUserChanged(user);
                }

            }

            UserEventDispatcher.notifyUserAliasChanged(user);
            return true;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Sets one remark extension key, creating the user if unknown. The value may be empty, and it
     * returns false when the key already holds an equal non-null value.
     */
    public boolean setRemarkExtension(long openId, String key, String value) {
        if (openId <= 0 || TextUtils.isEmpty(key)) {
            return false;
        }

        try {
            this.lock.writeLock().lock();
            if (!ensureLoaded()) {
                return false;
            }

            UserImpl user = getCachedUser(openId);
            if (user == null) {
                user = new UserImpl();
                user.mOpenId = openId;
                if (user.remarkExtensionMap == null) {
                    user.remarkExtensionMap = new HashMap<String, String>();
                }
                user.remarkExtensionMap.put(key, value);

                int ret = userDao.insertUser(user);
                if (ret == 0) {
                    Log.e("IM_DEBUG", "Cache:db merge失败");
                    return false;
                }

                userMap.put(user.mOpenId, user);
                if (IMConstants.USER_AVAILABLE) {
                    UserEventDispatcher.notifyUserAdded(user);
                }
            } else {
                if (user.remarkExtensionMap == null) {
                    user.remarkExtensionMap = new HashMap<String, String>();
                }
                // Puts the value unless the current value is non-null and equal; a null stored
                // value compared with a null argument still counts as a change.
                if (!(user.remarkExtensionMap.get(key) != null && user.remarkExtensionMap.get(key).equals(value))) {
                    user.remarkExtensionMap.put(key, value);
                } else {
                    return false;
                }

                ContentValues values = new ContentValues();
                values.put("remarkExt", Utils.toJson(user.remarkExtensionMap));
                int ret = userDao.updateUser(openId, values);
                if (ret == 0) {
                    Log.e("IM_DEBUG", "Cache:持久化到DB失败");
                    return false;
                }

                if (IMConstants.USER_AVAILABLE) {
                    UserEventDispatcher.notifyUserChanged(user);
                }

            }

            UserEventDispatcher.notifyUserAliasChanged(user);
            return true;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Every lookup above goes through here: ids of zero or below give null without touching the
     * database. On a memory miss the user is loaded by openId and cached, which can evict the
     * eldest entry.
     */
    private UserImpl getCachedUser(long openId) {
        if (openId <= 0) {
            return null;
        }

        UserImpl user = userMap.get(openId);
        if (user == null) {
            Log.v(UserCache.class.getSimpleName(), "memory cache & db is out of sync");
            user = userDao.getUserByOpenId(openId);
            if (user != null) {
                userMap.put(openId, user);
            }
        }

        return user;
    }

    /**
     * Fills the map at most once per load cycle: it fetches up to capacity users, clears any
     * entries first so the map mirrors that result, and sets loaded. It returns true after
     * loading, and callers must hold the write lock.
     */
    private boolean ensureLoaded() {
        if (!loaded) {
            List<UserImpl> userList = userDao.getUsers(capacity);

            if (userMap != null) {
                userMap.clear();
            }

            if (userList != null) {
                for (UserImpl user : userList) {
                    // Each put may reorder or evict entries, but because the query is limited to
                    // capacity rows the map ends up holding at most 512 users.
                    userMap.put(user.openId(), user);
                }
            }

            loaded = true;
        }

        return true;
    }
}
