/*
 * Drives the conversation service of the SDK, logged in as account ann, against the server's
 * conversation handlers. The other accounts act through StubClient connections that call RPC paths
 * directly and read their own pushes. A dynamic proxy implements both listener interfaces and
 * turns each callback into a text event that tests wait for with await. Each step can therefore be
 * checked on both sides: the SDK's callback and state for ann, and the server's view through bob's
 * client. The tests cover creation and listing, reads by id and by code, updates and member
 * changes, quitting and disbanding, typing, refused arguments, unread counts, hiding, and a kicked
 * member added back.
 */
package com.alibaba.wukong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.idl.im.models.CodeModel;
import com.alibaba.wukong.idl.im.models.ContentModel;
import com.alibaba.wukong.idl.im.models.TextContentModel;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.ConversationNotificationModel;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.idl.typing.models.DeliveryTypingModel;
import com.alibaba.wukong.idl.typing.models.TypingModel;
import com.alibaba.wukong.im.CodeInfo;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationCard;
import com.alibaba.wukong.im.ConversationChangeListener;
import com.alibaba.wukong.im.ConversationListener;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Member;
import com.selrovel.pack.common.TypeHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import stubserver.StubClient;
import stubserver.StubConversations;
import stubserver.StubMessages;
import stubserver.StubUsers;

/**
 * W3 conversations and the conversation pushes of W5, from the SDK's start. Ann is the SDK; Bob, Carl and
 * Ann's other device are raw clients of the stand-in, as one JVM holds one SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobTest extends ImTestBase {

    /**
     * Prefix of the conversation RPC paths; the method name is appended, as in CONV +
     * "listNewest".
     */
    private static final String CONV = "/r/IDLConversation/";

    /** Fresh accounts for each test: the SDK keeps an account's database across the tests of a JVM. */
    private static final AtomicLong NEXT = new AtomicLong(5000);

    /**
     * JUnit builds a new instance for each test, so each test takes three new ids. The first
     * instance gets 5001, 5002 and 5003.
     */
    private final long ann = NEXT.incrementAndGet();
    private final long bobId = NEXT.incrementAndGet();
    private final long carl = NEXT.incrementAndGet();
    /**
     * The single-chat id is the two ids joined by a colon, for example "5001:5002", and create(1,
     * bobId) is expected to return exactly this.
     */
    private final String single = ann + ":" + bobId;
    private StubConversations conversations;
    private ConversationService service;
    private StubClient bob;
    private Object listener;

    @Before
    public void start() throws Exception {
        conversations = new StubConversations(server);
        // The profiles supply the nicknames; membersListedAddedAndRemoved expects ann's member
        // entry to read "Ann".
        StubUsers users = new StubUsers(server, sync);
        users.profile(ann, "Ann", null);
        users.profile(bobId, "Bob", null);
        launch();
        // The account is registered before the login call. The test then blocks on the login
        // result and waits for the "LOGIN" event before using any service.
        auth.account(ann, "s");
        Answer<AuthInfo> login = new Answer<AuthInfo>();
        AuthService.getInstance().login(null, "d", ann, "s", false, "Ann", login);
        login.result();
        await("LOGIN");
        service = IMEngine.getIMService(ConversationService.class);
        // every listener call becomes an event "<method> <cid>"
        listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ConversationListener.class, ConversationChangeListener.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        // Calls on Object's own methods are answered here. Equality and hash use
                        // identity, so the proxy works as a key when the same object is later
                        // removed in stop.
                        if (m.getDeclaringClass() == Object.class) {
                            return m.getName().equals("equals") ? proxy == args[0]
                                    : m.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "listener";
                        }
                        // A list argument is reduced to its first conversation. A three-argument
                        // call appends the other two, so a typing callback becomes an event such
                        // as "onTypingEvent <cid> CANCEL AUDIO".
                        Object first = args[0] instanceof List ? ((List<?>) args[0]).get(0) : args[0];
                        String extra = args.length == 3 ? " " + args[1] + " " + args[2] : "";
                        events.add(m.getName() + " " + ((Conversation) first).conversationId() + extra);
                        return null;
                    }
                });
        // The same proxy is registered under both interfaces, and stop removes it from both.
        service.addConversationListener((ConversationListener) listener);
        service.addConversationChangeListener((ConversationChangeListener) listener);
        bob = new StubClient(server, bobId);
    }

    @After
    public void stop() {
        service.removeConversationListener((ConversationListener) listener);
        service.removeConversationChangeListener((ConversationChangeListener) listener);
        bob.close();
    }

    /**
     * The type is 1 for a single chat and 2 for a group in these tests; others are the other
     * members. The call blocks until the callback's result arrives.
     */
    private Conversation create(int type, Long... others) throws Exception {
        Answer<Conversation> created = new Answer<Conversation>();
        service.createConversation(created, "t", "i", null, type, 0L, null, others);
        return created.result();
    }

    private static List<String> ids(List<Conversation> list) {
        List<String> ids = new ArrayList<String>();
        for (Conversation c : list) {
            ids.add(c.conversationId());
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private static List<ConversationModel> listNewest(StubClient client) throws Exception {
        return (List<ConversationModel>) client.result(CONV + "listNewest",
                new TypeHolder<List<ConversationModel>>() { }.getType(), 10);
    }

    /**
     * Waits for the next /s/convex push to the given client and returns its notification.
     */
    private ConversationNotificationModel convex(StubClient client) throws Exception {
        return (ConversationNotificationModel) client.push("/s/convex", ConversationNotificationModel.class);
    }

    @Test
    public void singleAndGroupCreatedAndListedByBoth() throws Exception {
        Conversation one = create(1, bobId);
        assertEquals(single, one.conversationId());
        assertEquals(2, one.totalMembers());
        await("onAdded " + single);
        // Bob makes a group with Ann: the push brings it to her list
        String group = (String) bob.result(CONV + "create", String.class, groupModel(ann, carl), null);
        await("onAdded " + group);

        Answer<List<Conversation>> listed = new Answer<List<Conversation>>();
        service.listConversations(listed, 10);
        List<Conversation> annList = listed.result();
        // Newest first: the group created later comes before the single chat, and it has three
        // members (bob, ann, carl).
        assertEquals(Arrays.asList(group, single), ids(annList));
        assertEquals(3, annList.get(0).totalMembers());
        assertEquals(2, listNewest(bob).size());
    }

    private static CreateConversationModel groupModel(Long... openIds) {
        CreateConversationModel m = new CreateConversationModel();
        m.openIds = Arrays.asList(openIds);
        m.type = 2;
        m.title = "bob's";
        return m;
    }

    @Test
    public void readByIdAndByQrCode() throws Exception {
        String group = (String) bob.result(CONV + "create", String.class, groupModel(carl), null);
        Answer<Conversation> byId = new Answer<Conversation>();
        service.getConversation(byId, group);
        Conversation read = byId.result();
        assertEquals("bob's", read.title());
        service.getConversation(byId, group);
        // A second read of the same id returns the very same object.
        assertSame(read, byId.result()); // kept after the first read

        // Bob gets a join code for his group. Checking it gives a card with him as owner, and ann
        // is not a member because the group holds only bob and carl.
        CodeModel code = (CodeModel) bob.result(CONV + "getCode", CodeModel.class, group);
        Answer<ConversationCard> card = new Answer<ConversationCard>();
        service.checkConversationCode(card, code.code);
        ConversationCard got = card.result();
        assertEquals(group, got.getConversation().conversationId());
        assertEquals(bobId, got.getOwnerId());
        assertFalse(got.isMember());

        Answer<CodeInfo> mine = new Answer<CodeInfo>();
        create(2, bobId).getConversationCode(mine);
        assertTrue(mine.result().getExpires() > System.currentTimeMillis());
    }

    @Test
    public void changesReachTheOtherMembersListeners() throws Exception {
        Conversation g = create(2, bobId);
        String cid = g.conversationId();
        // Drains the push for the new conversation, so the next convex call reads the push for the
        // title change.
        convex(bob); // the new conversation
        Answer<Void> done = new Answer<Void>();
        g.updateTitle("T2", null, done);
        done.result();
        assertEquals("T2", convex(bob).title);
        assertEquals("T2", g.title());

        // Each change bob makes over RPC must reach ann's listener as its own event before the
        // next is made. The values are then checked on ann's copy.
        bob.result(CONV + "updateIcon", Void.class, cid, "i2", null);
        await("onIconChanged " + cid);
        bob.result(CONV + "updateTag", Void.class, cid, 7L);
        await("onTagChanged " + cid);
        bob.result(CONV + "updateExtension", Void.class, cid, Collections.singletonMap("k", "v"));
        await("onExtensionChanged " + cid);
        bob.result(CONV + "updateAuthority", Void.class, cid, 1);
        await("onAuthorityChanged " + cid);
        bob.result(CONV + "updateMemberLimit", Void.class, cid, 50);
        await("onMemberLimitChanged " + cid);
        bob.result(CONV + "updateSuperGroup", Void.class, cid, 2);
        await("onGroupLevelChanged " + cid);
        assertEquals(2, g.groupLevel());
        assertEquals("i2", g.icon());
        assertEquals(7L, g.tag());
        assertEquals("v", g.extension().get("k"));

        // Ann's own settings, changed on her other device
        StubClient annPhone = new StubClient(server, ann);
        try {
            annPhone.result(CONV + "setTop", Long.class, cid, true);
            await("onTopChanged " + cid);
            annPhone.result(CONV + "updateNotificationOff", Void.class, cid, 1);
            await("onNotificationChanged " + cid);
        } finally {
            annPhone.close();
        }
        assertTrue(g.getTop() > 0);
        assertFalse(g.isNotificationEnabled());

        // Bob removes Ann: her copy is kept as kicked out
        bob.result(CONV + "removeMembers", new TypeHolder<List<Long>>() { }.getType(), cid,
                Collections.singletonList(ann), false, null);
        await("onStatusChanged " + cid);
        assertEquals(Conversation.ConversationStatus.KICKOUT, g.status());
    }

    @Test
    public void membersListedAddedAndRemoved() throws Exception {
        Conversation g = create(2, bobId);
        convex(bob);
        Answer<List<Member>> members = new Answer<List<Member>>();
        g.listMembers(0, 100, members);
        List<Member> list = members.result();
        assertEquals(2, list.size());
        // The order of the list is not relied on; ann's entry is picked by open id.
        Member first = list.get(0).user().openId() == ann ? list.get(0) : list.get(1);
        assertEquals("Ann", first.user().nickname());
        assertEquals(Member.RoleType.OWNER, first.roleType());

        Answer<List<Long>> changed = new Answer<List<Long>>();
        // Carl and bob are asked for, but bob is already a member, so only carl is reported as
        // added.
        g.addMembers(Arrays.asList(carl, bobId), null, changed);
        assertEquals(Collections.singletonList(carl), changed.result());
        await("onMemberCountChanged " + g.conversationId());
        assertEquals(3, g.totalMembers());
        assertEquals(Integer.valueOf(3), convex(bob).memberCount);

        // Removing bob leaves two members, and bob's push marks him as kicked.
        g.removeMembers(Collections.singletonList(bobId), false, null, changed);
        assertEquals(Collections.singletonList(bobId), changed.result());
        assertEquals(2, g.totalMembers());
        assertTrue(convex(bob).isKicked);
    }

    @Test
    public void aMemberQuitsAndTheOwnerDisbands() throws Exception {
        Conversation g = create(2, bobId, carl);
        convex(bob);
        Answer<Void> done = new Answer<Void>();
        // Ann quits a three-member group; she gets onRemoved and bob's push reports two members.
        g.quit(false, null, done);
        done.result();
        await("onRemoved " + g.conversationId());
        assertEquals(Integer.valueOf(2), convex(bob).memberCount);

        String group = (String) bob.result(CONV + "create", String.class, groupModel(ann), null);
        await("onAdded " + group);
        Answer<Conversation> byId = new Answer<Conversation>();
        service.getConversation(byId, group);
        Conversation bobs = byId.result();
        // Ann's disband of bob's group fails with 403. Bob's own disband then reaches her as a
        // status change to DISBAND.
        bobs.disband(done); // only the owner may
        assertEquals("error 403", done.error());
        bob.result(CONV + "disband", Void.class, group);
        await("onStatusChanged " + group);
        assertEquals(Conversation.ConversationStatus.DISBAND, bobs.status());
    }

    @Test
    public void typingReachesTheOtherMember() throws Exception {
        Conversation one = create(1, bobId);
        Answer<Void> sent = new Answer<Void>();
        // The TYPING command reaches bob's push encoded as 1.
        one.sendTypingEvent(Conversation.TypingCommand.TYPING, Conversation.TypingType.TEXT, sent);
        DeliveryTypingModel got = (DeliveryTypingModel) bob.push("/s/typing", DeliveryTypingModel.class);
        assertEquals(single, got.typingModels.get(0).conversationId);
        assertEquals(Integer.valueOf(1), got.typingModels.get(0).command);

        TypingModel typing = new TypingModel();
        typing.conversationId = single;
        // Command 2 with type 2 reaches ann's listener as CANCEL and AUDIO.
        typing.command = 2;
        typing.type = 2;
        bob.result("/r/Typing/send", Void.class, typing);
        await("onTypingEvent " + single + " CANCEL AUDIO");
    }

    @Test
    public void anEmptyIconOrAMissingIdIsRefused() throws Exception {
        Conversation g = create(2, bobId);
        Answer<Void> icon = new Answer<Void>();
        g.updateIcon("", null, icon);
        assertEquals("error 101002", icon.error());
        Answer<Conversation> byId = new Answer<Conversation>();
        service.getConversation(byId, null);
        assertEquals("error 101002", byId.error());
        // Both refusals are made before any call: no updateIcon or getByIdUnlimited request
        // reaches the server within 100 ms.
        assertNull(server.await(CONV + "updateIcon", 1, 100));
        assertNull(server.await(CONV + "getByIdUnlimited", 1, 100));
    }

    @Test
    public void aMessageFromAnotherMemberIsUnreadAndMayAtMe() throws Exception {
        StubMessages messages = new StubMessages(server, conversations);
        Conversation g = create(2, bobId);
        String cid = g.conversationId();
        messages.sendText(bobId, cid, "hi");
        await("onUnreadCountChanged " + cid);
        assertEquals(1, g.unreadMessageCount());
        assertFalse(g.hasUnreadAtMeMessage());

        ContentModel at = new ContentModel();
        at.contentType = 1;
        at.textContent = new TextContentModel();
        at.textContent.text = "@Ann";
        // The at map is keyed by ann's id as a string, which raises the at-me flag along with the
        // second unread message.
        at.atOpenIds = Collections.singletonMap(String.valueOf(ann), "Ann");
        messages.send(bobId, cid, at);
        await("onAtMeStatusChanged " + cid);
        assertEquals(2, g.unreadMessageCount());
        assertTrue(g.hasUnreadAtMeMessage());

        Answer<Integer> total = new Answer<Integer>();
        // The two unread messages make a total of 2; clearing all unread counts brings the
        // conversation back to 0.
        service.getTotalUnreadCount(total, true);
        assertEquals(Integer.valueOf(2), total.result());
        Answer<Void> cleared = new Answer<Void>();
        service.clearAllUnreadCount(cleared);
        cleared.result();
        assertEquals(0, g.unreadMessageCount());
    }

    @Test
    public void theListIsReadFromTheServerOnceThenKeptHiddenOnesLeaveIt() throws Exception {
        Conversation one = create(1, bobId);
        Conversation g = create(2, bobId);
        Answer<List<Conversation>> listed = new Answer<List<Conversation>>();
        service.listConversations(listed, 10);
        assertEquals(Arrays.asList(g.conversationId(), single), ids(listed.result())); // newest first

        Answer<Void> hidden = new Answer<Void>();
        // Hiding one conversation removes it from the listeners' view and sets its status to HIDE.
        service.hideConversations(hidden, one.conversationId());
        hidden.result();
        await("onRemoved " + single);
        assertEquals(Conversation.ConversationStatus.HIDE, one.status());
        // hidden on Ann's other device
        StubClient annPhone = new StubClient(server, ann);
        try {
            // Hiding on ann's other device reaches this SDK as onRemoved as well.
            annPhone.result(CONV + "hideAndClear", Void.class, g.conversationId());
            await("onRemoved " + g.conversationId());
        } finally {
            annPhone.close();
        }
        service.listConversations(listed, 10);
        assertTrue(listed.result().isEmpty());
        // No second listNewest call arrives within 100 ms, so the empty list came from what the
        // SDK already held.
        assertNull(server.await(CONV + "listNewest", 2, 100)); // the second list came from the cache
    }

    @Test
    public void aKickedMemberAddedAgainIsBackToNormal() throws Exception {
        Conversation g = create(2, bobId);
        String cid = g.conversationId();
        Answer<Void> done = new Answer<Void>();
        // Ownership goes to bob first, so that bob's connection is allowed to remove ann.
        g.updateOwner(bobId, null, done);
        done.result();
        bob.result(CONV + "removeMembers", new TypeHolder<List<Long>>() { }.getType(), cid,
                Collections.singletonList(ann), false, null);
        await("onStatusChanged " + cid);
        assertEquals(Conversation.ConversationStatus.KICKOUT, g.status());
        // While kicked out, ann's title update is refused with 403.
        g.updateTitle("not a member", null, done);
        assertEquals("error 403", done.error());

        bob.result(CONV + "addMembers", new TypeHolder<List<Long>>() { }.getType(), cid,
                Collections.singletonList(ann), null);
        bob.result(CONV + "updateTitle", Void.class, cid, "welcome back", null);
        await("onTitleChanged " + cid); // after the notice of the add, which sets her copy NORMAL again
        assertEquals(Conversation.ConversationStatus.NORMAL, g.status());
    }
}
