/*
 * Holds one follow relation: the other side's openId, the follow status, a tag and a last-modified
 * time. It is filled either by fromModel or field by field in FollowDatabase and
 * FollowPushHandler.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.idl.relation.models.FollowModel;
import com.alibaba.wukong.utils.Utils;

public class FollowImpl implements Follow {

    public long mOpenId;
    public Follow.FollowStatus status;
    public long mTag;
    public long mLastModify;

    @Override
    public int compareTo(Follow another) {
        return 0;
    }

    /**
     * A null model gives null. Each wrapped number goes through Utils.longValue before it is
     * stored in a primitive field.
     */
    public static FollowImpl fromModel(FollowModel model) {
        if(model == null) {
            return null;
        }

        FollowImpl follow = new FollowImpl();
        follow.mOpenId = Utils.longValue(model.openId);
        follow.status = Follow.FollowStatus.fromValue(model.status);
        follow.mTag = Utils.longValue(model.tag);
        follow.mLastModify = Utils.longValue(model.lastModify);

        return follow;
    }
}
