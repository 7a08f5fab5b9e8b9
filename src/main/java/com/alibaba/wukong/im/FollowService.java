package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.util.List;

/**
 * Follow relations: follow and unfollow users, list the stored relations, fetch them all.
 */
public interface FollowService {

    void addFollowListener(FollowListener listener);

    void removeFollowListener(FollowListener listener);

    /** The users the current user follows, from the local store. */
    void listFollowings(int offset, long tag, int count, Callback<List<Follow>> callback);

    /** The users who follow the current user, from the local store. */
    void listFollows(int offset, long tag, int count, Callback<List<Follow>> callback);

    /** Fetches every relation from the server and stores it. */
    void fetchAllFollows(Callback<List<Follow>> callback);

    void follow(long tag, long openId, Callback<Follow> callback);

    void unfollow(long tag, long openId, Callback<Follow> callback);

    /** The stored relation with a user, or null. */
    void getStatus(long tag, long openId, Callback<Follow> callback);
}
