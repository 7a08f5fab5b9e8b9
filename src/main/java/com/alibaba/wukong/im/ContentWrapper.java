/*
 * Turns message contents into the JSON text form and back. Each subclass fixes its kind name and
 * writes its own fields in write(); toJson() adds the shared kind and type, and fromJson() picks
 * the subclass by the kind field. A null field is never written: org.json's put drops a key given
 * null, json() gives null for a null list or map, and put() skips null bytes. On reading, str()
 * and bytes() turn an absent key back into null. Byte arrays travel as unwrapped Base64 strings,
 * and combined contents nest their children's objects, which are read back by recursion.
 */
package com.alibaba.wukong.im;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The content kinds of a message. toString() writes a content's fields as JSON, the text form the
 * database keeps, and create() reads it back into the same kind.
 */
public class ContentWrapper implements MessageContent {
    private static final long serialVersionUID = 1L;

    /**
     * The content type number. Text, image, audio, file and link fix it in their constructors as
     * 1, 2, 3, 4 and 102; attachment and combined contents take it from their caller.
     */
    private final int mType;

    public ContentWrapper(int type) {
        mType = type;
    }

    @Override
    public int type() {
        return mType;
    }

    /** The kind's name in the text form, and its fields. */
    String kind() {
        // fromJson has no branch for "none", so such a form reads back as a plain ContentWrapper
        // of the caller's type.
        return "none";
    }

    /**
     * By default nothing is added, so a plain content's form holds only kind and type.
     */
    void write(JSONObject o) throws JSONException {
    }

    /**
     * CombinedMessageContent also calls this, to nest each child as an object rather than as a
     * string.
     */
    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("kind", kind());
        o.put("type", mType);
        write(o);
        return o;
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            // The fallback "{}" is not read back as -1: it parses, its kind is empty, and create()
            // returns a plain ContentWrapper of the given type.
            return "{}";
        }
    }

    /** The content of the given type from its text form; an empty or unreadable form gives type -1. */
    public static MessageContent create(int contentType, String serialized) {
        if (serialized == null || serialized.length() == 0) {
            return new ContentWrapper(-1);
        }
        try {
            // contentType counts only for attachment, combined and unknown kinds; the other kinds
            // take their fixed type. For example, create(7, "{\"kind\":\"text\",\"text\":\"hi\"}")
            // gives a TextMessageContent of type 1. Any JSONException from nested reading also
            // ends as type -1.
            return fromJson(new JSONObject(serialized), contentType);
        } catch (JSONException e) {
            return new ContentWrapper(-1);
        }
    }

    private static MessageContent fromJson(JSONObject o, int type) throws JSONException {
        // An absent kind gives the empty string, which matches no branch and falls through to the
        // plain wrapper.
        String kind = o.optString("kind");
        if ("text".equals(kind)) {
            return new TextMessageContent(str(o, "text"), str(o, "templateId"), strings(o.optJSONArray("templateData")));
        } else if ("image".equals(kind)) {
            return new ImageMessageContent(str(o, "url"), o.optLong("size"), o.optInt("picType"), o.optInt("fileType"),
                    bytes(o, "picBytes"), o.optInt("orientation"));
        } else if ("audio".equals(kind)) {
            return new AudioMessageContent(str(o, "url"), o.optLong("duration"), ints(o.optJSONArray("volumns")),
                    bytes(o, "audioBytes"));
        } else if ("file".equals(kind)) {
            return new FileMessageContent(str(o, "url"), o.optLong("size"), str(o, "fileName"), str(o, "fileType"));
        } else if ("link".equals(kind)) {
            return new LinkedMessageContent(str(o, "url"), str(o, "title"), str(o, "text"), str(o, "picUrl"),
                    map(o.optJSONObject("extension")));
        } else if ("attachment".equals(kind)) {
            // At top level the stored "type" is ignored here and the caller's type is used; only
            // children read their own stored type.
            return new AttachmentMessageContent(type, o.optInt("customType"), str(o, "url"), o.optLong("size"),
                    map(o.optJSONObject("extension")));
        } else if ("multi".equals(kind)) {
            CombinedMessageContent c = new CombinedMessageContent(type);
            JSONArray a = o.optJSONArray("contents");
            // A missing contents array gives an empty combined content. Each child is read with
            // its own stored type, not the parent's, and a child that is not an object throws
            // JSONException, so the whole create() gives -1.
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject child = a.getJSONObject(i);
                c.add(fromJson(child, child.optInt("type")));
            }
            return c;
        }
        // An unknown kind keeps the type but none of its fields.
        return new ContentWrapper(type);
    }

    private static String str(JSONObject o, String key) {
        // isNull is true for an absent key, which write() leaves out for null values; optString
        // alone would give an empty string, not null.
        return o.isNull(key) ? null : o.optString(key);
    }

    private static byte[] bytes(JSONObject o, String key) {
        // NO_WRAP matches the encoding in put(), so the string has no line breaks to strip.
        return o.isNull(key) ? null : Base64.decode(o.optString(key), Base64.NO_WRAP);
    }

    private static List<String> strings(JSONArray a) throws JSONException {
        if (a == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < a.length(); i++) {
            list.add(a.getString(i));
        }
        return list;
    }

    private static List<Integer> ints(JSONArray a) throws JSONException {
        if (a == null) {
            return null;
        }
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < a.length(); i++) {
            // getInt throws JSONException for an element it cannot read as an int, which create()
            // turns into type -1.
            list.add(a.getInt(i));
        }
        return list;
    }

    private static Map<String, String> map(JSONObject o) throws JSONException {
        if (o == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String key = it.next();
            // Every extension value is read back as a string.
            map.put(key, o.getString(key));
        }
        return map;
    }

    private static void put(JSONObject o, String key, byte[] data) throws JSONException {
        if (data != null) {
            // Skipping null leaves the key absent, which bytes() reads back as null.
            o.put(key, Base64.encodeToString(data, Base64.NO_WRAP));
        }
    }

    private static Object json(List<?> list) {
        // Returning null for a null list makes the caller's put drop the key rather than store an
        // empty array.
        return list == null ? null : new JSONArray(list);
    }

    private static Object json(Map<String, String> map) {
        return map == null ? null : new JSONObject(map);
    }

    public static class TextMessageContent extends ContentWrapper implements TextContent {
        private static final long serialVersionUID = 1L;
        private final String text;
        private final String templateId;
        private final List<String> templateData;

        public TextMessageContent(String text, String templateId, List<String> templateData) {
            super(1);
            this.text = text;
            this.templateId = templateId;
            this.templateData = templateData;
        }

        public String text() {
            return text;
        }

        public String templateId() {
            return templateId;
        }

        public List<String> templateData() {
            return templateData;
        }

        String kind() {
            return "text";
        }

        void write(JSONObject o) throws JSONException {
            // A null templateId or templateData removes its key instead of storing JSON null.
            o.put("text", text).put("templateId", templateId).put("templateData", json(templateData));
        }
    }

    public static class ImageMessageContent extends MessageContentImpl.MediaContent implements ImageContent {
        private static final long serialVersionUID = 1L;
        private final long size;
        private final int picType;
        private final int fileType;
        private final byte[] picBytes;
        private final int orientation;

        public ImageMessageContent(String url, long size, int picType, int fileType, byte[] picBytes, int orientation) {
            // The url goes to MediaContent, and write() reads it back through the inherited url
            // field.
            super(2, url);
            this.size = size;
            this.picType = picType;
            this.fileType = fileType;
            this.picBytes = picBytes;
            this.orientation = orientation;
        }

        public long size() {
            return size;
        }

        public int picType() {
            return picType;
        }

        public int getOrientation() {
            return orientation;
        }

        String kind() {
            return "image";
        }

        void write(JSONObject o) throws JSONException {
            o.put("url", url).put("size", size).put("picType", picType).put("fileType", fileType)
                    .put("orientation", orientation);
            // The image bytes are Base64-encoded only when present.
            put(o, "picBytes", picBytes);
        }
    }

    public static class AudioMessageContent extends MessageContentImpl.MediaContent implements AudioContent {
        private static final long serialVersionUID = 1L;
        private final long duration;
        private final List<Integer> volumns;
        private final byte[] audioBytes;

        public AudioMessageContent(String url, long duration, List<Integer> volumns) {
            // Content built without audio bytes writes no audioBytes key.
            this(url, duration, volumns, null);
        }

        public AudioMessageContent(String url, long duration, List<Integer> volumns, byte[] audioBytes) {
            super(3, url);
            this.duration = duration;
            this.volumns = volumns;
            this.audioBytes = audioBytes;
        }

        public long duration() {
            return duration;
        }

        public List<Integer> volumns() {
            return volumns;
        }

        String kind() {
            return "audio";
        }

        void write(JSONObject o) throws JSONException {
            o.put("url", url).put("duration", duration).put("volumns", json(volumns));
            put(o, "audioBytes", audioBytes);
        }
    }

    public static class FileMessageContent extends MessageContentImpl.MediaContent implements FileContent {
        private static final long serialVersionUID = 1L;
        private final long size;
        private final String fileName;
        private final String fileType;

        public FileMessageContent(String url, long size, String fileName, String fileType) {
            super(4, url);
            this.size = size;
            this.fileName = fileName;
            this.fileType = fileType;
        }

        public long size() {
            return size;
        }

        public String fileName() {
            return fileName;
        }

        public String fileType() {
            return fileType;
        }

        String kind() {
            return "file";
        }

        void write(JSONObject o) throws JSONException {
            o.put("url", url).put("size", size).put("fileName", fileName).put("fileType", fileType);
        }
    }

    public static class LinkedMessageContent extends ContentWrapper implements LinkedContent {
        private static final long serialVersionUID = 1L;
        private final String url;
        private final String title;
        private final String text;
        private final String picUrl;
        private final Map<String, String> extension;

        public LinkedMessageContent(String url, String title, String text, String picUrl, Map<String, String> ext) {
            super(102);
            this.url = url;
            this.title = title;
            this.text = text;
            this.picUrl = picUrl;
            this.extension = ext;
        }

        public String url() {
            return url;
        }

        public long size() {
            // Links always report size 0, and size is never written to their form.
            return 0;
        }

        public String title() {
            return title;
        }

        public String text() {
            return text;
        }

        public String picUrl() {
            return picUrl;
        }

        public Map<String, String> extension() {
            return extension;
        }

        String kind() {
            return "link";
        }

        void write(JSONObject o) throws JSONException {
            o.put("url", url).put("title", title).put("text", text).put("picUrl", picUrl)
                    .put("extension", json(extension));
        }
    }

    public static class AttachmentMessageContent extends ContentWrapper implements CustomMessageContent {
        private static final long serialVersionUID = 1L;
        private final int customType;
        private final String url;
        private final long size;
        private final Map<String, String> extension;

        public AttachmentMessageContent(int contentType, int attachmentType, String url, long size,
                                        Map<String, String> ext) {
            // The caller's content type is kept as the type, and attachmentType is stored as
            // customType.
            super(contentType);
            this.customType = attachmentType;
            this.url = url;
            this.size = size;
            this.extension = ext;
        }

        public int customType() {
            return customType;
        }

        public String url() {
            return url;
        }

        public long size() {
            return size;
        }

        public Map<String, String> extension() {
            return extension;
        }

        String kind() {
            return "attachment";
        }

        void write(JSONObject o) throws JSONException {
            o.put("customType", customType).put("url", url).put("size", size).put("extension", json(extension));
        }
    }

    public static class CombinedMessageContent extends ContentWrapper implements MultiMessageContent {
        private static final long serialVersionUID = 1L;
        /**
         * Order of insertion is kept, both in contents() and in the JSON array write() builds.
         */
        private final List<MessageContent> contents = new ArrayList<MessageContent>();

        public CombinedMessageContent(int type) {
            super(type);
        }

        public void add(MessageContent content) {
            contents.add(content);
        }

        public List<MessageContent> contents() {
            return contents;
        }

        String kind() {
            return "multi";
        }

        void write(JSONObject o) throws JSONException {
            JSONArray a = new JSONArray();
            for (MessageContent c : contents) {
                // Only ContentWrapper children are written; any other MessageContent is left out
                // of the form and absent after create().
                if (c instanceof ContentWrapper) {
                    a.put(((ContentWrapper) c).toJson());
                }
            }
            o.put("contents", a);
        }
    }
}
