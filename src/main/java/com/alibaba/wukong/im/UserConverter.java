/*
 * Keeps the local user cache in step with user ids and version tags, and turns member, unread and
 * receipt models into Member and MessageReceiver objects. Every path branches on
 * IMConstants.USER_AVAILABLE. When it is false, stub users holding only the id and tag are built
 * or saved, and no request is made. When it is true, the cache is read first, and the ids whose
 * cached entry is missing or stale go to getUserProfiles in one batch. The refresh methods leave
 * their result in the cache. The resolve methods hand a list to a Callback, then save the fetched
 * users on the ImContext executor.
 */
package com.alibaba.wukong.im;

import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.MemberMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MemberRoleModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.im.models.UnReadMemberModel;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserConverter {
    private static final String TAG = "UserConverter";

    /**
     * Id 0 is ignored. A fetch is issued only when no user is cached or the given tag is greater
     * than the cached version(). For example, tag 7 against cached version 5 queries the server,
     * while tag 5 or lower keeps the cached profile. Like updateUsers and refreshUsersFromModels,
     * this method is synchronized on the class, so their check-then-fetch steps do not interleave.
     */
    public synchronized static void refreshUser(long openId, long tag) {
        if (0 == openId) {
            // not valid
            return;
        }

        if (!IMConstants.USER_AVAILABLE) {
            // Without the user service no profile can be fetched, so a stub carrying only the id
            // and tag is saved instead.
            UserImpl user = new UserImpl();
            user.mOpenId = openId;
            user.mTag = tag;
            IMModule.getInstance().getUserCache().saveUser(user);
        } else {
            UserImpl user = IMModule.getInstance()
                    .getUserCache().getUser(openId);
            boolean needQuery = (null == user || tag > user.version());
            if (needQuery) {
                List<Long> openIds = new ArrayList<Long>();
                openIds.add(openId);
                fetchUserProfiles(openIds);
            }
        }
    }

    /**
     * data maps each user id to its latest tag, and null entries and id 0 are skipped. The
     * remaining ids are either saved as stubs in one saveUsers call or, when the user service is
     * available, narrowed to those that are uncached or whose tag is greater than the cached
     * version(). Those ids are then fetched in a single request.
     */
    public synchronized static void updateUsers(Map<Long, Long> data) {
        if (null == data || data.isEmpty()) {
            return;
        }

        Set<Map.Entry<Long, Long>> entries = data.entrySet();
        if (!IMConstants.USER_AVAILABLE) {
            ArrayList<UserImpl> users = new ArrayList<UserImpl>();
            for (Map.Entry<Long, Long> entry : entries) {
                if (null == entry || 0 == entry.getKey()) {
                    continue;
                }
                UserImpl user = new UserImpl();
                user.mOpenId = entry.getKey();
                user.mTag = Utils.longValue(entry.getValue());
                users.add(user);
            }

            IMModule.getInstance().getUserCache().saveUsers(users);
        } else {
            List<Long> openIds = new ArrayList<Long>();
            for (Map.Entry<Long, Long> entry : entries) {
                if (null == entry || 0 == entry.getKey()) {
                    continue;
                }
                UserImpl user = IMModule.getInstance()
                        .getUserCache().getUser(entry.getKey());
                if (null == user || entry.getValue() > user.version()) {
                    openIds.add(entry.getKey());
                }
            }
            // The request is skipped when every id was already current in the cache.
            if (!openIds.isEmpty()) {
                fetchUserProfiles(openIds);
            }
        }
    }

    /**
     * Follows the same flow as updateUsers, but reads the id and tag from each OpenIdExModel. The
     * stub branch drops models with a null id but keeps id 0, while the fetch branch drops both
     * null and 0.
     */
    public synchronized static void refreshUsersFromModels(Collection<OpenIdExModel> data) {
        if (null == data || data.isEmpty()) {
            return;
        }

        if (!IMConstants.USER_AVAILABLE) {
            ArrayList<UserImpl> users = new ArrayList<UserImpl>();
            for (OpenIdExModel openIdEx : data) {
                if (null == openIdEx || null == openIdEx.openId) {
                    continue;
                }
                UserImpl user = new UserImpl();
                user.mOpenId = openIdEx.openId;
                user.mTag = Utils.longValue(openIdEx.tag);
                users.add(user);
            }
            IMModule.getInstance().getUserCache().saveUsers(users);
        } else {
            List<Long> openIds = new ArrayList<Long>();
            for (OpenIdExModel openIdEx : data) {
                if (null == openIdEx.openId || 0 == openIdEx.openId) {
                    continue;
                }
                UserImpl user = IMModule.getInstance()
                        .getUserCache().getUser(openIdEx.openId);
                // The boxed tag is turned into a long through Utils.longValue before it is
                // compared with the cached version().
                if (null == user || Utils.longValue(openIdEx.tag) > user.version()) {
                    openIds.add(openIdEx.openId);
                }
            }

            if (!openIds.isEmpty()) {
                fetchUserProfiles(openIds);
            }
        }
    }

    /**
     * Performs a fire-and-forget batch lookup, and callers get no result. On success the returned
     * list is written to the cache through saveUsers. On failure the code and reason are only
     * logged and nothing is retried, and progress reports are ignored.
     */
    private static void fetchUserProfiles(List<Long> openIds) {
        IMModule.getInstance().getUserRpc()
                .getUserProfiles(openIds, new Callback<List<UserImpl>>() {

                    @Override
                    public void onSuccess(List<UserImpl> data) {
                        IMModule.getInstance().getUserCache().saveUsers(data);
                    }

                    @Override
                    public void onException(String code, String reason) {
                        Log.e(TAG, "get user profile err. " + code + " " + reason);
                    }

                    @Override
                    public void onProgress(List<UserImpl> data, int progress) {
                    }

                });
    }

    /**
     * convert
     */
    public static MemberInfo convertMemberRole(MemberRoleModel info) {
        // Returns null when the model or its openIdEx is missing; otherwise it copies the id, tag
        // and role through the Utils converters.
        MemberInfo ret = null;
        if (null != info && null != info.openIdEx) {
            ret = new MemberInfo();
            ret.mOpenId = Utils.longValue(info.openIdEx.openId);
            ret.mTag = Utils.longValue(info.openIdEx.tag);
            ret.roleType = Utils.intValue(info.role);
        }

        return ret;
    }

    /**
     * openId to member.
     */
    public static void resolveMembers(List<MemberInfo> roleModels,
            boolean checkTag,
            final Callback<List<Member>> callback) {
        // A null or empty list reports success with null rather than an empty list, so callbacks
        // must accept null.
        if (null == roleModels || roleModels.size() == 0) {
            if (null != callback) {
                callback.onSuccess(null);
            }
            return;
        }

        if (!IMConstants.USER_AVAILABLE) {
            final List<Member> members = new ArrayList<Member>();
            for (MemberInfo member : roleModels) {
                members.add(toMember(member));
            }
            if (null != callback) {
                callback.onSuccess(members);
            }
        } else {
            // A member is built at once when its user is cached and, if checkTag is set, its tag
            // equals the cached version(). Every other id is queued for one profile request, and
            // its role is recorded by id so it can be put back on the fetched user. With checkTag
            // false, any cached user is used whatever its version. The callback list holds the
            // cached members first and the fetched ones after them, so it need not follow the
            // input order.
            final List<Member> members = new ArrayList<Member>();
            List<Long> openIds = new ArrayList<Long>();
            // The map is keyed by id, so if the same id appears twice the later role is kept.
            final Map<Long, Integer> openIdAndRoleMap = new HashMap<Long, Integer>();
            for (MemberInfo member : roleModels) {
                if (null == member) {
                    continue;
                }
                UserImpl user = IMModule.getInstance()
                        .getUserCache().getUser(member.mOpenId);
                // Unlike the refresh methods this test uses inequality, so a tag lower than the
                // cached version also triggers a fetch, e.g. tag 3 against cached version 5.
                if (null == user
                        || (checkTag && member.mTag != user.version())) {
                    openIds.add(member.mOpenId);
                    openIdAndRoleMap.put(member.mOpenId, member.roleType);
                    continue;
                }
                MemberImpl memberObject = new MemberImpl();
                memberObject.user = user;
                memberObject.roleType = Member.RoleType
                        .fromValue(member.roleType);
                members.add(memberObject);
            }

            if (openIds.isEmpty()) {
                if (null != callback) {
                    callback.onSuccess(members);
                }
            } else {
                IMModule
                        .getInstance()
                        .getUserRpc()
                        .getUserProfiles(openIds, new Callback<List<UserImpl>>() {

                            @Override
                            public void onSuccess(final List<UserImpl> users) {
                                // Users arrive in the order the RPC returns them, and each one
                                // takes the role recorded for its id.
                                for (UserImpl user : users) {
                                    if (null == user) {
                                        continue;
                                    }

                                    MemberImpl member = new MemberImpl();
                                    member.user = user;
                                    member.roleType = Member.RoleType
                                            .fromValue(openIdAndRoleMap.get(user
                                                            .openId()));
                                    members.add(member);
                                }
                                // The caller is answered first, and the cache write is handed to
                                // the ImContext executor only after the callback returns.
                                if (null != callback) {
                                    callback.onSuccess(members);
                                }
                                // update the user cache
                                ImContext.getInstance().getExecutor()
                                        .execute(new Runnable() {

                                            @Override
                                            public void run() {
                                                IMModule.getInstance()
                                                        .getUserCache()
                                                        .saveUsers(users);
                                            }
                                        });

                            }

                            @Override
                            public void onException(String code, String reason) {
                                // On failure, the members already built from the cache are dropped
                                // and only the error code and reason reach the caller.
                                Log.e(TAG, "get user profile error. " + code
                                                + " " + reason);
                                if (null != callback) {
                                    callback.onException(code, reason);
                                }
                            }

                            @Override
                            public void onProgress(List<UserImpl> data, int progress) {
                            }

                        });
            }
        }
    }

    /**
     * message status resolve.
     */
    public static void resolveUnreadMembers(List<UnReadMemberModel> memberModels,
            final Callback<List<MessageReceiver>> callback) {
        // Follows the same contract as resolveMembers: null or empty input gives onSuccess(null).
        if (null == memberModels || memberModels.size() == 0) {
            if (null != callback) {
                callback.onSuccess(null);
            }
            return;
        }

        final List<MessageReceiver> unreadMembers = new ArrayList<>();
        if (!IMConstants.USER_AVAILABLE) {
            for (UnReadMemberModel memberStatusModel : memberModels) {
                unreadMembers.add(toUnreadReceiver(memberStatusModel));
            }
            if (null != callback) {
                callback.onSuccess(unreadMembers);
            }
        } else {
            List<Long> openIds = new ArrayList<>();
            final Map<Long, Integer> openIdAndStatusMap = new HashMap<>();
            // Models without openIdEx or with id 0 are skipped. The tag is always compared, since
            // there is no checkTag switch. Any mismatch sends the id to the batch fetch, and its
            // raw status is kept so it can be reattached later.
            for (UnReadMemberModel model : memberModels) {
                if (null == model.openIdEx) {
                    continue;
                }
                long openId = Utils.longValue(model.openIdEx.openId);
                if (0 == openId) {
                    // not valid
                    continue;
                }
                UserImpl user = IMModule.getInstance()
                        .getUserCache().getUser(openId);
                if (null == user
                        || Utils.longValue(model.openIdEx.tag) != user.version()) {
                    openIds.add(openId);
                    openIdAndStatusMap.put(openId, Utils.intValue(model.status));
                    continue;
                }
                MessageReceiverImpl member = new MessageReceiverImpl();
                member.user = user;
                member.readStatus = Message.ReadStatus.fromValue(Utils
                        .intValue(model.status));
                unreadMembers.add(member);
            }

            if (openIds.isEmpty()) {
                if (null != callback) {
                    callback.onSuccess(unreadMembers);
                }
            } else {
                IMModule
                        .getInstance()
                        .getUserRpc()
                        .getUserProfiles(openIds, new Callback<List<UserImpl>>() {

                            @Override
                            public void onSuccess(final List<UserImpl> users) {
                                // Each fetched user gets the status stored for its id, and is
                                // appended after the receivers built from the cache.
                                for (UserImpl user : users) {
                                    if (null == user) {
                                        continue;
                                    }
                                    MessageReceiverImpl member = new MessageReceiverImpl();
                                    member.user = user;
                                    member.readStatus = Message.ReadStatus
                                            .fromValue(openIdAndStatusMap.get(user.openId()));
                                    unreadMembers.add(member);
                                }
                                if (null != callback) {
                                    callback.onSuccess(unreadMembers);
                                }
                                // update the user cache
                                ImContext.getInstance().getExecutor()
                                        .execute(new Runnable() {

                                            @Override
                                            public void run() {
                                                IMModule.getInstance().getUserCache()
                                                        .saveUsers(users);
                                            }
                                        });

                            }

                            @Override
                            public void onException(String code, String reason) {
                                Log.e(TAG, "get user profile error. " + code + " "
                                        + reason);
                                if (null != callback) {
                                    callback.onException(code, reason);
                                }
                            }

                            @Override
                            public void onProgress(List<UserImpl> data, int progress) {
                            }

                        });
            }
        }
    }

    /**
     * Builds a member whose user has only the id and tag and no profile fields; null input gives
     * null. The stub branch of resolveMembers relies on this.
     */
    public static Member toMember(MemberInfo data) {
        MemberImpl member = null;
        if (null != data) {
            member = new MemberImpl();
            UserImpl user = new UserImpl();
            user.mOpenId = data.mOpenId;
            user.mTag = data.mTag;
            member.user = user;
            member.roleType = Member.RoleType.fromValue(data.roleType);
        }

        return member;
    }

    /**
     * Returns null when data or its openIdEx is missing; the read status comes straight from the
     * model's status value.
     */
    public static MessageReceiver toUnreadReceiver(UnReadMemberModel data) {
        MessageReceiverImpl member = null;
        if (null != data && null != data.openIdEx) {
            member = new MessageReceiverImpl();
            member.user = toUserObject(data.openIdEx);
            member.readStatus = Message.ReadStatus.fromValue(Utils
                    .intValue(data.status));
        }

        return member;
    }

    /**
     * Works like toUnreadReceiver, except that the read status is derived from both status and
     * reachStatus through toReadStatus.
     */
    public static MessageReceiver toMessageReceiver(MemberMessageStatusModel data) {
        MessageReceiverImpl ret = null;
        if (null != data && null != data.openIdEx) {
            ret = new MessageReceiverImpl();
            ret.user = toUserObject(data.openIdEx);
            ret.readStatus = toReadStatus(data);
        }

        return ret;
    }

    /**
     * Starts from UNDELIVERED and upgrades it. A status equal to READ's type value gives READ
     * whatever reachStatus is; otherwise a reachStatus of 2 gives UNREAD. For example, status READ
     * with reachStatus 0 is READ, and another status with reachStatus 2 is UNREAD. Another status
     * with reachStatus 1 stays UNDELIVERED, as does a null model.
     */
    private static Message.ReadStatus toReadStatus(MemberMessageStatusModel statusModel) {
        Message.ReadStatus status = Message.ReadStatus.UNDELIVERED;
        if (null != statusModel) {
            int readStatus = Utils.intValue(statusModel.status);
            int reachStatus = Utils.intValue(statusModel.reachStatus);

            if (readStatus == Message.ReadStatus.READ.typeValue()) {
                status = Message.ReadStatus.READ;
            } else if (reachStatus == 2) {
                status = Message.ReadStatus.UNREAD;
            }
        }

        return status;
    }

    /**
     * Builds a stub user holding only the id and tag; null input gives null.
     */
    private static UserImpl toUserObject(OpenIdExModel openIdEx) {
        UserImpl user = null;
        if (null != openIdEx) {
            user = new UserImpl();
            user.mOpenId = Utils.longValue(openIdEx.openId);
            user.mTag = Utils.longValue(openIdEx.tag);
        }

        return user;
    }

    /**
     * resolve message receiver.
     */
    public static void resolveMessageReceivers(List<MemberMessageStatusModel> memberModels,
            final Callback<List<MessageReceiver>> callback) {
        // Null or empty input gives onSuccess(null), as in the other resolve methods.
        if (null == memberModels || memberModels.size() == 0) {
            if (null != callback) {
                callback.onSuccess(null);
            }
            return;
        }

        if (!IMConstants.USER_AVAILABLE) {
            final List<MessageReceiver> members = new ArrayList<MessageReceiver>();
            for (MemberMessageStatusModel memberStatusModel : memberModels) {
                members.add(toMessageReceiver(memberStatusModel));
            }
            if (null != callback) {
                callback.onSuccess(members);
            }
        } else {
            final List<MessageReceiver> members = new ArrayList<MessageReceiver>();
            List<Long> openIds = new ArrayList<Long>();
            final Map<Long, Integer> openIdAndStatusMap = new HashMap<Long, Integer>();
            for (MemberMessageStatusModel model : memberModels) {
                if (null == model.openIdEx) {
                    continue;
                }
                long openId = Utils.longValue(model.openIdEx.openId);
                if (0 == openId) {
                    // not valid
                    continue;
                }
                UserImpl user = IMModule.getInstance()
                        .getUserCache().getUser(openId);
                if (null == user
                        || Utils.longValue(model.openIdEx.tag) != user.version()) {
                    openIds.add(openId);
                    // The derived status is stored as its type value and turned back with
                    // fromValue once the profile arrives, so a fetched receiver gets the same
                    // status a cached one would.
                    openIdAndStatusMap.put(openId, toReadStatus(model).typeValue());
                    continue;
                }
                MessageReceiverImpl member = new MessageReceiverImpl();
                member.user = user;
                member.readStatus = toReadStatus(model);
                members.add(member);
            }

            if (openIds.isEmpty()) {
                if (null != callback) {
                    callback.onSuccess(members);
                }
            } else {
                IMModule
                        .getInstance()
                        .getUserRpc()
                        .getUserProfiles(openIds, new Callback<List<UserImpl>>() {

                            @Override
                            public void onSuccess(final List<UserImpl> users) {
                                // Fetched receivers are appended after the cached ones, each with
                                // the status recorded for its id.
                                for (UserImpl user : users) {
                                    if (null == user) {
                                        continue;
                                    }
                                    MessageReceiverImpl member = new MessageReceiverImpl();
                                    member.user = user;
                                    member.readStatus = Message.ReadStatus
                                            .fromValue(openIdAndStatusMap.get(user.openId()));
                                    members.add(member);
                                }
                                if (null != callback) {
                                    callback.onSuccess(members);
                                }
                                // update the user cache
                                ImContext.getInstance().getExecutor()
                                        .execute(new Runnable() {

                                            @Override
                                            public void run() {
                                                IMModule.getInstance().getUserCache()
                                                        .saveUsers(users);
                                            }
                                        });

                            }

                            @Override
                            public void onException(String code, String reason) {
                                // This failure is logged as a warning rather than an error, and
                                // the code and reason are still passed to the caller.
                                Log.w(TAG, "get user profile error. " + code + " "
                                        + reason);
                                if (null != callback) {
                                    callback.onException(code, reason);
                                }
                            }

                            @Override
                            public void onProgress(List<UserImpl> data, int progress) {
                            }

                        });
            }
        }
    }
}
