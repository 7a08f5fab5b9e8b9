/*
 * Handles pushed follow updates. Each non-null model becomes a FollowImpl. Listeners are told
 * about the batch first through FollowNotifier, and the batch is then written with
 * FollowCache.bulkMerge. The number of rows written is used only for the trace log, and listeners
 * get the batch whether or not the write succeeds.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.idl.relation.models.FollowModel;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.sync.SyncReceiveHandler;
import com.alibaba.wukong.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注更新的推送
 */
public class FollowPushHandler extends SyncReceiveHandler<FollowModel> {

    public FollowPushHandler() {
        super(2503, FollowModel.class);
    }

    @Override
    public void onReceived(List<FollowModel> objects) {

        TraceWrapper trace = null;
        try {

            // The trace starts before the empty check, so an empty push is still recorded as an
            // error.
            trace = TraceLog.beginTrace("[PUSH] follow rev");

            if (objects == null || objects.size() == 0 || objects.isEmpty()) {
                trace.error("[PUSH] models empty");
                return;
            }

            List<FollowImpl> followImpls = new ArrayList<>(objects.size());
            for (FollowModel model : objects) {
                if (model == null) {
                    continue;
                }

                FollowImpl follow = new FollowImpl();

                follow.mOpenId = model.openId;
                follow.mTag = model.tag;
                follow.status = Follow.FollowStatus.fromValue(model.status);
                follow.mLastModify = Utils.longValue(model.lastModify);

                followImpls.add(follow);
            }

            // push and callback 1
            if (followImpls.size() > 0) {
                // Copied into an ArrayList<Follow>, because a List<FollowImpl> cannot be passed
                // where a List<Follow> is expected.
                ArrayList<Follow> callbackInts = new ArrayList<Follow>(followImpls);
                FollowNotifier.onChanged(callbackInts);
            }

            // update 2
            List<FollowImpl> updates = IMModule.getInstance().getFollowCache().bulkMerge(followImpls);

            int size = updates == null ? 0 : updates.size();
            trace.info("[PUSH] update size=" + size + " models size=" + objects.size());

        } finally {

            TraceLog.closeTrace(trace);
        }
    }
}
