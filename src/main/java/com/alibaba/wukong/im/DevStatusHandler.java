/*
 * Turns a device status push into a DeviceStatus on the shared executor and passes it to
 * StatusDispatcher as a one-element list. The ack is sent as a success after the work, even when
 * DeviceStatusImpl.fromModel returns null and nothing is dispatched. A null model returns with no
 * ack.
 */
package com.alibaba.wukong.im;

import android.util.Log;

import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.im.models.DevStatusModel;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import java.util.ArrayList;
import java.util.List;

public class DevStatusHandler extends ReceiverMessageHandler {

    public DevStatusHandler() {
        super("devSts", DevStatusModel.class);
    }

    public void onDevStatus(final DevStatusModel model, final AckCallback ack) {
        Log.v("DevStatusHandler", "receive DevStatusModel");
        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] DevStatus start");
            trace.infoLinked("[Push] DevStatus  dev=" + model.deviceType + " status=" + model.status, ack != null ? ack.getMid() : "");
            // Conversion and dispatch happen on the executor, so this method may return and close
            // its trace before listeners are called.
            ImContext.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    DeviceStatus status = DeviceStatusImpl.fromModel(model);
                    if (status != null) {
                        List<DeviceStatus> list = new ArrayList<DeviceStatus>();
                        list.add(status);
                        StatusDispatcher.onDeviceStatusReceived(list);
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
        // The cast is unchecked; any other model type throws ClassCastException.
        onDevStatus((DevStatusModel) model, ack);
    }
}
