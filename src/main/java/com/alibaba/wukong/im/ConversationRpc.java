/*
 * Wraps the conversation and typing remote services for the IM client. Each public method first
 * checks its arguments. If any is bad, it reports code 101002 to the listener and makes no call.
 * Otherwise it builds an RpcRequestHandler around the listener, and that handler's convertDo turns
 * the service's reply model into the type the caller expects, often a ConversationImpl built for
 * the current user's uid from ImContext. Most methods write a trace line keyed by the handler's
 * mid, then fetch the service proxy from ServiceFactory and send. The class keeps no fields of its
 * own, and listMembers is the only method that also writes into the conversation cache held by
 * IMModule.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.client.IDLConversationService;
import com.alibaba.wukong.idl.im.models.CodeModel;
import com.alibaba.wukong.idl.im.models.ConversationCardModel;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.idl.im.models.MemberRoleModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.idl.typing.client.TypingService;
import com.alibaba.wukong.idl.typing.models.TypingModel;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.idl.client.ServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Has no instance state, so callers may share one object, and every request builds its own
 * handler.
 */
public class ConversationRpc {

    /**
     * Requires a positive count. For example, count 0 or -5 reports 101002 to the listener and
     * never reaches the service.
     */
    public void listNewestConversations(int count, Callback<List<ConversationImpl>> listener) {
        if (count <= 0) {
            listener.onException("101002", "PARAMETER_ERR count must > 0");
            return;
        }
        RpcRequestHandler<List<ConversationModel>, List<ConversationImpl>> handler = new RpcRequestHandler<List<ConversationModel>, List<ConversationImpl>>(listener) {

            @Override
            public List<ConversationImpl> convertDo(List<ConversationModel> rpcDo) {
                // Builds a fresh list in the order of the reply. The uid is read at conversion
                // time, so each ConversationImpl reflects whoever is logged in when the reply is
                // converted.
                List<ConversationImpl> conversations = new ArrayList<ConversationImpl>();
                for (ConversationModel conv : rpcDo) {
                    conversations.add(ConversationImpl.fromModel(conv, ImContext.getInstance().getUid()));
                }
                return conversations;
            }

        };
        // The trace uses the handler's mid, so these log lines can be matched with later entries
        // for the same request.
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc listNew", "[Rpc] listNewConvs");
        ServiceFactory.get(IDLConversationService.class).listNewest(count, handler);
    }

    /**
     * The cursor is a boxed Long and is forwarded as is, possibly null. Only count is validated
     * here, using the same code as listNewestConversations but without the PARAMETER_ERR text.
     */
    public void listGroupConversations(Long cursor, int count, Callback<List<ConversationImpl>> listener) {
        if (count <= 0) {
            listener.onException("101002", "101002 count must > 0");
            return;
        }
        RpcRequestHandler<List<ConversationModel>, List<ConversationImpl>> handler = new RpcRequestHandler<List<ConversationModel>, List<ConversationImpl>>(listener) {

            @Override
            public List<ConversationImpl> convertDo(List<ConversationModel> rpcDo) {
                List<ConversationImpl> col = new ArrayList<ConversationImpl>();
                for (ConversationModel conv : rpcDo) {
                    col.add(ConversationImpl.fromModel(conv, ImContext.getInstance().getUid()));
                }
                return col;
            }

        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc listGroup", "[Rpc] listGroup");
        ServiceFactory.get(IDLConversationService.class).listGroup(cursor, count, handler);
    }

    /**
     * TextUtils.isEmpty rejects both a null and a zero-length id, so neither ever reaches
     * getByIdUnlimited.
     */
    public void getConversation(String conversationId, Callback<ConversationImpl> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }
        RpcRequestHandler<ConversationModel, ConversationImpl> handler = new RpcRequestHandler<ConversationModel, ConversationImpl>(listener) {

            @Override
            public ConversationImpl convertDo(ConversationModel rpcDo) {
                return ConversationImpl.fromModel(rpcDo, ImContext.getInstance().getUid());
            }

        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc getConv", "[Rpc] getConv");
        ServiceFactory.get(IDLConversationService.class).getByIdUnlimited(conversationId, handler);
    }

    /**
     * Rejects a null model, then null or empty openIds, before anything is sent. The service
     * replies with only the new conversation id as a String. convertDo therefore assembles the
     * ConversationImpl locally from the request model, which is final so the handler can still
     * read it when the reply arrives.
     */
    public void createConversation(final CreateConversationModel model, SendMessageModel sendMessageModel, Callback<ConversationImpl> listener) {
        if (model == null) {
            listener.onException("101002", "101002 model is null");
            return;
        }
        if (model.openIds == null || model.openIds.size() == 0) {
            listener.onException("101002", "101002 openid is empty");
            return;
        }
        RpcRequestHandler<String, ConversationImpl> handler = new RpcRequestHandler<String, ConversationImpl>(listener) {

            @Override
            public ConversationImpl convertDo(String rpcDo) {
                ConversationImpl conversation = new ConversationImpl();
                conversation.conversationId = rpcDo;
                // the creator is counted in addition to the invited members
                conversation.memberCount = model.openIds.size() + 1;
                // Only a type of exactly 1 maps to 1. A null type, 2, 5 or any other value ends up
                // as 2.
                if (model.type != null && model.type.intValue() == 1) {
                    conversation.type = 1;
                } else {
                    conversation.type = 2;
                }
                conversation.title = model.title;
                conversation.icon = model.icon;
                // createdAt is the device clock when the reply is converted, not a server time,
                // and mLastModify starts equal to it so the new conversation sorts as just
                // changed.
                conversation.createdAt = System.currentTimeMillis();
                conversation.mLastModify = conversation.createdAt;
                // Utils.longValue turns the boxed request tag into the primitive mTag field. The
                // extension map is stored as the same object the model holds.
                conversation.mTag = Utils.longValue(model.tag);
                conversation.mExtension = model.extension;
                return conversation;
            }

        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc create", "[Rpc] createConv");
        ServiceFactory.get(IDLConversationService.class).create(model, sendMessageModel, handler);
    }

    /**
     * The parameters are final because the handler's callback reads offset, count, conversationId
     * and listener after this method has returned. The id must be non-empty and count positive, or
     * 101002 is reported and nothing is sent.
     */
    public void listMembers(final String conversationId, final int offset, final int count, final Callback<List<Member>> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "PARAMETER_ERR conversation id is empty");
            return;
        }
        if (count <= 0) {
            listener.onException("101002", "PARAMETER_ERR count must > 0");
            return;
        }
        RpcRequestHandler<List<MemberRoleModel>, List<Member>> handler = new RpcRequestHandler<List<MemberRoleModel>, List<Member>>(listener) {

            @Override
            public List<Member> convertDo(List<MemberRoleModel> rpcDo) {
                return null;
            }

            // results are converted and resolved here instead of through convertDo
            @Override
            public void onSuccess(List<MemberRoleModel> result) {
                convertMembers(result);
            }

            // Maps each role entry through UserConverter and drops any entry that maps to null. A
            // null or empty reply yields an empty list and no cache write, but resolveMembers
            // still runs, so the listener is answered in every case.
            public void convertMembers(List<MemberRoleModel> rpcDo) {
                List<MemberInfo> memberList = new ArrayList<MemberInfo>();
                if (rpcDo != null && !rpcDo.isEmpty()) {
                    for (MemberRoleModel rMember : rpcDo) {
                        MemberInfo member = UserConverter.convertMemberRole(rMember);
                        if (member != null) {
                            memberList.add(member);
                        }
                    }
                    // only a request for the whole list from the start is cached
                    if (offset == 0 && count >= 3000) {
                        IMModule.getInstance().getConversationCache().updateMembers(conversationId, memberList);
                    }
                }
                // The listener is passed straight to resolveMembers, which delivers the final
                // List<Member> rather than the handler. The true flag is forwarded unchanged.
                UserConverter.resolveMembers(memberList, true, listener);
            }
        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc listMember", "[Rpc] listMember");
        ServiceFactory.get(IDLConversationService.class).listMembers(conversationId, offset, count, handler);
    }

    /**
     * Both the id and the openIds list must be non-empty. The caller's sendMessageModel is
     * modified in place so that its conversationId matches the target, whatever it held before. A
     * null sendMessageModel is allowed and forwarded as null.
     */
    public void addMembers(String conversationId, List<Long> openIds, SendMessageModel sendMessageModel, Callback<List<Long>> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }
        if (openIds == null || openIds.size() == 0) {
            listener.onException("101002", "101002 openid is empty");
            return;
        }
        if (sendMessageModel != null) {
            sendMessageModel.conversationId = conversationId;
        }
        RpcRequestHandler<List<Long>, List<Long>> handler = new RpcRequestHandler<List<Long>, List<Long>>(listener) {

            @Override
            public List<Long> convertDo(List<Long> rpcDo) {
                // The service's list of ids is handed back unchanged, with no copy or filtering.
                return rpcDo;
            }

        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc addMember", "[Rpc] addMember");
        ServiceFactory.get(IDLConversationService.class).addMembers(conversationId, openIds, sendMessageModel, handler);
    }

    /**
     * Validates the same way as addMembers and stamps the conversation id onto the message model
     * in the same way. isCleanUp is a boxed Boolean forwarded as is, so null reaches the service
     * untouched.
     */
    public void removeMembers(String conversationId, List<Long> openIds, Boolean isCleanUp, SendMessageModel sendMessageModel, Callback<List<Long>> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }
        if (openIds == null || openIds.size() == 0) {
            listener.onException("101002", "101002 openid is empty");
            return;
        }
        if (sendMessageModel != null) {
            sendMessageModel.conversationId = conversationId;
        }
        RpcRequestHandler<List<Long>, List<Long>> handler = new RpcRequestHandler<List<Long>, List<Long>>(listener) {

            @Override
            public List<Long> convertDo(List<Long> rpcDo) {
                return rpcDo;
            }

        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc rmMember", "[Rpc] removeMember");
        ServiceFactory.get(IDLConversationService.class).removeMembers(conversationId, openIds, isCleanUp, sendMessageModel, handler);
    }

    /**
     * Only the id is checked. A null or empty newTitle is forwarded to the service as given. The
     * message model, if present, is stamped with the id before the call.
     */
    public void updateTitle(String conversationId, String newTitle, SendMessageModel sendMessageModel, Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            reportEmptyConversationId(listener);
            return;
        }
        if (sendMessageModel != null) {
            sendMessageModel.conversationId = conversationId;
        }
        RpcRequestHandler<Void, Void> handler = new RpcRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                // The reply carries no data, so every Void handler here converts to null and
                // success is signalled without a value.
                return null;
            }

        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc updateTitle", "[Rpc] updateTitle");
        ServiceFactory.get(IDLConversationService.class).updateTitle(conversationId, newTitle, sendMessageModel, handler);
    }

    /**
     * Unlike updateTitle, this also requires a non-empty newIcon and reports 101002 with its own
     * message when it is missing.
     */
    public void updateIcon(String conversationId, String newIcon, SendMessageModel sendMessageModel, Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            reportEmptyConversationId(listener);
            return;
        }
        if (TextUtils.isEmpty(newIcon)) {
            listener.onException("101002", "101002 icon is empty");
            return;
        }
        if (sendMessageModel != null) {
            sendMessageModel.conversationId = conversationId;
        }
        RpcRequestHandler<Void, Void> handler = new RpcRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }

        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc updateIcon", "[Rpc] updateIcon");
        ServiceFactory.get(IDLConversationService.class).updateIcon(conversationId, newIcon, sendMessageModel, handler);
    }

    /**
     * The tag is a primitive long, so there is no null case, and any value including 0 or a
     * negative is sent unchanged.
     */
    public void updateTag(String conversationId, long tag, Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            reportEmptyConversationId(listener);
            return;
        }
        RpcRequestHandler<Void, Void> handler = new RpcRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }

        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc updateTag", "[Rpc] updateConvTag");
        ServiceFactory.get(IDLConversationService.class).updateTag(conversationId, tag, handler);
    }

    /**
     * Only the id is validated. The extension map may be null or empty and is forwarded as given.
     */
    public void updateExtension(String conversationId, Map<String, String> extension, Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            reportEmptyConversationId(listener);
            return;
        }
        RpcRequestHandler<Void, Void> handler = new RpcRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }

        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc updateExt", "[Rpc] updateConvExt");
        ServiceFactory.get(IDLConversationService.class).updateExtension(conversationId, extension, handler);
    }

    /**
     * Uses the same id check and message-model stamping as updateTitle. isCleanUp is forwarded as
     * a possibly null Boolean.
     */
    public void quitConversation(String conversationId, Boolean isCleanUp, SendMessageModel sendMessageModel, Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }
        if (sendMessageModel != null) {
            sendMessageModel.conversationId = conversationId;
        }
        RpcRequestHandler<Void, Void> handler = new RpcRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }

        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc quit", "[Rpc] quitConv");
        ServiceFactory.get(IDLConversationService.class).quit(conversationId, isCleanUp, sendMessageModel, handler);
    }

    /**
     * The status int is forwarded without any range check. Which values the service accepts is
     * decided on the server side.
     */
    public void updateNotificationOff(String conversationId, int status, Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }
        RpcRequestHandler<Void, Void> handler = new RpcRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }

        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc notifyOff", "[Rpc] notifyOff");
        ServiceFactory.get(IDLConversationService.class).updateNotificationOff(conversationId, status, handler);
    }

    /**
     * A null or empty list is rejected with a message that is just the code. Otherwise the whole
     * list goes out in a single hides call.
     */
    public void hideConversations(final List<String> conversationIds, Callback<Void> listener) {
        if (conversationIds == null || conversationIds.isEmpty()) {
            listener.onException("101002", "101002");
            return;
        }
        RpcRequestHandler<Void, Void> handler = new RpcRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }

        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc hides", "[Rpc] hideConvs");
        ServiceFactory.get(IDLConversationService.class).hides(conversationIds, handler);
    }

    /**
     * The Long in the reply is passed through unchanged as the result. toTop selects the direction
     * and is forwarded as given.
     */
    public void setTop(String conversationId, boolean toTop, Callback<Long> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002");
            return;
        }
        RpcRequestHandler<Long, Long> handler = new RpcRequestHandler<Long, Long>(listener) {

            @Override
            public Long convertDo(Long rpcDo) {
                return rpcDo;
            }
        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc setTop", "[Rpc] setTop");
        ServiceFactory.get(IDLConversationService.class).setTop(conversationId, toTop, handler);
    }

    /**
     * Uses the same list check as hideConversations. The status int applies to every id in the
     * list and is sent in one call.
     */
    public void updateStatus(final List<String> conversationIds, int status, Callback<Void> listener) {
        if (conversationIds == null || conversationIds.isEmpty()) {
            listener.onException("101002", "101002");
            return;
        }
        RpcRequestHandler<Void, Void> handler = new RpcRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }

        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc updateStatus", "[Rpc] updateStatus");
        ServiceFactory.get(IDLConversationService.class).updateStatus(conversationIds, status, handler);
    }

    /**
     * The list must be non-empty before sending.
     */
    public void getConversations(List<String> conversationIds, Callback<List<ConversationImpl>> listener) {
        if (conversationIds == null || conversationIds.isEmpty()) {
            listener.onException("101002", "101002");
            return;
        }
        RpcRequestHandler<List<ConversationModel>, List<ConversationImpl>> handler = new RpcRequestHandler<List<ConversationModel>, List<ConversationImpl>>(listener) {

            @Override
            public List<ConversationImpl> convertDo(List<ConversationModel> rpcDo) {
                // Unlike the listing methods, this conversion tolerates a null reply and returns
                // null in that case. Otherwise it pre-sizes the result list to the reply length.
                List<ConversationImpl> report = null;
                if (rpcDo != null) {
                    report = new ArrayList<ConversationImpl>(rpcDo.size());
                    for (ConversationModel conv : rpcDo) {
                        report.add(ConversationImpl.fromModel(conv, ImContext.getInstance().getUid()));
                    }
                }
                return report;
            }

        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc getConvs", "[Rpc] getConvs");
        ServiceFactory.get(IDLConversationService.class).getByIds(conversationIds, handler);
    }

    /**
     * The id must be non-empty.
     */
    public void getConversationCode(String conversationId, Callback<CodeInfo> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002");
            return;
        }
        RpcRequestHandler<CodeModel, CodeInfo> handler = new RpcRequestHandler<CodeModel, CodeInfo>(listener) {

            @Override
            public CodeInfo convertDo(CodeModel rpcDo) {
                // A null reply gives a null result. Otherwise the code and expiry are copied into
                // a QRCodeInfo, which the listener receives typed as CodeInfo.
                QRCodeInfo report = null;
                if (rpcDo != null) {
                    report = new QRCodeInfo();
                    report.qrCode = rpcDo.code;
                    report.expireTime = rpcDo.expires;
                }
                return report;
            }

        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc getCode", "[Rpc] getCode");
        ServiceFactory.get(IDLConversationService.class).getCode(conversationId, handler);
    }

    /**
     * The code string must be non-empty. verifyCode's card model is converted with
     * ConversationCardImpl.fromModel against the current uid.
     */
    public void checkConversationCode(String codeString, Callback<ConversationCard> listener) {
        if (TextUtils.isEmpty(codeString)) {
            listener.onException("101002", "101002");
            return;
        }
        RpcRequestHandler<ConversationCardModel, ConversationCard> handler = new RpcRequestHandler<ConversationCardModel, ConversationCard>(listener) {

            @Override
            public ConversationCard convertDo(ConversationCardModel rpcDo) {
                return ConversationCardImpl.fromModel(rpcDo, ImContext.getInstance().getUid());
            }

        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc checkCode", "[Rpc] checkCode");
        ServiceFactory.get(IDLConversationService.class).verifyCode(codeString, handler);
    }

    /**
     * Takes a single id, unlike hideConversations, and shares the Void-only empty-id reporter.
     */
    public void hideAndClear(String conversationId, Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            reportEmptyConversationId(listener);
            return;
        }
        RpcRequestHandler<Void, Void> handler = new RpcRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }

        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc hideAndClear", "[Rpc] hideAndClearConvs");
        ServiceFactory.get(IDLConversationService.class).hideAndClear(conversationId, handler);
    }

    /**
     * The sound string is not checked and may be null or empty when it reaches the service.
     */
    public void updateNotificationSound(String conversationId, String sound, Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            reportEmptyConversationId(listener);
            return;
        }
        RpcRequestHandler<Void, Void> handler = new RpcRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }

        };
        TraceLog.logTrace(handler.getMid(), "[TAG] ConvRpc notifySound", "[Rpc] notifySound");
        ServiceFactory.get(IDLConversationService.class).updateNotificationSound(conversationId, sound, handler);
    }

    /**
     * The message model is stamped after the handler is built, but this order does not matter as
     * long as it happens before updateOwner is called. openId is a primitive long and is not
     * validated.
     */
    public void updateOwner(String conversationId, SendMessageModel sendMessageModel, long openId, Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            reportEmptyConversationId(listener);
            return;
        }
        RpcRequestHandler<Void, Void> handler = new RpcRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }

        };
        if (sendMessageModel != null) {
            sendMessageModel.conversationId = conversationId;
        }
        ServiceFactory.get(IDLConversationService.class).updateOwner(conversationId, openId, sendMessageModel, handler);
    }

    /**
     * Goes to TypingService rather than the conversation service. It builds a TypingModel whose
     * command and type are the typeValue of the given enums.
     */
    public void sendTyping(String conversationId, Conversation.TypingCommand command, Conversation.TypingType type, Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            reportEmptyConversationId(listener);
            return;
        }
        RpcRequestHandler<Void, Void> handler = new RpcRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }

        };
        TypingModel model = new TypingModel();
        model.command = command.typeValue();
        model.type = type.typeValue();
        model.conversationId = conversationId;
        // The filter has to be attached before send, because the request is dispatched within that
        // call. 2000L is passed to the filter as given.
        handler.addBeforeFiler(new TimeoutRequestFilter(2000L));
        ServiceFactory.get(TypingService.class).send(model, handler);
    }

    /**
     * Has the same checks and message stamping as quitConversation, but calls quitSilent.
     * isCleanUp is forwarded as a possibly null Boolean.
     */
    public void quitSilently(String conversationId, Boolean isCleanUp, SendMessageModel messageModel, Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            reportEmptyConversationId(listener);
            return;
        }
        RpcRequestHandler<Void, Void> handler = new RpcRequestHandler<Void, Void>(listener) {
            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        if (messageModel != null) {
            messageModel.conversationId = conversationId;
        }
        ServiceFactory.get(IDLConversationService.class).quitSilent(conversationId, isCleanUp, messageModel, handler);
    }

    /**
     * Checks only the id, then sends the disband call with a Void handler.
     */
    public void disband(String conversationId, Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            reportEmptyConversationId(listener);
            return;
        }
        RpcRequestHandler<Void, Void> handler = new RpcRequestHandler<Void, Void>(listener) {
            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        ServiceFactory.get(IDLConversationService.class).disband(conversationId, handler);
    }

    /**
     * The authority int is forwarded without a range check.
     */
    public void updateAuthority(String conversationId, int authority, Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            reportEmptyConversationId(listener);
            return;
        }
        RpcRequestHandler<Void, Void> handler = new RpcRequestHandler<Void, Void>(listener) {
            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        ServiceFactory.get(IDLConversationService.class).updateAuthority(conversationId, authority, handler);
    }

    /**
     * The limit is not checked here. Zero or a negative value is sent to the service as given.
     */
    public void updateMemberLimit(String conversationId, int limit, Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            reportEmptyConversationId(listener);
            return;
        }
        RpcRequestHandler<Void, Void> handler = new RpcRequestHandler<Void, Void>(listener) {
            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        ServiceFactory.get(IDLConversationService.class).updateMemberLimit(conversationId, limit, handler);
    }

    /**
     * The superGroup int is forwarded unchanged.
     */
    public void updateSuperGroup(String conversationId, int superGroup, Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            reportEmptyConversationId(listener);
            return;
        }
        RpcRequestHandler<Void, Void> handler = new RpcRequestHandler<Void, Void>(listener) {
            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        ServiceFactory.get(IDLConversationService.class).updateSuperGroup(conversationId, superGroup, handler);
    }

    /**
     * Checks only the id before calling clear on the conversation service.
     */
    public void clearConversation(String conversationId, Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            reportEmptyConversationId(listener);
            return;
        }
        RpcRequestHandler<Void, Void> handler = new RpcRequestHandler<Void, Void>(listener) {
            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        ServiceFactory.get(IDLConversationService.class).clear(conversationId, handler);
    }

    /**
     * Shared reporter for an empty id. Because it is typed Callback<Void>, only the Void-result
     * methods can use it, and the others report the same code and message inline.
     */
    private void reportEmptyConversationId(Callback<Void> listener) {
        listener.onException("101002", "101002 conversation id is empty");
    }

}
