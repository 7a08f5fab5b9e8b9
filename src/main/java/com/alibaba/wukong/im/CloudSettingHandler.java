/*
 * Applies cloud setting pushes. The pushed version is compared with the stored one, and if they
 * differ the pushed settings are converted and merged into CloudSettingPref on the shared
 * executor. The stored version advances only after a successful merge. The push is acknowledged as
 * a success in every case that reaches the version check.
 */
package com.alibaba.wukong.im;

import android.util.Log;

import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.setting.models.CloudSettingModel;
import com.alibaba.wukong.idl.setting.models.CloudSettingPushModel;
import com.alibaba.wukong.utils.Utils;
import com.alibaba.wukong.settings.CloudSetting;
import com.alibaba.wukong.settings.CloudSettingImpl;
import com.alibaba.wukong.settings.CloudSettingPref;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import java.util.ArrayList;
import java.util.List;

public class CloudSettingHandler extends ReceiverMessageHandler {

    public CloudSettingHandler() {
        super("setting", CloudSettingPushModel.class);
    }

    public void onCloudSettingPush(final CloudSettingPushModel model, final AckCallback ack) {
        Log.v("CloudSettingHandler", "receive CloudSettingPushModel");
        // A null model or null setting list returns with no ack at all.
        if (model == null || model.cloudSettings == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] CloudSet start");
            final CloudSettingPref cloudSettingPref = CloudSettingPref.getInstance();
            final long currentVer = cloudSettingPref.getVersion();
            final long latestVer = Utils.longValue(model.latestVersion);
            trace.infoLinked("[Push] Recv cloudset ver=" + latestVer + " current=" + currentVer, ack != null ? ack.getMid() : "");
            Log.v("CloudSettingHandler", "setting version=" + latestVer);
            // The test is equality, not ordering: with stored version 5, a push of 5 is acked at
            // once, while a push of 4 or 6 goes on to merge.
            if (currentVer == latestVer) {
                AckUtils.ackSuccess(ack);
                return;
            }
            // The merge runs later on the executor, so the trace may be closed in finally before
            // the runnable has run.
            ImContext.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    List<CloudSettingModel> cloudSettingModels = model.cloudSettings;
                    ArrayList<CloudSetting> list = new ArrayList<CloudSetting>();
                    for (CloudSettingModel item : cloudSettingModels) {
                        CloudSettingImpl object = CloudSettingImpl.fromModel(item);
                        list.add(object);
                    }

                    // If bulkMerge returns false, the version stays old, so a later push with the
                    // same version is merged again; the ack below is sent either way.
                    if (cloudSettingPref.bulkMerge(list)) {
                        cloudSettingPref.updateVersion(latestVer);
                    }
                    AckUtils.ackSuccess(ack);
                }
            });
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    @Override
    public void onReceived(Object model, AckCallback ack) {
        // The received object is cast without a check; any other type throws ClassCastException.
        onCloudSettingPush((CloudSettingPushModel) model, ack);
    }
}
