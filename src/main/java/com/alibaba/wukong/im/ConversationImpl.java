/*
 * A conversation: the values the conversation table keeps, and the operations of the Conversation
 * interface. Each remote operation checks login, then runs an RpcTask on the shared executor that
 * calls ConversationRpc and, on success, applies the change to ConversationCache, which writes the
 * database and tells the listeners. Local operations go to the cache on the executor.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.BaseConversationModel;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.utils.Utils;

import java.util.List;
import java.util.Map;

public class ConversationImpl implements Conversation {

    private static final long serialVersionUID = 1L;

    /**
     * The identity of the conversation. equals, hashCode and every cache and RPC call key on it,
     * and copyFrom never replaces it.
     */
    String conversationId;
    long mTag;
    int type;
    String title;
    Message latestMessage;
    String icon;
    int mUnreadCount;
    String draft;
    /**
     * Starts as NORMAL; the model converters replace it only when the model carries a status.
     */
    ConversationStatus status = ConversationStatus.NORMAL;
    int memberCount;
    Map<String, String> mExtension;
    Map<String, String> mPrivateExtension;
    long createdAt;
    /**
     * On by default; fromModel turns it off only when notificationOff is 1.
     */
    boolean notificationEnabled = true;
    boolean hasUnreadAtMe;
    Map<String, String> mLocalExtras;
    /**
     * The top sort value, 0 when not on top; compareTo orders by it first.
     */
    long top;
    /**
     * The second sort key in compareTo. fromBaseModel seeds it with createdAt, and fromModel
     * replaces it with the model's lastModify.
     */
    long mLastModify;
    String notificationSound;
    int authority;
    /**
     * copyFrom keeps the members held here when the other copy has none.
     */
    List<MemberInfo> members;
    int memberLimit;
    /**
     * Filled from the model's superGroup and changed by updateSuperGroup.
     */
    int groupLevel;
    int mFlag;

    public ConversationImpl() {
    }

    /**
     * Builds the shared values from the base model, then lays the member's own values over them:
     * unread count, top from sort, notification and sound, private extension, status, last modify
     * time, at-me flag and latest message. Returns null when either model is null.
     */
    public static ConversationImpl fromModel(ConversationModel model, long myOpenId) {
        if (model == null) {
            return null;
        }
        ConversationImpl conversation = fromBaseModel(model.baseConversation, myOpenId);
        if (conversation == null) {
            return null;
        }
        conversation.mUnreadCount = Utils.intValue(model.unreadCount);
        conversation.top = Utils.longValue(model.sort);
        // notificationOff 1 means muted; any other value, such as 0, leaves notifications on.
        conversation.notificationEnabled = Utils.intValue(model.notificationOff) != 1;
        conversation.notificationSound = model.notificationSound;
        conversation.mPrivateExtension = model.memberExtension;
        // A status on the member model overrides the one the base model gave.
        if (model.status != null) {
            conversation.status = ConversationStatus.fromValue(model.status);
        }
        // Replaces the createdAt value that fromBaseModel put here.
        conversation.mLastModify = Utils.longValue(model.lastModify);
        conversation.hasUnreadAtMe = Utils.booleanValue(model.hasAtMe);
        if (model.lastMessage != null) {
            conversation.latestMessage = MessageConverter.fromMessageModel(model.lastMessage, myOpenId, conversation);
        }
        return conversation;
    }

    public static ConversationImpl fromBaseModel(BaseConversationModel model, long myOpenId) {
        if (model == null) {
            return null;
        }
        // Reads only the values shared by all members; fromModel adds the per-member ones.
        ConversationImpl conversation = new ConversationImpl();
        conversation.conversationId = model.conversationId;
        conversation.type = Utils.intValue(model.type);
        conversation.title = model.title;
        conversation.icon = model.icon;
        conversation.memberCount = Utils.intValue(model.memberCount);
        conversation.mTag = Utils.longValue(model.tag);
        conversation.mExtension = model.extension;
        conversation.createdAt = Utils.longValue(model.createAt);
        // Seeds the sort time with the creation time. For example, createAt 1000 gives mLastModify
        // 1000 until fromModel brings a lastModify.
        conversation.mLastModify = conversation.createdAt;
        conversation.authority = Utils.intValue(model.authority);
        conversation.memberLimit = Utils.intValue(model.memberLimit);
        // The model's superGroup becomes the group level.
        conversation.groupLevel = Utils.intValue(model.superGroup);
        if (model.status != null) {
            conversation.status = ConversationStatus.fromValue(model.status);
        }
        return conversation;
    }

    /** Takes every value of another copy of this conversation; a latest message or members it lacks stay. */
    void copyFrom(ConversationImpl other) {
        // conversationId is not copied, so the caller must pass a copy of the same conversation.
        mTag = other.mTag;
        type = other.type;
        title = other.title;
        // A copy without a latest message, such as one built from a base model alone, keeps the
        // message already held.
        if (other.latestMessage != null) {
            latestMessage = other.latestMessage;
        }
        icon = other.icon;
        mUnreadCount = other.mUnreadCount;
        draft = other.draft;
        status = other.status;
        memberCount = other.memberCount;
        mExtension = other.mExtension;
        mPrivateExtension = other.mPrivateExtension;
        createdAt = other.createdAt;
        notificationEnabled = other.notificationEnabled;
        hasUnreadAtMe = other.hasUnreadAtMe;
        mLocalExtras = other.mLocalExtras;
        top = other.top;
        mLastModify = other.mLastModify;
        notificationSound = other.notificationSound;
        authority = other.authority;
        if (other.members != null) {
            members = other.members;
        }
        memberLimit = other.memberLimit;
        groupLevel = other.groupLevel;
    }

    @Override
    public String conversationId() {
        return conversationId;
    }

    @Override
    public int type() {
        return type;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public String icon() {
        return icon;
    }

    @Override
    public Message latestMessage() {
        return latestMessage;
    }

    @Override
    public int unreadMessageCount() {
        return mUnreadCount;
    }

    @Override
    public String draftMessage() {
        return draft;
    }

    @Override
    public ConversationStatus status() {
        return status;
    }

    @Override
    public int totalMembers() {
        return memberCount;
    }

    @Override
    public long tag() {
        return mTag;
    }

    @Override
    public Map<String, String> extension() {
        return mExtension;
    }

    @Override
    public Map<String, String> privateExtension() {
        return mPrivateExtension;
    }

    @Override
    public long createdAt() {
        return createdAt;
    }

    @Override
    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    @Override
    public String notificationSound() {
        return notificationSound;
    }

    @Override
    public boolean hasUnreadAtMeMessage() {
        return hasUnreadAtMe;
    }

    @Override
    public Map<String, String> localExtras() {
        return mLocalExtras;
    }

    @Override
    public long getTop() {
        return top;
    }

    @Override
    public int authority() {
        return authority;
    }

    @Override
    public int memberLimit() {
        return memberLimit;
    }

    @Override
    public int groupLevel() {
        return groupLevel;
    }

    @Override
    public void updateTitle(final String title, final Message message, Callback<Void> callback) {
        // message is an optional notice sent with the change; ConversationTask.start checks it and
        // login before any RPC runs.
        new ConversationTask<Void>("updateTitle", callback, message) {
            @Override
            void call(Callback<Void> listener) {
                // sendModel gives null when no notice message was passed.
                rpc().updateTitle(conversationId, title, sendModel(message), listener);
            }

            @Override
            void apply(Void result) {
                // Runs through processResult only after the server reports success, so a failed
                // update leaves the cache as it was.
                cache().updateTitle(conversationId, title);
            }
        }.start();
    }

    @Override
    public void updateIcon(final String icon, final Message message, Callback<Void> callback) {
        new ConversationTask<Void>("updateIcon", callback, message) {
            @Override
            void call(Callback<Void> listener) {
                rpc().updateIcon(conversationId, icon, sendModel(message), listener);
            }

            @Override
            void apply(Void result) {
                cache().updateIcon(conversationId, icon);
            }
        }.start();
    }

    @Override
    public void updateTag(final long tag, Callback<Void> callback) {
        new ConversationTask<Void>("updateTag", callback, null) {
            @Override
            void call(Callback<Void> listener) {
                rpc().updateTag(conversationId, tag, listener);
            }

            @Override
            void apply(Void result) {
                cache().updateTag(conversationId, tag);
            }
        }.start();
    }

    @Override
    public void updateExtension(final Map<String, String> extension, Callback<Void> callback) {
        new ConversationTask<Void>("updateExtension", callback, null) {
            @Override
            void call(Callback<Void> listener) {
                rpc().updateExtension(conversationId, extension, listener);
            }

            @Override
            void apply(Void result) {
                cache().updateExtension(conversationId, extension);
            }
        }.start();
    }

    @Override
    public void updateNotification(final boolean enabled, Callback<Void> callback) {
        new ConversationTask<Void>("updateNotification", callback, null) {
            @Override
            void call(Callback<Void> listener) {
                // enabled true sends notificationOff 0 and false sends 1, the same coding
                // fromModel reads.
                rpc().updateNotificationOff(conversationId, enabled ? 0 : 1, listener);
            }

            @Override
            void apply(Void result) {
                cache().updateNotification(conversationId, enabled);
            }
        }.start();
    }

    @Override
    public void updateNotificationSound(final String sound, Callback<Void> callback) {
        new ConversationTask<Void>("updateSound", callback, null) {
            @Override
            void call(Callback<Void> listener) {
                rpc().updateNotificationSound(conversationId, sound, listener);
            }

            @Override
            void apply(Void result) {
                cache().updateSound(conversationId, sound);
            }
        }.start();
    }

    @Override
    public void stayOnTop(final boolean toTop, Callback<Long> callback) {
        new ConversationTask<Long>("setTop", callback, null) {
            @Override
            void call(Callback<Long> listener) {
                rpc().setTop(conversationId, toTop, listener);
            }

            @Override
            void apply(Long result) {
                // The server's answer becomes the top value. For example, a result of 1500 stores
                // top 1500, which puts this conversation ahead of any with a lower top in
                // compareTo.
                cache().updateTop(conversationId, Utils.longValue(result));
            }
        }.start();
    }

    @Override
    public void updateAuthority(final int authority, Callback<Void> callback) {
        new ConversationTask<Void>("updateAuthority", callback, null) {
            @Override
            void call(Callback<Void> listener) {
                rpc().updateAuthority(conversationId, authority, listener);
            }

            @Override
            void apply(Void result) {
                cache().updateAuthority(conversationId, authority);
            }
        }.start();
    }

    @Override
    public void updateMemberLimit(final int limit, Callback<Void> callback) {
        new ConversationTask<Void>("updateMemberLimit", callback, null) {
            @Override
            void call(Callback<Void> listener) {
                rpc().updateMemberLimit(conversationId, limit, listener);
            }

            @Override
            void apply(Void result) {
                cache().updateMemberLimit(conversationId, limit);
            }
        }.start();
    }

    @Override
    public void updateSuperGroup(final int superGroup, Callback<Void> callback) {
        new ConversationTask<Void>("updateSuperGroup", callback, null) {
            @Override
            void call(Callback<Void> listener) {
                rpc().updateSuperGroup(conversationId, superGroup, listener);
            }

            @Override
            void apply(Void result) {
                // superGroup is stored as the group level through the cache's updateCategory.
                cache().updateCategory(conversationId, superGroup);
            }
        }.start();
    }

    @Override
    public void updateOwner(final long openId, final Message message, Callback<Void> callback) {
        // There is no apply step: this class holds no owner field, so nothing local changes on
        // success.
        new ConversationTask<Void>("updateOwner", callback, message) {
            @Override
            void call(Callback<Void> listener) {
                rpc().updateOwner(conversationId, sendModel(message), openId, listener);
            }
        }.start();
    }

    @Override
    public void listMembers(final int offset, final int count, Callback<List<Member>> callback) {
        new ConversationTask<List<Member>>("listMembers", callback, null) {
            @Override
            void call(Callback<List<Member>> listener) {
                // The member list goes straight to the callback; the members field is not filled
                // here.
                rpc().listMembers(conversationId, offset, count, listener);
            }
        }.start();
    }

    @Override
    public void addMembers(final List<Long> openIds, final Message message, Callback<List<Long>> callback) {
        new ConversationTask<List<Long>>("addMembers", callback, message) {
            @Override
            void call(Callback<List<Long>> listener) {
                rpc().addMembers(conversationId, openIds, sendModel(message), listener);
            }

            @Override
            void apply(List<Long> added) {
                if (added != null) {
                    // The count comes from this object's memberCount plus the ids the server
                    // reports as added, not the ids requested. For example, 5 members and 2 added
                    // ids give 7; a null list leaves the count unchanged.
                    cache().updateMemberCount(conversationId, memberCount + added.size());
                }
            }
        }.start();
    }

    @Override
    public void removeMembers(final List<Long> openIds, final boolean isCleanUp, final Message message,
                              Callback<List<Long>> callback) {
        new ConversationTask<List<Long>>("removeMembers", callback, message) {
            @Override
            void call(Callback<List<Long>> listener) {
                rpc().removeMembers(conversationId, openIds, isCleanUp, sendModel(message), listener);
            }

            @Override
            void apply(List<Long> removed) {
                if (removed != null) {
                    // The same rule in reverse: 5 members and 2 removed ids give 3.
                    cache().updateMemberCount(conversationId, memberCount - removed.size());
                }
            }
        }.start();
    }

    @Override
    public void quit(final boolean isCleanUp, final Message message, Callback<Void> callback) {
        new ConversationTask<Void>("quit", callback, message) {
            @Override
            void call(Callback<Void> listener) {
                rpc().quitConversation(conversationId, isCleanUp, sendModel(message), listener);
            }

            @Override
            void apply(Void result) {
                // quit and quitSilently differ only in the RPC; both drop the conversation locally
                // in the same way.
                removeLocally();
            }
        }.start();
    }

    @Override
    public void quitSilently(final boolean isCleanUp, final Message message, Callback<Void> callback) {
        new ConversationTask<Void>("quitSilently", callback, message) {
            @Override
            void call(Callback<Void> listener) {
                rpc().quitSilently(conversationId, isCleanUp, sendModel(message), listener);
            }

            @Override
            void apply(Void result) {
                removeLocally();
            }
        }.start();
    }

    /** As a quit notice does: the conversation leaves the cache, then its messages. */
    private void removeLocally() {
        // Messages are removed only when the cache reports that the conversation was deleted.
        if (cache().deleteConversation(conversationId)) {
            IMModule.getInstance().getMessageCache().removeConversation(conversationId);
        }
    }

    @Override
    public void disband(Callback<Void> callback) {
        new ConversationTask<Void>("disband", callback, null) {
            @Override
            void call(Callback<Void> listener) {
                rpc().disband(conversationId, listener);
            }

            @Override
            void apply(Void result) {
                // The conversation stays in the cache with status DISBAND; its messages go only
                // when the status update reports success.
                if (cache().updateStatus(conversationId, ConversationStatus.DISBAND)) {
                    IMModule.getInstance().getMessageCache().removeConversation(conversationId);
                }
            }
        }.start();
    }

    @Override
    public void hideAndClear(Callback<Void> callback) {
        new ConversationTask<Void>("hideAndClear", callback, null) {
            @Override
            void call(Callback<Void> listener) {
                rpc().hideAndClear(conversationId, listener);
            }

            @Override
            void apply(Void result) {
                // Messages are removed only when the cache reports that the conversation was
                // hidden.
                if (cache().hideConversations(conversationId)) {
                    IMModule.getInstance().getMessageCache().removeConversation(conversationId);
                }
            }
        }.start();
    }

    @Override
    public void clearMessages(Callback<Void> callback) {
        new ConversationTask<Void>("clear", callback, null) {
            @Override
            void call(Callback<Void> listener) {
                rpc().clearConversation(conversationId, listener);
            }

            @Override
            void apply(Void result) {
                // Messages are removed first, then the latest message is set to null, and only
                // then are listeners told, so the notice follows both local changes.
                IMModule.getInstance().getMessageCache().removeConversation(conversationId);
                cache().updateLastMessage(conversationId, null);
                ConversationNotifier.notifyClearMessage(ConversationImpl.this);
            }
        }.start();
    }

    @Override
    public void sendTypingEvent(final TypingCommand command, final TypingType typingType, Callback<Void> callback) {
        new ConversationTask<Void>("typing", callback, null) {
            @Override
            void call(Callback<Void> listener) {
                // Typing events change nothing locally; the callback only learns whether the send
                // succeeded.
                rpc().sendTyping(conversationId, command, typingType, listener);
            }
        }.start();
    }

    @Override
    public void getConversationCode(Callback<CodeInfo> callback) {
        new ConversationTask<CodeInfo>("getCode", callback, null) {
            @Override
            void call(Callback<CodeInfo> listener) {
                rpc().getConversationCode(conversationId, listener);
            }
        }.start();
    }

    @Override
    public void updateDraft(final String draft) {
        // A local-only update: there is no server call, no login check and no callback, and the
        // cache change runs on the shared executor.
        ImContext.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                cache().updateDraft(conversationId, draft);
            }
        });
    }

    @Override
    public void updateLocalExtras(final Map<String, String> extras) {
        ImContext.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                cache().updateLocalExtras(conversationId, extras);
            }
        });
    }

    @Override
    public void resetUnreadCount() {
        ImContext.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Zero is written through the cache, which also owns telling the listeners.
                cache().updateUnreadCount(conversationId, 0);
            }
        });
    }

    /**
     * Fetched from IMModule on each call; none of these objects is kept in a field.
     */
    static ConversationCache cache() {
        return IMModule.getInstance().getConversationCache();
    }

    static ConversationRpc rpc() {
        return IMModule.getInstance().getConversationRpc();
    }

    /** The notice message sent along with a change, or null. */
    static SendMessageModel sendModel(Message message) {
        // message must be a MessageImpl, or the cast throws ClassCastException. The current
        // nickname from ImContext goes into the model.
        return message == null ? null
                : MessageConverter.buildSendMessageModel((MessageImpl) message, ImContext.getInstance().getNickname());
    }

    /**
     * A remote operation: checks the message and login, calls the server on the executor and applies
     * a successful result locally before the caller hears of it.
     */
    abstract class ConversationTask<T> extends RpcTask<Void, T> {
        private final String mName;
        private final Callback<T> mCallback;
        private final Message mMessage;

        ConversationTask(String name, Callback<T> callback, Message message) {
            // Gives the callback and the shared executor to RpcTask, and keeps its own reference
            // to the callback for the checks in start().
            super(callback, true, ImContext.getInstance().getExecutor());
            mName = name;
            mCallback = callback;
            mMessage = message;
        }

        /**
         * Issues the RPC with the listener that RpcTask passes to onExecuteRpc.
         */
        abstract void call(Callback<T> listener);

        /**
         * Does nothing by default; tasks with no local effect, such as listMembers or typing,
         * leave it.
         */
        void apply(T result) {
        }

        @Override
        public void start() {
            // Declared outside the try so that finally can reach it; closeTrace runs whether the
            // checks pass, fail or throw.
            TraceWrapper trace = null;
            try {
                trace = TraceLog.beginTrace("[TAG] Conv " + mName);
                trace.info("[API] " + mName + " cid=" + conversationId);
                // The message is checked first, then login. When either check fails, super.start()
                // is not called, so no RPC runs and apply is never reached.
                if (RequestUtils.checkMessage(mCallback, mMessage) && RequestUtils.checkLogin(mCallback)) {
                    super.start();
                }
            } finally {
                TraceLog.closeTrace(trace);
            }
        }

        @Override
        public void onExecuteRpc(Void param, Callback<T> listener) {
            call(listener);
        }

        @Override
        public RpcResult processResult(RpcResult rpcResult) {
            // A failed result passes through unchanged, so the local copy changes only after a
            // server success.
            if (rpcResult.mIsSuccess) {
                apply(rpcResult.mRpcResult);
            }
            return rpcResult;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by conversationId alone, so two copies holding different values are equal;
        // hashCode agrees.
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConversationImpl)) {
            return false;
        }
        String other = ((ConversationImpl) o).conversationId;
        return conversationId == null ? other == null : conversationId.equals(other);
    }

    @Override
    public int hashCode() {
        return conversationId == null ? 0 : conversationId.hashCode();
    }

    /** List order: the later set on top first, then the latest changed. */
    @Override
    public int compareTo(Conversation another) {
        // A higher top comes first. For example, top 200 against 100 returns -1, placing this one
        // first; two conversations that are not on top (both 0) fall through to the modify time.
        if (top != another.getTop()) {
            return top > another.getTop() ? -1 : 1;
        }
        // Any Conversation that is not a ConversationImpl counts as modify time 0, so it sorts
        // after every copy with a positive time.
        long otherModify = another instanceof ConversationImpl ? ((ConversationImpl) another).mLastModify : 0;
        if (mLastModify != otherModify) {
            return mLastModify > otherModify ? -1 : 1;
        }
        return 0;
    }
}
