/*
 * Stand-in for the remote message service (it cannot be had here): keeps the messages of each
 * conversation and answers /r/IDLSend/* (send, forward), /r/IDLMessage/* (list pages, unread members,
 * member status, member tag, extension, get, remove, recall) and /r/IDLMessageStatus/updateToRead from
 * what it holds, with the caller known by its connection's uid. It pushes, packed, to every open
 * connection of the users concerned: "/s/msg" a new message to the other members, "/s/status" the new
 * unread count to the sender and "/s/readstatus" to the reader when a message is read, "/s/msgTag" a
 * member tag to its members (kept, each member's in its own copy), "/s/msgInfo" an extension or recall to
 * the members; a new message that no connection of a member acknowledged is kept, and pushed as
 * "/s/reconn" when the member signs in again. The members are those the conversation stand-in holds,
 * which posts the messages that its calls carry. sendText/send/read taking a uid run the same steps as
 * the calls.
 */
package stubserver;

import com.alibaba.wukong.idl.im.client.IDLMessageService;
import com.alibaba.wukong.idl.im.client.IDLMessageStatusService;
import com.alibaba.wukong.idl.im.client.IDLSendService;
import com.alibaba.wukong.idl.im.models.BaseMessageModel;
import com.alibaba.wukong.idl.im.models.ContentModel;
import com.alibaba.wukong.idl.im.models.DeliveryMessageReadStatusModel;
import com.alibaba.wukong.idl.im.models.DeliveryMessageStatusModel;
import com.alibaba.wukong.idl.im.models.ForwardMessageModel;
import com.alibaba.wukong.idl.im.models.MemberMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.MessageNoticeModel;
import com.alibaba.wukong.idl.im.models.MessageReadStatusListModel;
import com.alibaba.wukong.idl.im.models.MessageTagNoticeModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.im.models.ReceiverMessageStatusModel;
import com.alibaba.wukong.idl.im.models.ReconnectMessageModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.idl.im.models.SendResultModel;
import com.alibaba.wukong.idl.im.models.SenderMessageStatusModel;
import com.alibaba.wukong.idl.im.models.TextContentModel;
import com.alibaba.wukong.idl.im.models.UnReadMemberModel;
import com.selrovel.pack.common.CastFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubMessages {

    /** Read status values as the SDK's Message.ReadStatus has them. */
    static final int UNREAD = 1;
    static final int READ = 2;

    /** One stored message and what each member did with it. */
    public static class Stored {
        public final BaseMessageModel base;
        public final String uuid;
        public final Set<Long> readBy = Collections.synchronizedSet(new HashSet<Long>());
        public final Set<Long> removedBy = Collections.synchronizedSet(new HashSet<Long>());
        public final Map<Long, Long> tags = new ConcurrentHashMap<Long, Long>();

        Stored(BaseMessageModel base, String uuid) {
            this.base = base;
            this.uuid = uuid;
        }
    }

    private final StubServer server;
    private final StubConversations conversations;
    private final Map<String, List<Stored>> byCid = new ConcurrentHashMap<String, List<Stored>>();
    private final Map<Long, Stored> byMid = new ConcurrentHashMap<Long, Stored>();
    private final Map<Long, List<MessageModel>> missed = new ConcurrentHashMap<Long, List<MessageModel>>();
    private final ExecutorService pusher = Executors.newSingleThreadExecutor(new java.util.concurrent.ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "stub-message-push");
            t.setDaemon(true);
            return t;
        }
    });
    /** Message ids never repeat in a process, as a real server's do not: the SDK's database outlives a test. */
    private static final java.util.concurrent.atomic.AtomicLong nextMid = new java.util.concurrent.atomic.AtomicLong(1000);
    private long clock;

    public StubMessages(StubServer server, StubConversations conversations) {
        this.server = server;
        this.conversations = conversations;
        conversations.messages = this;
        server.onSignIn(new StubServer.SignIn() {
            public void signedIn(final StubServer.Conn conn) {
                pusher.execute(new Runnable() { // after the pushes still waiting for their acks
                    public void run() {
                        if (conn.master && missed.containsKey(uid(conn))) {
                            reconnected(uid(conn));
                        }
                    }
                });
            }
        });
        StubRpc.handle(server, IDLSendService.class, "send", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                SendMessageModel m = (SendMessageModel) args[0];
                return result(send(uid(conn), m.conversationId, m.uuid, m.type, m.creatorType, m.content, m.tag,
                        m.extension));
            }
        });
        StubRpc.handle(server, IDLSendService.class, "forward", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                ForwardMessageModel m = (ForwardMessageModel) args[0];
                BaseMessageModel from = find(m.messageId).base;
                return result(send(uid(conn), m.toConversationId, m.uuid, from.type, from.creatorType, from.content,
                        null, null));
            }
        });
        StubRpc.handle(server, IDLMessageService.class, "listMessages", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) {
                return list(uid(conn), (String) args[0], (Boolean) args[1], (Long) args[2], (Integer) args[3]);
            }
        });
        StubRpc.handle(server, IDLMessageService.class, "getMessageById", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                return model(find((Long) args[0]), uid(conn));
            }
        });
        StubRpc.handle(server, IDLMessageService.class, "listUnreadMembers", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                Stored s = find((Long) args[0]);
                List<UnReadMemberModel> list = new ArrayList<UnReadMemberModel>();
                for (long member : receivers(s)) {
                    if (!s.readBy.contains(member)) {
                        UnReadMemberModel u = new UnReadMemberModel();
                        u.openIdEx = openIdEx(member);
                        u.status = UNREAD;
                        list.add(u);
                    }
                }
                return list;
            }
        });
        StubRpc.handle(server, IDLMessageService.class, "listMemberStatusByMessageId", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                Stored s = find((Long) args[1]);
                List<MemberMessageStatusModel> list = new ArrayList<MemberMessageStatusModel>();
                for (long member : receivers(s)) {
                    MemberMessageStatusModel m = new MemberMessageStatusModel();
                    m.openIdEx = openIdEx(member);
                    m.status = s.readBy.contains(member) ? READ : UNREAD;
                    m.reachStatus = 2;
                    list.add(m);
                }
                return list;
            }
        });
        StubRpc.handle(server, IDLMessageService.class, "updateMemberTag", new StubRpc.Call() {
            @SuppressWarnings("unchecked")
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                Stored s = find((Long) args[1]);
                for (Long member : (List<Long>) args[0]) {
                    s.tags.put(member, (Long) args[2]);
                    MessageTagNoticeModel notice = new MessageTagNoticeModel();
                    notice.conversationId = s.base.conversationId;
                    notice.messageId = s.base.messageId;
                    notice.memberTag = (Long) args[2];
                    push(member, "/s/msgTag", notice);
                }
                return null;
            }
        });
        StubRpc.handle(server, IDLMessageService.class, "updateExtension", new StubRpc.Call() {
            @SuppressWarnings("unchecked")
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                Stored s = find((Long) args[0]);
                s.base.extension = (Map<String, String>) args[1];
                MessageNoticeModel notice = new MessageNoticeModel();
                notice.conversationId = s.base.conversationId;
                notice.messageId = s.base.messageId;
                notice.extension = s.base.extension;
                pushToMembers(s.base.conversationId, "/s/msgInfo", notice);
                return null;
            }
        });
        StubRpc.handle(server, IDLMessageService.class, "recallMessage", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                Stored s = find((Long) args[0]);
                if (s.base.openIdEx.openId != uid(conn)) {
                    throw new StubRpc.Failure("403", "only the sender recalls a message");
                }
                s.base.recallStatus = 1;
                MessageNoticeModel notice = new MessageNoticeModel();
                notice.conversationId = s.base.conversationId;
                notice.messageId = s.base.messageId;
                notice.recallStatus = 1;
                pushToMembers(s.base.conversationId, "/s/msgInfo", notice);
                return null;
            }
        });
        StubRpc.handle(server, IDLMessageService.class, "removes", new StubRpc.Call() {
            @SuppressWarnings("unchecked")
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                for (Long mid : (List<Long>) args[0]) {
                    find(mid).removedBy.add(uid(conn));
                }
                return null;
            }
        });
        StubRpc.handle(server, IDLMessageStatusService.class, "updateToRead", new StubRpc.Call() {
            @SuppressWarnings("unchecked")
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                read(uid(conn), ((List<Long>) args[0]).toArray(new Long[0]));
                return null;
            }
        });
    }

    /** The messages held for a conversation, oldest first. */
    public List<Stored> messages(String cid) {
        List<Stored> list = byCid.get(cid);
        return list == null ? new ArrayList<Stored>() : new ArrayList<Stored>(list);
    }

    /** A text message from the given user, as its send would be. */
    public BaseMessageModel sendText(long uid, String cid, String text) throws Exception {
        ContentModel content = new ContentModel();
        content.contentType = 1;
        content.textContent = new TextContentModel();
        content.textContent.text = text;
        return send(uid, cid, content);
    }

    /** A message of the given content from the given user, as its send would be. */
    public BaseMessageModel send(long uid, String cid, ContentModel content) throws Exception {
        return send(uid, cid, "u" + System.nanoTime(), 1, 1, content, null, null).base;
    }

    /** Stores a message and pushes it to the other members. */
    synchronized Stored send(long uid, String cid, String uuid, Integer type, Integer creatorType,
                             ContentModel content, Long tag, Map<String, String> extension) throws Exception {
        List<Long> m = conversations.members(cid);
        if (!m.contains(uid)) {
            throw new StubRpc.Failure("404", "no such conversation " + cid);
        }
        BaseMessageModel base = new BaseMessageModel();
        base.messageId = nextMid.incrementAndGet();
        base.conversationId = cid;
        base.type = type;
        base.creatorType = creatorType;
        base.recallStatus = 0;
        base.createdAt = clock = Math.max(clock + 1, System.currentTimeMillis());
        base.openIdEx = openIdEx(uid);
        base.content = content;
        base.tag = tag;
        base.extension = extension;
        Stored s = new Stored(base, uuid);
        List<Stored> list = byCid.get(cid);
        if (list == null) {
            list = Collections.synchronizedList(new ArrayList<Stored>());
            byCid.put(cid, list);
        }
        list.add(s);
        byMid.put(base.messageId, s);
        for (final long member : m) {
            if (member != uid) {
                final MessageModel away = model(s, member);
                push(member, "/s/msg", base, new Runnable() {
                    public void run() {
                        if (!missed.containsKey(member)) {
                            missed.put(member, Collections.synchronizedList(new ArrayList<MessageModel>()));
                        }
                        missed.get(member).add(away);
                    }
                });
            }
        }
        return s;
    }

    /** The messages of a conversation from others that the member has neither read nor removed. */
    public List<Stored> unread(String cid, long uid) {
        List<Stored> list = new ArrayList<Stored>();
        for (Stored s : messages(cid)) {
            if (s.base.openIdEx.openId != uid && !s.readBy.contains(uid) && !s.removedBy.contains(uid)) {
                list.add(s);
            }
        }
        return list;
    }

    /** The given user reads messages: their senders are told the new counts, the reader's connections the read. */
    public void read(long uid, Long... mids) throws Exception {
        MessageReadStatusListModel readList = new MessageReadStatusListModel();
        readList.readStatusList = new ArrayList<DeliveryMessageReadStatusModel>();
        for (Long mid : mids) {
            Stored s = find(mid);
            s.readBy.add(uid);
            DeliveryMessageStatusModel status = new DeliveryMessageStatusModel();
            status.conversationId = s.base.conversationId;
            status.messageId = s.base.messageId;
            status.uuid = s.uuid;
            status.status = counts(s);
            push(s.base.openIdEx.openId, "/s/status", status);
            DeliveryMessageReadStatusModel read = new DeliveryMessageReadStatusModel();
            read.conversationId = s.base.conversationId;
            read.messageId = s.base.messageId;
            readList.readStatusList.add(read);
        }
        push(uid, "/s/readstatus", readList);
    }

    private List<MessageModel> list(long uid, String cid, Boolean greater, Long timestamp, Integer count) {
        List<MessageModel> page = new ArrayList<MessageModel>();
        List<Stored> all = messages(cid);
        boolean up = greater != null && greater;
        long t = timestamp == null ? 0 : timestamp;
        int n = count == null ? 20 : count;
        for (int i = up ? 0 : all.size() - 1; i >= 0 && i < all.size() && page.size() < n; i += up ? 1 : -1) {
            Stored s = all.get(i);
            long at = s.base.createdAt;
            if (!s.removedBy.contains(uid) && (up ? at > t : at < t)) {
                page.add(model(s, uid));
            }
        }
        if (!up) {
            Collections.reverse(page);
        }
        return page;
    }

    private MessageModel model(Stored s, long uid) {
        MessageModel m = new MessageModel();
        m.baseMessage = s.base;
        if (s.tags.containsKey(uid)) { // the member's own copy, with its tag
            m.baseMessage = new BaseMessageModel();
            m.baseMessage.messageId = s.base.messageId;
            m.baseMessage.conversationId = s.base.conversationId;
            m.baseMessage.type = s.base.type;
            m.baseMessage.creatorType = s.base.creatorType;
            m.baseMessage.recallStatus = s.base.recallStatus;
            m.baseMessage.createdAt = s.base.createdAt;
            m.baseMessage.openIdEx = s.base.openIdEx;
            m.baseMessage.content = s.base.content;
            m.baseMessage.tag = s.base.tag;
            m.baseMessage.extension = s.base.extension;
            m.baseMessage.memberTag = s.tags.get(uid);
        }
        m.receiverMessageStatus = new ReceiverMessageStatusModel();
        m.receiverMessageStatus.readStatus = s.readBy.contains(uid) ? READ : UNREAD;
        m.senderMessageStatus = counts(s);
        return m;
    }

    private SenderMessageStatusModel counts(Stored s) {
        SenderMessageStatusModel c = new SenderMessageStatusModel();
        List<Long> r = receivers(s);
        int unread = 0;
        for (long member : r) {
            if (!s.readBy.contains(member)) {
                unread++;
            }
        }
        c.unReadCount = unread;
        c.totalCount = r.size() + 1;
        return c;
    }

    private static SendResultModel result(Stored s) {
        SendResultModel r = new SendResultModel();
        r.messageId = s.base.messageId;
        r.createdAt = s.base.createdAt;
        return r;
    }

    /** The members other than the sender. */
    private List<Long> receivers(Stored s) {
        List<Long> r = new ArrayList<Long>();
        List<Long> m = conversations.members(s.base.conversationId);
        for (long member : m) {
            if (member != s.base.openIdEx.openId) {
                r.add(member);
            }
        }
        return r;
    }

    private Stored find(Long mid) throws StubRpc.Failure {
        Stored s = mid == null ? null : byMid.get(mid);
        if (s == null) {
            throw new StubRpc.Failure("404", "no such message " + mid);
        }
        return s;
    }

    private static OpenIdExModel openIdEx(long uid) {
        OpenIdExModel o = new OpenIdExModel();
        o.openId = uid;
        o.tag = 0L;
        return o;
    }

    private static long uid(StubServer.Conn conn) {
        return Long.parseLong(conn.uid);
    }

    private void pushToMembers(String cid, String uri, Object model) {
        for (long member : conversations.members(cid)) {
            push(member, uri, model);
        }
    }

    /** The user is back: the new messages it missed meanwhile are pushed as one "/s/reconn". */
    private void reconnected(long uid) {
        ReconnectMessageModel reconnect = new ReconnectMessageModel();
        List<MessageModel> list = missed.remove(uid);
        reconnect.messageList = list == null ? new ArrayList<MessageModel>() : new ArrayList<MessageModel>(list);
        push(uid, "/s/reconn", reconnect);
    }

    private void push(long uid, String uri, Object model) {
        push(uid, uri, model, null);
    }

    /**
     * Pushes to each open connection of the user, off the caller's thread (an ack is waited for); unacked,
     * when given, runs there when no connection acknowledged it.
     */
    private void push(final long uid, final String uri, final Object model, final Runnable unacked) {
        pusher.execute(new Runnable() {
            public void run() {
                boolean acked = false;
                for (StubServer.Conn conn : server.connections()) {
                    if (!conn.closed && conn.master && String.valueOf(uid).equals(conn.uid)) {
                        try {
                            acked |= conn.push(uri, Collections.singletonMap("dt", "p"),
                                    CastFactory.getCast("p").cast(model, true), 5000) != null;
                        } catch (Exception e) {
                            // a connection gone meanwhile misses the push, as a real one would
                        }
                    }
                }
                if (!acked && unacked != null) {
                    unacked.run();
                }
            }
        });
    }
}
