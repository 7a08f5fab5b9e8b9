package com.alibaba.wukong.im;

import com.alibaba.wukong.auth.SyncListenerRegistry;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.sync.SyncService;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

/**
 * Takes the data sync push: a package of data goes to SyncService in order; an extra type tells that
 * the server's data ran too far ahead (1: fetch the differences, 2: the listeners fetch all again).
 */
public class ExtraPushHandler extends ReceiverMessageHandler<SyncPushModel> {

    private static final int TYPE_TOO_LONG = 1;
    private static final int TYPE_TOO_LONG2 = 2;

    public ExtraPushHandler() {
        super("sync", SyncPushModel.class);
    }

    @Override
    public void onReceived(SyncPushModel model, AckCallback ack) {
        int type = model.syncExtraType == null ? 0 : Utils.intValue(model.syncExtraType.type);
        if (type == TYPE_TOO_LONG) {
            AckUtils.ackSuccess(ack);
            SyncListenerRegistry.onTooLong();
            SyncService.getInstance().getDifference();
        } else if (type == TYPE_TOO_LONG2) {
            AckUtils.ackSuccess(ack);
            SyncListenerRegistry.onTooLong2();
        } else {
            SyncService.getInstance().processPackage(model.syncPushPackage, ack);
        }
    }
}
