/*
 * Stand-in for the remote conversation service (the real server cannot be had here): keeps conversations,
 * their members and each member's own settings, answers every "/r/IDLConversation/<method>" and
 * "/r/Typing/send" from what it holds, for the user of the calling connection, and pushes the changes to
 * the other members' connections: "/s/convex" (ConversationNotificationModel: values, kick, quit, disband),
 * "/s/conp" (ConversationPrivateModel: the caller's top and notification switch, and a hide, to the caller's
 * other connections)
 * and "/s/typing" (DeliveryTypingModel, which is not acknowledged). With the message stand-in, each member's
 * unread count and @-me come from its messages, "clear" removes the messages for the caller, and the
 * message a call carries is sent into the conversation as the caller's.
 */
package stubserver;

import com.alibaba.wukong.idl.im.client.IDLConversationService;
import com.alibaba.wukong.idl.im.models.BaseConversationModel;
import com.alibaba.wukong.idl.im.models.CodeModel;
import com.alibaba.wukong.idl.im.models.ConversationCardModel;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.ConversationNotificationModel;
import com.alibaba.wukong.idl.im.models.ConversationPrivateModel;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.idl.im.models.MemberRoleModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.idl.typing.client.TypingService;
import com.alibaba.wukong.idl.typing.models.DeliveryTypingModel;
import com.alibaba.wukong.idl.typing.models.TypingModel;
import com.selrovel.pack.common.CastFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubConversations {

    /** Member roles and per-member statuses as the client's Member.RoleType and ConversationStatus read them. */
    static final int MEMBER = 0, OWNER = 1;
    static final int NORMAL = 0, HIDE = 1, KICKOUT = 3, DISBAND = 4;

    /** One member's own settings. */
    static class Mine {
        int role = MEMBER;
        int status = NORMAL;
        long top;
        int notificationOff;
        String sound;
    }

    /** One conversation. */
    static class Conv {
        String cid;
        int type;
        String title;
        String icon;
        long tag;
        Map<String, String> extension;
        long createAt;
        long lastModify;
        int authority;
        int memberLimit;
        int superGroup;
        boolean disbanded;
        final Map<Long, Mine> members = new LinkedHashMap<Long, Mine>();
        /** Those who left (kicked, or every member after a disband) still read it with their status. */
        final Map<Long, Mine> gone = new HashMap<Long, Mine>();

        long owner() {
            for (Map.Entry<Long, Mine> e : members.entrySet()) {
                if (e.getValue().role == OWNER) {
                    return e.getKey();
                }
            }
            return 0;
        }
    }

    private final StubServer server;
    /** The message stand-in, when there is one: it sets itself here. */
    StubMessages messages;
    private final Map<String, Conv> convs = new ConcurrentHashMap<String, Conv>();
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final ExecutorService pusher = Executors.newSingleThreadExecutor(new java.util.concurrent.ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "stub-conversation-push");
            t.setDaemon(true);
            return t;
        }
    });
    /** Group ids never repeat in a process, as a real server's do not: the SDK's database outlives a test. */
    private static int groups;

    public StubConversations(StubServer server) {
        this.server = server;
        on("listNewest", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] a) {
                List<ConversationModel> list = new ArrayList<ConversationModel>();
                for (Conv c : sorted(uid(conn))) {
                    if (list.size() < (Integer) a[0]) {
                        list.add(model(c, uid(conn)));
                    }
                }
                return list;
            }
        });
        on("listGroup", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] a) {
                List<ConversationModel> list = new ArrayList<ConversationModel>();
                int skip = (int) (a[0] == null ? 0 : (Long) a[0]);
                for (Conv c : sorted(uid(conn))) {
                    if (c.type != 1 && skip-- <= 0 && list.size() < (Integer) a[1]) {
                        list.add(model(c, uid(conn)));
                    }
                }
                return list;
            }
        });
        on("getByIdUnlimited", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] a) throws Exception {
                return model(find((String) a[0]), uid(conn));
            }
        });
        on("getByIds", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] a) {
                List<ConversationModel> list = new ArrayList<ConversationModel>();
                for (Object cid : (List<?>) a[0]) {
                    Conv c = convs.get(cid);
                    if (c != null) {
                        list.add(model(c, uid(conn)));
                    }
                }
                return list;
            }
        });
        on("create", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] a) throws Exception {
                String cid = create(uid(conn), (CreateConversationModel) a[0]);
                post(uid(conn), cid, (SendMessageModel) a[1]);
                return cid;
            }
        });
        on("listMembers", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] a) throws Exception {
                Conv c = member(conn, (String) a[0]);
                List<MemberRoleModel> list = new ArrayList<MemberRoleModel>();
                int skip = (Integer) a[1];
                for (Map.Entry<Long, Mine> e : c.members.entrySet()) {
                    if (skip-- <= 0 && list.size() < (Integer) a[2]) {
                        MemberRoleModel m = new MemberRoleModel();
                        m.openIdEx = new OpenIdExModel();
                        m.openIdEx.openId = e.getKey();
                        m.openIdEx.tag = 0L;
                        m.role = e.getValue().role;
                        list.add(m);
                    }
                }
                return list;
            }
        });
        on("addMembers", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] a) throws Exception {
                Conv c = member(conn, (String) a[0]);
                List<Long> added = new ArrayList<Long>();
                synchronized (c) {
                    for (Object id : (List<?>) a[1]) {
                        if (!c.members.containsKey(id)) {
                            c.members.put((Long) id, new Mine());
                            c.gone.remove(id);
                            added.add((Long) id);
                        }
                    }
                }
                changed(c, conn);
                post(uid(conn), c.cid, (SendMessageModel) a[2]);
                return added;
            }
        });
        on("removeMembers", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] a) throws Exception {
                Conv c = member(conn, (String) a[0]);
                List<Long> removed = new ArrayList<Long>();
                synchronized (c) {
                    for (Object id : (List<?>) a[1]) {
                        Mine mine = c.members.remove(id);
                        if (mine != null) {
                            mine.status = KICKOUT;
                            c.gone.put((Long) id, mine);
                            removed.add((Long) id);
                        }
                    }
                }
                for (Long id : removed) {
                    ConversationNotificationModel n = notice(c);
                    n.isKicked = true;
                    push(id, null, "/s/convex", n);
                }
                changed(c, conn);
                post(uid(conn), c.cid, (SendMessageModel) a[3]);
                return removed;
            }
        });
        on("updateTitle", new Change(2) {
            void apply(Conv c, Object[] a) {
                c.title = (String) a[1];
            }
        });
        on("updateIcon", new Change(2) {
            void apply(Conv c, Object[] a) {
                c.icon = (String) a[1];
            }
        });
        on("updateTag", new Change() {
            void apply(Conv c, Object[] a) {
                c.tag = (Long) a[1];
            }
        });
        on("updateExtension", new Change() {
            @SuppressWarnings("unchecked")
            void apply(Conv c, Object[] a) {
                c.extension = (Map<String, String>) a[1];
            }
        });
        on("updateAuthority", new Change() {
            void apply(Conv c, Object[] a) {
                c.authority = (Integer) a[1];
            }
        });
        on("updateMemberLimit", new Change() {
            void apply(Conv c, Object[] a) {
                c.memberLimit = (Integer) a[1];
            }
        });
        on("updateSuperGroup", new Change() {
            void apply(Conv c, Object[] a) {
                c.superGroup = (Integer) a[1];
            }
        });
        on("updateOwner", new Change(2) {
            void apply(Conv c, Object[] a) throws Exception {
                Mine next = c.members.get(a[1]);
                if (next == null) {
                    throw new StubRpc.Failure("404", "not a member");
                }
                c.members.get(c.owner()).role = MEMBER;
                next.role = OWNER;
            }
        });
        StubRpc.Call quit = new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] a) throws Exception {
                Conv c = member(conn, (String) a[0]);
                post(uid(conn), c.cid, (SendMessageModel) a[2]); // while the caller is a member
                synchronized (c) {
                    c.members.remove(uid(conn));
                }
                changed(c, conn);
                return null;
            }
        };
        on("quit", quit);
        on("quitSilent", quit);
        on("disband", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] a) throws Exception {
                Conv c = member(conn, (String) a[0]);
                if (c.owner() != uid(conn)) {
                    throw new StubRpc.Failure("403", "only the owner disbands");
                }
                List<Long> others;
                synchronized (c) {
                    c.disbanded = true;
                    others = new ArrayList<Long>(c.members.keySet());
                    for (Map.Entry<Long, Mine> e : c.members.entrySet()) {
                        e.getValue().status = DISBAND;
                        c.gone.put(e.getKey(), e.getValue());
                    }
                    c.members.clear();
                }
                ConversationNotificationModel n = notice(c);
                n.isDisband = true;
                for (Long id : others) {
                    push(id, conn, "/s/convex", n);
                }
                return null;
            }
        });
        on("updateNotificationOff", new Private() {
            void apply(Mine mine, Object[] a, ConversationPrivateModel p) {
                mine.notificationOff = (Integer) a[1];
            }
        });
        on("updateNotificationSound", new Private() {
            void apply(Mine mine, Object[] a, ConversationPrivateModel p) {
                mine.sound = (String) a[1];
            }
        });
        on("setTop", new Private() {
            void apply(Mine mine, Object[] a, ConversationPrivateModel p) {
                mine.top = Boolean.TRUE.equals(a[1]) ? System.currentTimeMillis() : 0;
            }

            Object result(Mine mine) {
                return mine.top;
            }
        });
        on("hideAndClear", new Private() {
            void apply(Mine mine, Object[] a, ConversationPrivateModel p) {
                mine.status = HIDE;
                p.hide = true;
            }
        });
        on("hides", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] a) throws Exception {
                for (Object cid : (List<?>) a[0]) {
                    member(conn, (String) cid).members.get(uid(conn)).status = HIDE;
                }
                return null;
            }
        });
        on("updateStatus", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] a) throws Exception {
                for (Object cid : (List<?>) a[0]) {
                    member(conn, (String) cid).members.get(uid(conn)).status = (Integer) a[1];
                }
                return null;
            }
        });
        on("clear", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] a) throws Exception {
                member(conn, (String) a[0]);
                if (messages != null) {
                    for (StubMessages.Stored s : messages.messages((String) a[0])) {
                        s.removedBy.add(uid(conn));
                    }
                }
                return null;
            }
        });
        on("getCode", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] a) throws Exception {
                Conv c = member(conn, (String) a[0]);
                CodeModel m = new CodeModel();
                m.code = UUID.randomUUID().toString();
                m.expires = System.currentTimeMillis() + 7 * 24 * 3600 * 1000L;
                codes.put(m.code, c.cid);
                return m;
            }
        });
        on("verifyCode", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] a) throws Exception {
                String cid = codes.get(a[0]);
                if (cid == null) {
                    throw new StubRpc.Failure("404", "no such code");
                }
                Conv c = find(cid);
                ConversationCardModel m = new ConversationCardModel();
                m.baseConversation = base(c);
                m.openId = c.owner();
                m.isMember = c.members.containsKey(uid(conn));
                return m;
            }
        });
        StubRpc.handle(server, TypingService.class, "send", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] a) throws Exception {
                TypingModel t = (TypingModel) a[0];
                DeliveryTypingModel d = new DeliveryTypingModel();
                d.typingModels = Collections.singletonList(t);
                byte[] body = CastFactory.getCast("p").cast(d, true);
                for (Long id : new ArrayList<Long>(member(conn, t.conversationId).members.keySet())) {
                    for (StubServer.Conn to : connections(id, conn)) {
                        StubServer.Frame push = StubServer.Frame.request("/s/typing").header("dt", "p");
                        to.send(push.header("mid", Integer.toHexString(t.hashCode()) + " 0").body(body));
                    }
                }
                return null;
            }
        });
    }

    /** The member ids of a conversation, for the stand-ins of other services. */
    public List<Long> members(String cid) {
        Conv c = convs.get(cid);
        return c == null ? Collections.<Long>emptyList() : new ArrayList<Long>(c.members.keySet());
    }

    private void on(String method, StubRpc.Call call) {
        StubRpc.handle(server, IDLConversationService.class, method, call);
    }

    /** A change of the conversation's values by a member: every other member hears of it. */
    private abstract class Change implements StubRpc.Call {
        /** Where the call's message is among the arguments, -1 when it carries none. */
        private final int message;

        Change() {
            this(-1);
        }

        Change(int message) {
            this.message = message;
        }

        abstract void apply(Conv c, Object[] a) throws Exception;

        public Object answer(StubServer.Conn conn, Object[] a) throws Exception {
            Conv c = member(conn, (String) a[0]);
            synchronized (c) {
                apply(c, a);
            }
            changed(c, conn);
            if (message >= 0) {
                post(uid(conn), c.cid, (SendMessageModel) a[message]);
            }
            return null;
        }
    }

    /** Sends the message a call carries into the conversation as the caller's, when there is one. */
    private void post(long uid, String cid, SendMessageModel m) throws Exception {
        if (m != null && messages != null) {
            messages.send(uid, cid, m.uuid, m.type, m.creatorType, m.content, m.tag, m.extension);
        }
    }

    /** A change of the caller's own settings: the caller's other connections hear of it. */
    private abstract class Private implements StubRpc.Call {
        abstract void apply(Mine mine, Object[] a, ConversationPrivateModel p);

        Object result(Mine mine) {
            return null;
        }

        public Object answer(StubServer.Conn conn, Object[] a) throws Exception {
            Conv c = member(conn, (String) a[0]);
            Mine mine = c.members.get(uid(conn));
            ConversationPrivateModel p = new ConversationPrivateModel();
            p.conversationId = c.cid;
            apply(mine, a, p);
            p.sort = mine.top;
            p.notificationOff = mine.notificationOff;
            push(uid(conn), conn, "/s/conp", p);
            return result(mine);
        }
    }

    private synchronized String create(long creator, CreateConversationModel m) {
        int type = m.type != null && m.type == 1 ? 1 : 2;
        String cid;
        if (type == 1) {
            long other = m.openIds.get(0);
            cid = Math.min(creator, other) + ":" + Math.max(creator, other);
            if (convs.containsKey(cid)) {
                return cid;
            }
        } else {
            cid = "g:" + (++groups);
        }
        Conv c = new Conv();
        c.cid = cid;
        c.type = type;
        c.title = m.title;
        c.icon = m.icon;
        c.tag = m.tag == null ? 0 : m.tag;
        c.extension = m.extension;
        c.createAt = System.currentTimeMillis();
        c.lastModify = c.createAt;
        c.members.put(creator, new Mine());
        c.members.get(creator).role = type == 1 ? MEMBER : OWNER;
        for (Long id : m.openIds) {
            if (!c.members.containsKey(id)) {
                c.members.put(id, new Mine());
            }
        }
        convs.put(cid, c);
        for (Long id : c.members.keySet()) {
            if (id != creator) {
                push(id, null, "/s/convex", notice(c));
            }
        }
        return cid;
    }

    private Conv find(String cid) throws StubRpc.Failure {
        Conv c = cid == null ? null : convs.get(cid);
        if (c == null) {
            throw new StubRpc.Failure("404", "no such conversation");
        }
        return c;
    }

    /** The conversation, which the caller must be a member of. */
    private Conv member(StubServer.Conn conn, String cid) throws StubRpc.Failure {
        Conv c = find(cid);
        if (!c.members.containsKey(uid(conn))) {
            throw new StubRpc.Failure("403", "not a member");
        }
        return c;
    }

    private static long uid(StubServer.Conn conn) {
        return conn.uid == null ? 0 : Long.parseLong(conn.uid);
    }

    private List<Conv> sorted(long uid) {
        List<Conv> list = new ArrayList<Conv>();
        for (Conv c : convs.values()) {
            if (c.members.containsKey(uid) || c.gone.containsKey(uid)) {
                list.add(c);
            }
        }
        Collections.sort(list, new Comparator<Conv>() {
            public int compare(Conv a, Conv b) {
                return Long.compare(b.lastModify, a.lastModify);
            }
        });
        return list;
    }

    private void changed(Conv c, StubServer.Conn by) {
        c.lastModify = System.currentTimeMillis();
        ConversationNotificationModel n = notice(c);
        for (Long id : new ArrayList<Long>(c.members.keySet())) {
            push(id, by, "/s/convex", n);
        }
    }

    private static BaseConversationModel base(Conv c) {
        BaseConversationModel b = new BaseConversationModel();
        b.conversationId = c.cid;
        b.type = c.type;
        b.title = c.title;
        b.icon = c.icon;
        b.memberCount = c.members.size();
        b.tag = c.tag;
        b.extension = c.extension;
        b.createAt = c.createAt;
        b.authority = c.authority;
        b.memberLimit = c.memberLimit;
        b.superGroup = c.superGroup;
        b.status = c.disbanded ? DISBAND : NORMAL;
        b.ownerId = c.owner();
        return b;
    }

    private ConversationModel model(Conv c, long uid) {
        ConversationModel m = new ConversationModel();
        m.baseConversation = base(c);
        Mine mine = c.members.containsKey(uid) ? c.members.get(uid) : c.gone.get(uid);
        if (mine == null) {
            mine = new Mine();
        }
        List<StubMessages.Stored> unread = messages == null ? Collections.<StubMessages.Stored>emptyList()
                : messages.unread(c.cid, uid);
        m.unreadCount = unread.size();
        m.hasAtMe = false;
        for (StubMessages.Stored s : unread) {
            Map<String, String> at = s.base.content == null ? null : s.base.content.atOpenIds;
            m.hasAtMe |= at != null && at.containsKey(String.valueOf(uid));
        }
        m.sort = mine.top;
        m.notificationOff = mine.notificationOff;
        m.notificationSound = mine.sound;
        m.status = mine.status;
        m.lastModify = c.lastModify;
        return m;
    }

    private static ConversationNotificationModel notice(Conv c) {
        ConversationNotificationModel n = new ConversationNotificationModel();
        n.conversationId = c.cid;
        n.title = c.title;
        n.icon = c.icon;
        n.memberCount = c.members.size();
        n.tag = c.tag;
        n.extension = c.extension;
        n.authority = c.authority;
        n.memberLimit = c.memberLimit;
        n.superGroup = c.superGroup;
        return n;
    }

    /** The open connections of a user that take pushes, but the one given. */
    private List<StubServer.Conn> connections(long uid, StubServer.Conn but) {
        List<StubServer.Conn> list = new ArrayList<StubServer.Conn>();
        for (StubServer.Conn conn : server.connections()) {
            if (conn != but && conn.master && !conn.closed && String.valueOf(uid).equals(conn.uid)) {
                list.add(conn);
            }
        }
        return list;
    }

    /** Pushes a model, packed, to the user's connections but one, in order, after the answer has gone. */
    private void push(final long uid, final StubServer.Conn but, final String uri, final Object model) {
        pusher.execute(new Runnable() {
            public void run() {
                try {
                    byte[] body = CastFactory.getCast("p").cast(model, true);
                    for (StubServer.Conn conn : connections(uid, but)) {
                        conn.push(uri, Collections.singletonMap("dt", "p"), body, 5000);
                    }
                } catch (Exception e) {
                    // a connection gone meanwhile misses the push, as with a real server
                }
            }
        });
    }
}
