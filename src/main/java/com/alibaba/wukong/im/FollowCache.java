/*
 * Reads and writes follow relations for the current user. Every read and write goes through
 * FollowDatabase. bulkMerge writes a batch and returns the non-null items it was given. getFollow
 * looks up one relation by openId. getFollows returns a page of relations chosen by follow status.
 * bulkMerge and getFollows both hold the write side of the shared lock, so a batch write and a
 * paged read never run at the same time.
 */
package com.alibaba.wukong.im;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 请求结果的缓存对象。包含内存缓存及数据库缓存
 */
public class FollowCache {

    /**
     * Only the write side is ever taken, by bulkMerge and getFollows; getFollow reads the database
     * without locking.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    private FollowDatabase database = new FollowDatabase();

    private LinkedHashMap<Long, FollowImpl> followMap; // 最近使用的对象存放
    private final int maxSize = 512;

    public FollowCache() {
        // Sized so that maxSize entries fit under the 0.75 load factor without a rehash: ceil(512
        // / 0.75) = 683, plus 1 gives 684.
        int capacity = (int) Math.ceil(maxSize / 0.75f) + 1;
        // The third argument, true, orders entries by access, so the eldest entry is the least
        // recently used one. Through removeEldestEntry, the map drops that entry as soon as it
        // holds more than maxSize.
        followMap = new LinkedHashMap<Long, FollowImpl>(capacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, FollowImpl> eldest) {
                return size() > maxSize;
            }
        };
    }

    /**
     * 混合更新数据到缓存
     *
     * @param follows 关系网列表
     * @return 实际更新成功的关系列表
     */
    public ArrayList<FollowImpl> bulkMerge(List<FollowImpl> follows) {
        if (!isCacheEnabled()) {
            return null;
        }
        if (follows == null || follows.isEmpty()) {
            TraceLog.logError("[TAG] FollowCache bkMerge", "[CACH] Param follows null");
            return null;
        }
        TraceWrapper trace = null;
        try {
            lock.writeLock().lock();
            trace = TraceLog.beginTrace("[TAG] FollowCache bkMerge");
            trace.info("[CACH] bulk merge, sz=" + follows.size());
            // bulkReplace returns 0 both when nothing was written and when its transaction hit an
            // exception. Either case returns null instead of a list.
            int effect = database.bulkReplace(follows);

            if (effect == 0) {
                trace.error("[CACH] bulk merge err");
                return null;
            }

            // The returned list holds the caller's own non-null items, in input order, not rows
            // read back from the table.
            ArrayList<FollowImpl> changeFollows = new ArrayList<FollowImpl>();

            for (FollowImpl follow : follows) {
                if (follow != null) {
                    changeFollows.add(follow);
                }
            }

            return changeFollows;
        } finally {
            lock.writeLock().unlock();
            TraceLog.closeTrace(trace);
        }

    }

    private boolean isCacheEnabled() {
        return true;
    }

    /**
     * @param openId 关系网id
     * @return 关系对象
     */
    public FollowImpl getFollow(long openId) {
        return database.queryByOpenId(openId);
    }

    /**
     * @param offset 关系网其实偏移
     * @param count 关系网个数
     * @param status 关系类型
     */
    public List<FollowImpl> getFollows(int offset, int count, Follow.FollowStatus status) {
        List<FollowImpl> list = null;

        // A count below 1 returns null before the lock is taken or the database is touched.
        if (count < 1) {
            TraceLog.logError("[TAG] FollowCache getFollows", "[CACH] Param status=" + status.getStatus());
            return list;
        }

        try {
            lock.writeLock().lock();

            // Only these three statuses select a query; any other value leaves list null. The
            // database adds mutual-follow rows to the FOLLOWER and FOLLOWING pages.
            if(status == Follow.FollowStatus.FOLLOWER) {
                list = database.queryFollowers(offset, count);
            } else if(status == Follow.FollowStatus.FOLLOWING) {
                list = database.queryFollowings(offset, count);
            } else if(status == Follow.FollowStatus.BOTHWAY_FOLLOW) {
                list = database.queryMutualFollows(offset, count);
            }

            return list;
        } finally {
            lock.writeLock().unlock();
        }
    }

}
