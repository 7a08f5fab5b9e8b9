/*
 * Wraps three calls on the remote FollowIService: listing all follows, following and unfollowing.
 * Each method builds an RpcRequestHandler around the caller's callback. The handler's convertDo
 * turns the server's model into FollowImpl objects. The method then gets the service from
 * ServiceFactory and starts the call with that handler.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.relation.client.FollowIService;
import com.alibaba.wukong.idl.relation.models.FollowModel;
import com.alibaba.wukong.idl.relation.models.FollowPageModel;
import com.selrovel.idl.client.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

public class FollowRpc {

    public void listAllFollows(int count, final Callback<List<FollowImpl>> callback) {
        // convertDo maps the FollowPageModel reply to the List<FollowImpl> type the callback
        // takes.
        RpcRequestHandler<FollowPageModel, List<FollowImpl>> server = new RpcRequestHandler<FollowPageModel, List<FollowImpl>>(callback) {
            @Override
            public List<FollowImpl> convertDo(FollowPageModel rpcDo) {
                return toFollowList(rpcDo);
            }

            public List<FollowImpl> toFollowList(FollowPageModel rpcDo) {

                List<FollowImpl> follows = null;
                // A null page, a null model list and an empty model list all give null rather than
                // an empty list. A null model inside the list becomes a null element, because
                // fromModel returns null for it.
                if (rpcDo != null && rpcDo.models != null && rpcDo.models.size() != 0) {
                    follows = new ArrayList<>();

                    for (FollowModel model : rpcDo.models) {
                        follows.add(FollowImpl.fromModel(model));
                    }
                }

                return follows;
            }
        };

        FollowIService followIService = ServiceFactory.get(FollowIService.class);
        // count is the only argument the caller supplies; fetchAllFollows in FollowServiceImpl
        // passes 1000.
        followIService.listAll(0L, 0L, count, server);
    }

    public void follow(final long tag, final long openId, final Callback<FollowImpl> callback) {
        // Same shape as listAllFollows but for a single relation. The server's FollowModel becomes
        // one FollowImpl, or null if the reply is null.
        RpcRequestHandler<FollowModel, FollowImpl> server = new RpcRequestHandler<FollowModel, FollowImpl>(callback) {
            @Override
            public FollowImpl convertDo(FollowModel rpcDo) {
                return toFollow(rpcDo);
            }

            public FollowImpl toFollow(FollowModel rpcDo) {
                return FollowImpl.fromModel(rpcDo);
            }
        };

        FollowIService followIService = ServiceFactory.get(FollowIService.class);
        followIService.follow(tag, openId, server);
    }

    public void unfollow(long tag, long openId, final Callback<FollowImpl> callback) {
        // Converts the reply exactly as follow does. The callback gets the relation the server
        // returns, not a deletion marker.
        RpcRequestHandler<FollowModel, FollowImpl> server = new RpcRequestHandler<FollowModel, FollowImpl>(callback) {
            @Override
            public FollowImpl convertDo(FollowModel rpcDo) {
                return toFollow(rpcDo);
            }

            public FollowImpl toFollow(FollowModel rpcDo) {
                return FollowImpl.fromModel(rpcDo);
            }
        };

        FollowIService followIService = ServiceFactory.get(FollowIService.class);
        followIService.unfollow(tag, openId, server);
    }
}
