/*
 * Turns pushed alias records into partial user objects and applies them to the user cache. The
 * constructor registers for sync type 2501 with AliasModel as the payload class; each onReceived
 * batch becomes UserImpl objects holding only open id and remark fields, which are passed together
 * to updateAliases, all inside one trace.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.idl.user.models.AliasModel;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.sync.SyncReceiveHandler;

import java.util.ArrayList;
import java.util.List;

public class AliasPushHandler extends SyncReceiveHandler<AliasModel> {

    public AliasPushHandler() {
        super(2501, AliasModel.class);
    }

    @Override
    public void onReceived(List<AliasModel> models) {
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[PUSH] Alias rev");
            // On null or empty input it logs an error and returns early; the finally block still
            // ends the trace.
            if (models == null || models.isEmpty()) {
                trace.error("[PUSH] models empty");
                return;
            }

            List<User> users = new ArrayList<User>(models.size());
            for (AliasModel aliasModel : models) {
                // Null entries are skipped, so users can be shorter than models: three models with
                // one null yield two users.
                if (aliasModel != null) {
                    UserImpl user = new UserImpl();
                    user.mOpenId = aliasModel.openId;
                    user.mAlias = aliasModel.alias;
                    user.mAliasPinyin = aliasModel.pinyin;
                    user.mRemarkSound = aliasModel.audio;
                    user.remarkExtensionMap = aliasModel.extension;
                    users.add(user);
                }
            }

            List<User> results = IMModule.getInstance().getUserCache().updateAliases(users);
            trace.info("[PUSH] update size=" + results.size() + " models size=" + models.size());
        } finally {
            TraceLog.closeTrace(trace);
        }
    }
}
