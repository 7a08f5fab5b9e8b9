/*
 * Handles a pushed log-upload request. The message is cast to PushTraceModel, and the work runs on
 * the IM executor. There, the requested day is parsed, a perf log or a default log for the current
 * uid is uploaded through TraceLog, and the push is acknowledged as a success.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.trace.models.PushTraceModel;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * trace日志上传控制
 */
public class TraceUploadHandler extends ReceiverMessageHandler {

    /**
     * Parses the model's day field in yyyyMMdd form with the device's default locale.
     */
    private static DateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    private static int TYPE_DEFAULT = 0;     // 默认log类型
    private static int TYPE_PERF = 1;        // perf_log类型
    private static int PERF_LOG_KIND = 4;    //perf_log 类型标识

    public TraceUploadHandler() {
        super("logup", PushTraceModel.class);
    }

    @Override
    public void onReceived(Object message, AckCallback ack) {
        uploadTrace((PushTraceModel) message, ack);
    }

    public void uploadTrace(final PushTraceModel model, final AckCallback ack ) {

        // A null model returns at once, without running the upload or sending an ack.
        if (model == null) {
            return;
        }

        ImContext.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Date date = null;
                // An empty day means today. If parsing fails, date stays null and is passed on as
                // null.
                if (TextUtils.isEmpty(model.day)) {
                    date = new Date();
                } else {
                    try {
                        date = dayFormat.parse(model.day);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                Log.d("TraceHandler", "start Upload trace log.");
                // Only level 1 is passed on as 1; any other level becomes 0.
                int level = Utils.intValue(model.level);
                int type = Utils.intValue(model.type);

                // Type 1 selects the perf log, with kind "4" from PERF_LOG_KIND + ""; every other
                // type uploads the default log under the current uid.
                if (type == TYPE_PERF) {
                    TraceLog.uploadLog(PERF_LOG_KIND + "", date, level == 1 ? 1 : 0, "_perflog_");
                } else {
                    TraceLog.upload(date, level == 1 ? 1 : 0, ImContext.getInstance().getUid() + "");
                }

                // The ack is sent once the upload call returns, on every path through run.
                AckUtils.ackSuccess(ack);
            }
        });
    }
}
