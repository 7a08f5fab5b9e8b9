/*
 * Round-trips IDL model objects through the Cast for "p", and in one test the Cast for "j" as
 * well. cast(object, flag) encodes to bytes, and cast(bytes, type) decodes along a class, a
 * generic Type or an array of parameter types. The tests cover nested models with maps, lists,
 * byte arrays and unset fields, and call arguments decoded by SyncUtils.castArgs. They also cover
 * error and list results, a push decoded by the Cast for a null name, unknown field ids, and a
 * value type that MessageWriter refuses.
 */
package com.selrovel.pack.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.wukong.idl.im.client.IDLMessageService;
import com.alibaba.wukong.idl.im.models.AttachmentModel;
import com.alibaba.wukong.idl.im.models.AudioContentModel;
import com.alibaba.wukong.idl.im.models.BaseMessageModel;
import com.alibaba.wukong.idl.im.models.ContentModel;
import com.alibaba.wukong.idl.im.models.DeliveryMessageReadStatusModel;
import com.alibaba.wukong.idl.im.models.DeliveryMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.im.models.ReconnectMessageModel;
import com.alibaba.wukong.idl.im.models.SenderMessageStatusModel;
import com.alibaba.wukong.idl.typing.models.DeliveryTypingModel;
import com.alibaba.wukong.idl.typing.models.TypingModel;
import com.alibaba.wukong.sync.SyncUtils;
import com.selrovel.idl.MessageWriter;
import com.selrovel.idl.service.ResultError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PackCastTest {

    /**
     * JUnit creates a new test-class instance for each test, so every test gets this field freshly
     * assigned.
     */
    private final Cast pack = CastFactory.getCast("p");

    @Test
    public void nestedModelRoundTripsThroughPack() throws Exception {
        BaseMessageModel base = new BaseMessageModel();
        // 1L << 40 = 1099511627776 is beyond the int range, so it needs the long form, unlike tag.
        base.messageId = 1L << 40;
        base.conversationId = "c1";
        base.type = 1;
        base.tag = 5L; // packed as a small int, must come back as a Long
        base.extension = Collections.singletonMap("k", "v");
        base.openIdEx = new OpenIdExModel();
        base.openIdEx.openId = 42L;
        base.content = new ContentModel();
        base.content.contentType = 3;
        base.content.atOpenIds = Collections.singletonMap("42", "bob");
        base.content.audioContent = new AudioContentModel();
        base.content.audioContent.audioVolumns = Arrays.asList(1, 2, 3);
        base.content.audioContent.audioBytes = new byte[] {1, 2, 3};
        AttachmentModel attachment = new AttachmentModel();
        // Zero and true check that a zero number and a boolean survive the round trip, not only
        // nonzero numbers.
        attachment.size = 0L;
        attachment.isPreload = true;
        base.content.attachments = Collections.singletonList(attachment);
        MessageModel message = new MessageModel();
        message.baseMessage = base;
        message.senderMessageStatus = new SenderMessageStatusModel();
        message.senderMessageStatus.unReadCount = 2;
        DeliveryMessageStatusModel status = new DeliveryMessageStatusModel();
        status.messageId = 9L;
        ReconnectMessageModel model = new ReconnectMessageModel();
        model.messageList = Collections.singletonList(message);
        model.readList = Collections.singletonList(status);

        // Encodes with the flag true, as the model and result casts here do, then decodes into
        // ReconnectMessageModel. The nested lists and models come back by their declared field
        // types.
        ReconnectMessageModel back = (ReconnectMessageModel) pack.cast(pack.cast(model, true), ReconnectMessageModel.class);

        BaseMessageModel b = back.messageList.get(0).baseMessage;
        assertEquals(Long.valueOf(1L << 40), b.messageId);
        assertEquals(Long.valueOf(5L), b.tag);
        assertEquals("c1", b.conversationId);
        assertEquals(Integer.valueOf(1), b.type);
        // createdAt was never set, so it must come back null rather than as a default such as 0.
        assertNull(b.createdAt);
        assertEquals("v", b.extension.get("k"));
        assertEquals(Long.valueOf(42L), b.openIdEx.openId);
        assertEquals("bob", b.content.atOpenIds.get("42"));
        assertEquals(Arrays.asList(1, 2, 3), b.content.audioContent.audioVolumns);
        assertArrayEquals(new byte[] {1, 2, 3}, b.content.audioContent.audioBytes);
        assertEquals(Long.valueOf(0L), b.content.attachments.get(0).size);
        assertEquals(Boolean.TRUE, b.content.attachments.get(0).isPreload);
        assertEquals(Integer.valueOf(2), back.messageList.get(0).senderMessageStatus.unReadCount);
        assertEquals(Long.valueOf(9L), back.readList.get(0).messageId);
    }

    /** Call arguments go one after another and come back along the method's parameter types. */
    @Test
    public void callArgumentsUnpackByParameterTypes() throws Exception {
        // The method is looked up with its exact parameter classes; a missing overload would throw
        // NoSuchMethodException.
        Method m = IDLMessageService.class.getMethod("updateMemberTag", List.class, Long.class, Long.class,
                com.selrovel.idl.client.RequestHandler.class);
        // Only the first three parameter types are kept, since the RequestHandler argument is not
        // part of the packed body.
        Type[] types = Arrays.copyOf(m.getGenericParameterTypes(), 3);
        // 1L would pack as a small value and 1L << 33 = 8589934592 cannot. Both must come back as
        // Long to equal Arrays.asList(1L, 1L << 33).
        byte[] body = pack.cast(new Object[] {Arrays.asList(1L, 1L << 33), 7L, null}, false);

        Object[] args = SyncUtils.castArgs(body, types);
        assertEquals(Arrays.asList(1L, 1L << 33), args[0]);
        assertEquals(Long.valueOf(7L), args[1]);
        // The null third argument decodes to null for the Long parameter.
        assertNull(args[2]);

        // Decoding the same three values against only two types must fail with the message "pack
        // error".
        try {
            pack.cast(body, Arrays.copyOf(types, 2));
            fail("three values for two types");
        } catch (Exception e) {
            assertEquals("pack error", e.getMessage());
        }
    }

    /** R1: an error body and a typed result, each from a pack and from a JSON body. */
    @Test
    public void resultErrorAndResultDecodeFromPackAndJson() throws Exception {
        // A fresh Cast for "p" decodes what the shared one encoded, so the format does not depend
        // on one instance.
        ResultError error = (ResultError) CastFactory.getCast("p")
                .cast(pack.cast(new ResultError("101004", "not login"), true), ResultError.class);
        assertEquals("101004", error.code);
        assertEquals("not login", error.reason);

        Cast json = CastFactory.getCast("j");
        // The JSON keys match ResultError's field names code and reason, and the text is encoded
        // as UTF-8.
        error = (ResultError) json.cast("{\"code\":\"500\",\"reason\":\"boom\"}".getBytes("UTF-8"), ResultError.class);
        assertEquals("500", error.code);
        assertEquals("boom", error.reason);

        // The anonymous TypeHolder subclass captures List<DeliveryMessageReadStatusModel> as a
        // generic Type. That lets both casts build model objects as list elements, which the cast
        // on the next lines requires.
        Type type = new TypeHolder<List<DeliveryMessageReadStatusModel>>() {
        }.getType();
        DeliveryMessageReadStatusModel read = new DeliveryMessageReadStatusModel();
        read.conversationId = "c/2";
        read.messageId = 3L;
        // Each Cast decodes only what it encoded itself; the two formats are not mixed.
        for (Cast cast : new Cast[] {pack, json}) {
            List<?> list = (List<?>) cast.cast(cast.cast(Collections.singletonList(read), true), type);
            DeliveryMessageReadStatusModel back = (DeliveryMessageReadStatusModel) list.get(0);
            assertEquals("c/2", back.conversationId);
            assertEquals(Long.valueOf(3L), back.messageId);
        }
        // a Void result has an empty body
        assertNull(pack.cast(new byte[0], Void.class));
    }

    /** R2: a push body without a dt header is read as a pack, into the handler's model. */
    @Test
    public void pushWithoutDtDecodesAsPack() throws Exception {
        TypingModel typing = new TypingModel();
        typing.conversationId = "c3";
        typing.command = 1;
        DeliveryTypingModel push = new DeliveryTypingModel();
        push.typingModels = Collections.singletonList(typing);

        // The push is encoded with the pack Cast and decoded with the Cast for a null name, so the
        // two must share one format.
        DeliveryTypingModel back = (DeliveryTypingModel) CastFactory.getCast(null)
                .cast(pack.cast(push, true), DeliveryTypingModel.class);
        assertEquals("c3", back.typingModels.get(0).conversationId);
        assertEquals(Integer.valueOf(1), back.typingModels.get(0).command);
    }

    /** A field id the model does not know (a newer peer's) is passed over. */
    @Test
    public void unknownFieldIdIsSkipped() throws Exception {
        // A LinkedHashMap keyed by field id encodes in the model's form, and insertion order puts
        // id 99 between ids 1 and 2. The decoder must pass over its value and keep reading: 1
        // fills conversationId, and 2's int 8 comes back widened to Long 8.
        Map<Integer, Object> raw = new LinkedHashMap<Integer, Object>();
        raw.put(1, "c4");
        raw.put(99, "later");
        raw.put(2, 8);
        DeliveryMessageReadStatusModel back = (DeliveryMessageReadStatusModel) pack.cast(pack.cast(raw, true),
                DeliveryMessageReadStatusModel.class);
        assertEquals("c4", back.conversationId);
        assertEquals(Long.valueOf(8L), back.messageId);
    }

    @Test
    public void unsupportedValueIsRefused() {
        try {
            // A plain Object fails with an IOException whose message names java.lang.Object.
            new MessageWriter().write(new Object());
            fail("a plain object has no pack form");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("java.lang.Object"));
        }
    }
}
