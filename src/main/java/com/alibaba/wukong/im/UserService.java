package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.util.List;
import java.util.Map;

/**
 * Users: the current user's profile, other users' profiles by open id or mobile, and the aliases
 * (remark name, remark sound, remark extension) the current user gives them.
 */
public interface UserService {

    /** Sets the current user's avatar: a URL, or a local file that is uploaded first. */
    void updateAvatar(Callback<Void> callback, String avatar);

    void updateNickname(Callback<Void> callback, String nickName);

    void updateRemark(Callback<Void> callback, String remark);

    void updateExtension(Callback<Void> callback, String key, String value);

    void updateExtension(Callback<Void> callback, Map<String, String> extension);

    void updateNickAndAvatar(Callback<Void> callback, String nickname, String avatar);

    void updateProfile(Callback<Void> callback, User.Gender gender, Long birthday,
                       String nickname, String remark, String city);

    void getUser(Callback<User> callback, Long openId);

    void listUsers(Callback<List<User>> callback, List<Long> openIds);

    void getUser(Callback<User> callback, String mobile);

    void listUsers(Callback<List<User>> callback, List<String> mobiles, boolean isCreateNew);

    void updateAlias(Callback<User> callback, long openId, String alias);

    void updateRemarkSound(Callback<User> callback, long openId, String remarkSound);

    void updateRemarkExtension(Callback<User> callback, long openId, String key, String value);

    void updateRemarkExtension(Callback<User> callback, long openId, Map<String, String> extension);

    /** Fetches every alias the current user has given. */
    void fetchUsersRemark(Callback<List<User>> callback);

    /** Refreshes the profiles whose version (open id to version) is newer than the stored one. */
    void updateUsers(Map<Long, Long> mapOpenIdAndTag);

    void addUserListener(UserListener userListener);

    void removeUserListener(UserListener userListener);
}
