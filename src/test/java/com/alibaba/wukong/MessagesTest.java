/*
 * Exercises sending, receiving, listing, read receipts, recall, removal and reconnect pushes
 * through the SDK as account 3001, with 2002 acting through a StubClient. setUpMessages adds
 * conversation, message, upload and user handlers to the base server, launches and logs in,
 * registers listener and creates a conversation with 2002; every test then works on conv. The
 * listener turns callbacks into strings in heard and keeps delivered messages in added. receive
 * and hear wait on heard through the base poll, so the main looper keeps running. Streamed uploads
 * depend on the Robolectric clock, which streamStarts moves forward.
 */
package com.alibaba.wukong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageContent;
import com.alibaba.wukong.im.MessageListener;
import com.alibaba.wukong.im.MessageReceiver;
import com.alibaba.wukong.im.MessageService;
import com.alibaba.wukong.idl.im.client.IDLMessageService;
import com.alibaba.wukong.idl.im.client.IDLMessageStatusService;
import com.alibaba.wukong.idl.im.models.BaseMessageModel;
import com.alibaba.wukong.idl.im.models.ContentModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.idl.im.models.TextContentModel;
import com.selrovel.protocol.LwpBootstrap;
import com.selrovel.protocol.UploadJobsTest;
import com.selrovel.protocol.media.MediaIdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubserver.StubClient;
import stubserver.StubConversations;
import stubserver.StubMessages;
import stubserver.StubRpc;
import stubserver.StubServer;
import stubserver.StubUploads;
import stubserver.StubUsers;

/**
 * W4 messages and W5 their pushes, from the SDK's start, for account 3001. Its peer 2002 has no SDK of
 * its own here (the SDK is one per process): it is a raw client of the stand-in server on a connection
 * of its own, calling /r/IDLSend/send and /r/IDLMessageStatus/updateToRead and getting the pushes.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the uploads first, before the tests that break the connection
public class MessagesTest extends ImTestBase {

    /**
     * The account this class logs in as; the updateToRead stubs mark reads for this id.
     */
    static final long ME = 3001L;

    StubConversations conversations;
    StubMessages messages;
    StubUploads uploads;
    StubClient bob;
    MessageService service;
    Conversation conv;
    /**
     * Filled by listener callbacks with strings such as "added 1", "missed 2", "removed <id>" or
     * "changed <id> unread <n>"; hear drops entries until the one it wants arrives.
     */
    final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
    /**
     * Every message given to onAdded, in arrival order; receive returns its last element.
     */
    final List<Message> added = new ArrayList<Message>();

    final MessageListener listener = new MessageListener() {
        public void onAdded(List<Message> list, DataType type) {
            added.addAll(list);
            // A RECONNECT batch is tagged "missed" and any other type "added", so the reconnect
            // test can tell the pushed backlog from live messages. For example, two messages
            // pushed on reconnect give "missed 2".
            heard.add((type == DataType.RECONNECT ? "missed " : "added ") + list.size());
        }

        public void onRemoved(List<Message> list) {
            heard.add("removed " + list.get(0).messageId());
        }

        public void onChanged(List<Message> list) {
            // Only the first message's id and unread count are recorded; the tests change one
            // message at a time.
            heard.add("changed " + list.get(0).messageId() + " unread " + list.get(0).unReadCount());
        }
    };

    @Before
    public void setUpMessages() throws Exception {
        conversations = new StubConversations(server);
        messages = new StubMessages(server, conversations);
        uploads = new StubUploads(server);
        // Registers a profile for user 2002 with the stub user handler.
        new StubUsers(server, sync).profile(2002L, "Bob", "139");
        // Both media domains point at the upload handler's URL, so media ids resolve to files that
        // uploads.file can return.
        MediaIdManager.setDefaultDomain(uploads.mediaUrl(), uploads.mediaUrl());
        // an account of its own: the database and the resend queue outlive a test in this process
        launch();
        // Same steps as launchAndLogin but with account 3001 and s3; login.result() throws if the
        // login fails.
        auth.account(ME, "s3");
        Answer<AuthInfo> login = new Answer<AuthInfo>();
        AuthService.getInstance().login(null, "d", ME, "s3", false, "Cid", login);
        login.result();
        await("LOGIN");
        service = IMEngine.getIMService(MessageService.class);
        service.addMessageListener(listener);
        Answer<Conversation> created = new Answer<Conversation>();
        // The conversation with 2002 is created on the stub server; conv is the SDK's object for
        // it, used by send, receive and bobSends.
        IMEngine.getIMService(ConversationService.class).createConversation(created, "chat", null, null, 2, 0,
                null, 2002L);
        conv = created.result();
        bob = new StubClient(server, 2002L);
    }

    @After
    public void tearDownMessages() {
        // JUnit runs this before the base class's @After, so the listener and 2002's connection
        // are gone before the SDK connection is stopped and the server closed.
        service.removeMessageListener(listener);
        bob.close();
        uploads.close();
    }

    private Message send(Message message) throws Exception {
        Answer<Message> answer = new Answer<Message>();
        message.sendTo(conv, answer);
        // Waits 20 s instead of the default 8. An error string, or null after a timeout, fails the
        // instanceof check with that value as the message.
        Object sent = poll(answer.got, 20000); // an upload may come first
        assertTrue(String.valueOf(sent), sent instanceof Message);
        return (Message) sent;
    }

    /** 2002 sends a message of the given content to the conversation. */
    private void bobSends(String cid, ContentModel content) throws Exception {
        SendMessageModel m = new SendMessageModel();
        // The uuid comes from the nanosecond clock, so two sends of the same content are still
        // separate messages.
        m.uuid = "b" + System.nanoTime();
        m.conversationId = cid;
        m.type = 1;
        m.creatorType = 1;
        m.content = content;
        // The stub server must answer the send with status 200.
        assertEquals(200, bob.call("/r/IDLSend/send", m).status());
    }

    private static ContentModel text(String text) {
        ContentModel content = new ContentModel();
        content.contentType = 1;
        content.textContent = new TextContentModel();
        content.textContent.text = text;
        return content;
    }

    /** 2002 sends a text; waits until the SDK's listener has it. */
    private Message receive(String text) throws Exception {
        // Both collections are cleared first, so the "added 1" that follows and the last element
        // of added belong to this text.
        heard.clear();
        added.clear();
        bobSends(conv.conversationId(), text(text));
        hear("added 1");
        return added.get(added.size() - 1);
    }

    /** Waits for the listener to hear the given event, skipping others. */
    private void hear(String event) throws Exception {
        String e;
        do {
            // poll returns null after 8 s with nothing, which ends the loop; the assertion then
            // fails, comparing the awaited event with null.
            e = poll(heard);
        } while (e != null && !e.equals(event));
        assertEquals(event, e);
    }

    private File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeded with the size, so a file of a given size always holds the same bytes. A size of 0
        // gives an empty file, which the voice test appends to.
        new Random(size).nextBytes(data);
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    private static byte[] bytes(File file) throws Exception {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    /** A stream's upload starts a second after the send, on the clock that the test moves. */
    private void streamStarts(int n) throws Exception {
        // Each round checks for up to 100 ms whether the nth /up/pre call has arrived; if not, it
        // moves the Robolectric clock 200 ms. Fifty rounds move it 10 s in all. The final check
        // asserts that the call came.
        for (int i = 0; i < 50 && server.await("/up/pre", n, 100) == null; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        }
        assertNotNull(server.await("/up/pre", n, 100));
    }

    @Test
    public void aVoiceIsSentWhileItIsRecordedAndDroppedWhenCancelled() throws Exception {
        // With 1000-byte fragments, the 2500 bytes appended below fill two whole fragments, which
        // the wait for two /up/frag calls relies on.
        uploads.fragSize = 1000;
        File voice = file("s.amr", 0);
        // The final true builds a streamed audio message, whose upload starts while the file is
        // still being written; here the file starts empty.
        Message streamed = service.buildAudioMessage(voice.getPath(), 3000, Arrays.asList(2, 4), true);
        Answer<Message> answer = new Answer<Message>();
        streamed.sendTo(conv, answer);
        streamStarts(1);
        Thread.sleep(500);
        UploadJobsTest.append(voice, 2500);
        assertNotNull(server.await("/up/frag", 2, 5000));
        UploadJobsTest.append(voice, 700);
        Thread.sleep(300); // the file's last change is seen before the recording ends
        // Finishing the stream lets the rest of the file upload and the message go out. The copy
        // pushed to 2002 must point to media holding all 3200 bytes (2500 plus 700).
        streamed.getAudioStreamController().finish();
        assertEquals(Message.MessageStatus.SENT, ((Message) poll(answer.got, 20000)).status());
        BaseMessageModel got = (BaseMessageModel) bob.push("/s/msg", BaseMessageModel.class);
        assertArrayEquals(bytes(voice), uploads.file(got.content.audioContent.mediaId));

        // A second streamed message of 800 bytes, sent with the same Answer. The first outcome was
        // already taken from its queue, so error() reads this one's.
        Message dropped = service.buildAudioMessage(file("c.amr", 800).getPath(), 1000, Arrays.asList(1), true);
        dropped.sendTo(conv, answer);
        streamStarts(2);
        Thread.sleep(500); // the recording goes on a little after the stream starts
        dropped.getAudioStreamController().cancel();
        // Cancelling fails the send with code 101008, and the assertNull after it requires that
        // 2002 gets no push.
        assertEquals("error 101008", answer.error());
        assertNull(bob.push("/s/msg", BaseMessageModel.class));
    }

    @Test
    public void eachKindIsSentWithItsMediaUploadedFirstAndReachesTheOtherSide() throws Exception {
        File pic = file("p.png", 5000);
        File voice = file("v.amr", 3000);
        File doc = file("d.txt", 2000);
        // One message of each kind: text, image, audio with volume levels 1, 5, 3, and file. They
        // are sent in this order, and 2002's pushes are read back in the same order.
        Message[] built = {service.buildTextMessage("hi"),
                service.buildImageMessage(pic.getPath(), pic.length(), 1),
                service.buildAudioMessage(voice.getPath(), 2000, Arrays.asList(1, 5, 3)),
                service.buildFileMessage(doc.getPath(), doc.length(), "d.txt", "txt")};
        for (Message m : built) {
            assertEquals(Message.MessageStatus.SENT, send(m).status());
        }
        List<BaseMessageModel> got = new ArrayList<BaseMessageModel>();
        for (int i = 0; i < 4; i++) {
            got.add((BaseMessageModel) bob.push("/s/msg", BaseMessageModel.class));
        }
        assertEquals("hi", got.get(0).content.textContent.text);
        assertArrayEquals(bytes(pic), uploads.file(got.get(1).content.photoContent.mediaId));
        assertArrayEquals(bytes(voice), uploads.file(got.get(2).content.audioContent.mediaId));
        assertArrayEquals(bytes(doc), uploads.file(got.get(3).content.fileContent.mediaId));
        // The pushed model of the file message carries the sender's open id, 3001.
        assertEquals(Long.valueOf(ME), got.get(3).openIdEx.openId);

        // 2002 sends the same four contents back: each reaches the listener as its kind
        heard.clear();
        added.clear();
        // Each pushed content model is sent back unchanged, which checks that the SDK parses every
        // content type a peer sends. Waiting for "added 1" after each send keeps added in send
        // order.
        for (BaseMessageModel m : got) {
            bobSends(conv.conversationId(), m.content);
            hear("added 1");
        }
        assertEquals("hi", ((MessageContent.TextContent) added.get(0).messageContent()).text());
        MessageContent.ImageContent image = (MessageContent.ImageContent) added.get(1).messageContent();
        // The received image's url serves as the key into the upload handler, as the media id did
        // above.
        assertArrayEquals(bytes(pic), uploads.file(image.url()));
        assertEquals(Arrays.asList(1, 5, 3), ((MessageContent.AudioContent) added.get(2).messageContent()).volumns());
        assertEquals("d.txt", ((MessageContent.FileContent) added.get(3).messageContent()).fileName());
        assertEquals(2002L, added.get(3).senderId());

        // read back from the database, each content comes whole from its text form
        Answer<List<Message>> local = new Answer<List<Message>>();
        // A null anchor with count 4 lists the newest four local messages, oldest first. These are
        // the four just received from 2002.
        service.listMessages(local, conv.conversationId(), null, 4);
        List<Message> stored = local.result();
        assertEquals(image.url(), ((MessageContent.ImageContent) stored.get(1).messageContent()).url());
        assertEquals(pic.length(), ((MessageContent.ImageContent) stored.get(1).messageContent()).size());
        assertEquals(Arrays.asList(1, 5, 3), ((MessageContent.AudioContent) stored.get(2).messageContent()).volumns());
        MessageContent.FileContent file = (MessageContent.FileContent) stored.get(3).messageContent();
        assertEquals("d.txt " + doc.length() + " txt", file.fileName() + " " + file.size() + " " + file.fileType());
    }

    @Test
    public void imagesThatDifferOnlyInBytesThatAreNoTextAreEachUploaded() throws Exception {
        // Two 3000-byte images, one filled with 0x80 and the other with 0x81; each must be
        // uploaded separately and come back byte for byte.
        File[] pics = {new File(app.getCacheDir(), "a.png"), new File(app.getCacheDir(), "b.png")};
        for (int i = 0; i < pics.length; i++) {
            byte[] data = new byte[3000];
            Arrays.fill(data, (byte) (0x80 + i));
            java.nio.file.Files.write(pics[i].toPath(), data);
            assertEquals(Message.MessageStatus.SENT, send(service.buildImageMessage(pics[i].getPath(), 3000, 1)).status());
        }
        for (File pic : pics) {
            BaseMessageModel got = (BaseMessageModel) bob.push("/s/msg", BaseMessageModel.class);
            assertArrayEquals(bytes(pic), uploads.file(got.content.photoContent.mediaId));
        }
    }

    @Test
    public void aListenerThatRemovesItselfLeavesTheNextOneNotified() throws Exception {
        // The self-removing listener is added first and this class's listener after it, so the
        // removal happens while listeners are being notified. receive returns only if the later
        // listener still hears the message.
        service.removeMessageListener(listener);
        service.addMessageListener(new MessageListener() {
            public void onAdded(List<Message> list, DataType type) {
                service.removeMessageListener(this);
            }

            public void onRemoved(List<Message> list) {
            }

            public void onChanged(List<Message> list) {
            }
        });
        service.addMessageListener(listener); // after the one that removes itself
        Message m = receive("heard by the next");
        assertEquals("heard by the next", ((MessageContent.TextContent) m.messageContent()).text());
    }

    @Test
    public void pagesAreListedFromTheDatabaseAndFromTheServer() throws Exception {
        for (int i = 0; i < 5; i++) {
            receive("m" + i);
        }
        Answer<List<Message>> local = new Answer<List<Message>>();
        // m0 to m4 have arrived. A page of 3 from the newest gives m2, m3, m4, oldest first. The
        // next page, anchored at its first element m2, gives the two older ones.
        service.listMessages(local, conv.conversationId(), null, 3);
        List<Message> newest = local.result();
        assertEquals("[m2, m3, m4]", texts(newest));
        local = new Answer<List<Message>>();
        service.listMessages(local, conv.conversationId(), newest.get(0), 3);
        assertEquals("[m0, m1]", texts(local.result()));

        Answer<List<Message>> remote = new Answer<List<Message>>();
        // The remote page anchored at m3 (newest.get(1)) with count 2 returns m1 and m2, the two
        // messages before the anchor.
        service.listRemoteMessages(remote, conv.conversationId(), newest.get(1), 2);
        assertEquals("[m1, m2]", texts(remote.result()));
    }

    private static String texts(List<Message> list) {
        List<String> texts = new ArrayList<String>();
        for (Message m : list) {
            texts.add(((MessageContent.TextContent) m.messageContent()).text());
        }
        return texts.toString();
    }

    @Test
    public void theReceiverReadsAndTheSenderSeesItsStatusAndUnreadMembers() throws Exception {
        Message sent = send(service.buildTextMessage("read me"));
        Answer<List<MessageReceiver>> unread = new Answer<List<MessageReceiver>>();
        // Right after the send, 2002 is the only unread member.
        sent.unreadMembers(unread);
        List<MessageReceiver> members = unread.result();
        assertEquals(1, members.size());
        assertEquals(2002L, members.get(0).user().openId());

        // 2002 marks the message read on the server; the SDK is told, and the listener reports the
        // message with unread count 0.
        assertEquals(200, bob.call("/r/IDLMessageStatus/updateToRead", Arrays.asList(sent.messageId())).status());
        hear("changed " + sent.messageId() + " unread 0");
        Answer<List<MessageReceiver>> receivers = new Answer<List<MessageReceiver>>();
        sent.messageReceivers(receivers);
        assertEquals(Message.ReadStatus.READ, receivers.result().get(0).readStatus());
        unread = new Answer<List<MessageReceiver>>();
        sent.unreadMembers(unread);
        // With no unread members the callback gets null, which Answer turns back from its "null"
        // marker.
        assertNull(unread.result()); // none left
    }

    /** Waits until the condition holds, letting the main looper run meanwhile. */
    private static void eventually(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Checks the condition every 10 ms, idling the main looper on each wait, and fails after 8
        // s.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            poll(new LinkedBlockingQueue<Object>(), 10);
        }
    }

    private Conversation newConversation() throws Exception {
        Answer<Conversation> created = new Answer<Conversation>();
        IMEngine.getIMService(ConversationService.class).createConversation(created, "other", null, null, 2, 0,
                null, 2002L);
        return created.result();
    }

    @Test
    public void aMessageIsForwardedRecalledTaggedAndExtended() throws Exception {
        final Message sent = send(service.buildTextMessage("f"));
        Conversation other = newConversation();
        Answer<Message> forwarded = new Answer<Message>();
        sent.sendTo(other, forwarded);
        // Sending an already sent message to another conversation forwards it as a new message
        // with its own id, and the stub server holds the text in that conversation.
        assertTrue(forwarded.result().messageId() != sent.messageId());
        assertEquals("f", messages.messages(other.conversationId()).get(0).base.content.textContent.text);

        assertTrue(sent.canRecall());
        Answer<Void> recalled = new Answer<Void>();
        sent.recallMessage(recalled);
        recalled.result();
        // The stub's stored copy of the sent message, first in conv. Its recall status is 1 on the
        // server right after the call, while the SDK's own copy is polled until it catches up.
        final StubMessages.Stored held = messages.messages(conv.conversationId()).get(0);
        assertEquals(Integer.valueOf(1), held.base.recallStatus);
        eventually(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return sent.recallStatus() == 1;
            }
        });

        // Tag and extension updates take no callback, so the test polls the message until both
        // show, then checks that the server copy got the extension too.
        sent.updatePrivateTag(7L);
        sent.updateExtension(java.util.Collections.singletonMap("k", "v"));
        eventually(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return sent.privateTag() == 7L && "v".equals(sent.extension("k"));
            }
        });
        assertEquals("v", held.base.extension.get("k"));
    }

    @Test
    public void aRecallTheServerRefusesLeavesTheMessageAsItWas() throws Exception {
        // For this test every recallMessage call on the stub server fails with code 403.
        StubRpc.handle(server, IDLMessageService.class, "recallMessage", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                throw new StubRpc.Failure("403", "too late");
            }
        });
        Message sent = send(service.buildTextMessage("r"));
        Answer<Void> recalled = new Answer<Void>();
        sent.recallMessage(recalled);
        assertEquals("error 403", recalled.error());
        Answer<List<Message>> local = new Answer<List<Message>>();
        service.listMessages(local, conv.conversationId(), null, 1);
        // After the refusal, both the stored copy and the in-memory message keep recall status 0.
        assertEquals(0, local.result().get(0).recallStatus());
        assertEquals(0, sent.recallStatus());
        // a received message is refused before any call
        Answer<Void> theirs = new Answer<Void>();
        receive("x").recallMessage(theirs);
        assertEquals("error 400", theirs.error());
    }

    @Test
    public void messagesAreDeletedRemotelyAndLocally() throws Exception {
        Message a = receive("a");
        Message b = receive("b");
        Message c = receive("c");
        Answer<Void> removed = new Answer<Void>();
        // a is removed on the server and locally, and the listener hears it; b is removed only
        // locally; c is removed by its own delete. None remain in the local list, and the server
        // still returns only b.
        service.removeMessages(removed, conv.conversationId(), a.messageId());
        removed.result();
        hear("removed " + a.messageId());
        Answer<Void> removedLocally = new Answer<Void>();
        service.removeLocalMessages(removedLocally, conv.conversationId(), b.messageId());
        removedLocally.result();
        Answer<Void> deleted = new Answer<Void>();
        c.delete(deleted);
        deleted.result();

        Answer<List<Message>> local = new Answer<List<Message>>();
        service.listMessages(local, conv.conversationId(), null, 10);
        assertTrue(local.result().isEmpty());
        Answer<List<Message>> remote = new Answer<List<Message>>();
        service.listRemoteMessages(remote, conv.conversationId(), null, 10);
        assertEquals("[b]", texts(remote.result())); // only the local removal is still on the server
    }

    @Test
    public void localMessagesAreRemovedByIdsWithANullAmongThem() throws Exception {
        Message a = receive("a");
        Message b = receive("b");
        Answer<Void> removed = new Answer<Void>();
        // A null is passed among the two real ids; the call must still succeed and remove both
        // messages.
        service.removeLocalMessages(removed, conv.conversationId(), a.messageId(), null, b.messageId());
        removed.result();
        Answer<List<Message>> local = new Answer<List<Message>>();
        service.listMessages(local, conv.conversationId(), null, 10);
        assertTrue(local.result().isEmpty());
    }

    @Test
    public void noContentNoConversationAndNoIdsAreRefused() throws Exception {
        Answer<Message> noContent = new Answer<Message>();
        // Three inputs must each fail with "error 101002": a message with no content, a null
        // conversation, and removeMessages with no ids. The last check confirms the stub holds no
        // message for conv.
        com.alibaba.wukong.im.MessageImpl.newInstance().sendTo(conv, noContent);
        assertEquals("error 101002", noContent.error());
        Answer<Message> noConversation = new Answer<Message>();
        service.buildTextMessage("t").sendTo(null, noConversation);
        assertEquals("error 101002", noConversation.error());
        Answer<Void> noIds = new Answer<Void>();
        service.removeMessages(noIds, conv.conversationId());
        assertEquals("error 101002", noIds.error());
        assertTrue(messages.messages(conv.conversationId()).isEmpty());
    }

    @Test
    public void aReadReceiptTheServerRefusedIsSentByTheNextRead() throws Exception {
        final java.util.concurrent.atomic.AtomicInteger calls = new java.util.concurrent.atomic.AtomicInteger();
        // The first updateToRead call fails with 500; later calls mark the ids read for 3001, and
        // calls counts every attempt.
        StubRpc.handle(server, IDLMessageStatusService.class, "updateToRead", new StubRpc.Call() {
            @SuppressWarnings("unchecked")
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                if (calls.incrementAndGet() == 1) {
                    throw new StubRpc.Failure("500", "busy");
                }
                messages.read(ME, ((List<Long>) args[0]).toArray(new Long[0]));
                return null;
            }
        });
        Message m = receive("read again");
        StubMessages.Stored held = messages.messages(conv.conversationId()).get(0);
        // Up to 20 rounds. Each round reads again, moves the main looper 600 ms, then waits 300 ms
        // of real time for the call, and stops as soon as the stub records the read. Exactly two
        // calls are expected: the refused one and the one a later read sends.
        for (int i = 0; i < 20 && !held.readBy.contains(ME); i++) {
            m.read(); // ignored while the refused receipt is still awaited
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the receipts wait 500 ms for others
            poll(new LinkedBlockingQueue<Object>(), 300);
        }
        assertTrue("not read after " + calls.get() + " calls", held.readBy.contains(ME));
        assertEquals(2, calls.get());
    }

    @Test
    public void readReceiptIsResentAfterTheConnectionComesBack() throws Exception {
        final java.util.concurrent.atomic.AtomicInteger calls = new java.util.concurrent.atomic.AtomicInteger();
        StubRpc.handle(server, IDLMessageStatusService.class, "updateToRead", new StubRpc.Call() {
            @SuppressWarnings("unchecked")
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                if (calls.incrementAndGet() == 1) {
                    conn.close(); // no answer: the connection breaks
                } else {
                    messages.read(ME, ((List<Long>) args[0]).toArray(new Long[0]));
                }
                return null;
            }
        });
        final Message m = receive("read later");
        m.read();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the receipts wait 500 ms for others
        final StubMessages.Stored held = messages.messages(conv.conversationId()).get(0);
        // Polls in 50 ms steps for up to 30 s, since the resent receipt goes out only after the
        // SDK reconnects.
        long end = System.currentTimeMillis() + 30000;
        while (!held.readBy.contains(ME) && System.currentTimeMillis() < end) {
            poll(new LinkedBlockingQueue<Object>(), 50);
        }
        assertTrue(held.readBy.contains(ME));
        assertTrue(calls.get() >= 2); // the first call broke the connection; the queue sent it again
        // The local copy must then show the message as read too.
        eventually(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                Answer<List<Message>> local = new Answer<List<Message>>();
                service.listMessages(local, conv.conversationId(), null, 1);
                return local.result().get(0).iHaveRead();
            }
        });
        // the connection's own retry and the queue's may both send it: the second lands here, not in the next test
        poll(new LinkedBlockingQueue<Object>(), 1500);
    }

    @Test
    public void messagesMissedWhileAwayComeWithTheReconnectPush() throws Exception {
        // Stops the SDK's connection, then waits until the stub server has no open connection for
        // uid 3001, so the next two messages are sent while it is away.
        LwpBootstrap.getInstance().stop();
        eventually(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                for (StubServer.Conn c : server.connections()) {
                    if (!c.closed && String.valueOf(ME).equals(c.uid)) {
                        return false;
                    }
                }
                return true;
            }
        });
        bobSends(conv.conversationId(), text("while away"));
        bobSends(conv.conversationId(), text("still away"));
        heard.clear();
        launch(); // started again with the kept session, it connects and is pushed what it missed
        hear("missed 2");
        assertEquals("still away", ((MessageContent.TextContent) added.get(added.size() - 1).messageContent()).text());
        Answer<Conversation> back = new Answer<Conversation>();
        IMEngine.getIMService(ConversationService.class).getConversation(back, conv.conversationId());
        // The two missed messages also count as unread in the conversation.
        assertEquals(2, back.result().unreadMessageCount());
    }
}
