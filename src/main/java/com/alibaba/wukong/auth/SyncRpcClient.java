/*
 * Wraps the three calls of the remote sync service and converts between the SDK's SyncInfo and the
 * wire model SyncInfoModel. Each call turns its position into a model with toModel, sends it
 * through ServiceFactory, and relies on RPCRequestHandler to hand the converted result to the
 * app's callback. Only getState reshapes its result, into a new SyncInfo; getDifference passes the
 * package through as it is, and ackDifference delivers null.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.base.RPCRequestHandler;
import com.alibaba.wukong.idl.sync.client.SyncService;
import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.idl.client.ServiceFactory;

/**
 * The data sync's remote calls: the server's state, the differences since a position, and their ack.
 */
public class SyncRpcClient {

    public void getState(SyncInfo info, Callback<SyncInfo> callback) {
        ServiceFactory.get(SyncService.class).getState(toModel(info),
                new RPCRequestHandler<SyncInfoModel, SyncInfo>(callback) {
                    @Override
                    public SyncInfo convertDo(SyncInfoModel result) {
                        // A null reply becomes a null SyncInfo, not a zero position.
                        if (result == null) {
                            return null;
                        }
                        SyncInfo info = new SyncInfo();
                        info.pts = Utils.longValue(result.pts);
                        info.seq = Utils.longValue(result.seq);
                        // The model's timestamp field maps to SyncInfo.time.
                        info.time = Utils.longValue(result.timestamp);
                        return info;
                    }
                });
    }

    public void getDifference(SyncInfo info, Callback<SyncPushPackageModel> callback) {
        ServiceFactory.get(SyncService.class).getDiff(toModel(info),
                new RPCRequestHandler<SyncPushPackageModel, SyncPushPackageModel>(callback) {
                    @Override
                    public SyncPushPackageModel convertDo(SyncPushPackageModel result) {
                        return result;
                    }
                });
    }

    public void ackDifference(SyncInfo info, Callback<Void> callback) {
        ServiceFactory.get(SyncService.class).ackDiff(toModel(info), new RPCRequestHandler<Void, Void>(callback) {
            @Override
            public Void convertDo(Void result) {
                return null;
            }
        });
    }

    /**
     * A null position sends a new model with none of its fields set.
     */
    private static SyncInfoModel toModel(SyncInfo info) {
        SyncInfoModel model = new SyncInfoModel();
        if (info != null) {
            model.pts = info.pts;
            model.seq = info.seq;
            model.timestamp = info.time;
        }
        return model;
    }
}
