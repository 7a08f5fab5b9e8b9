/*
 * Turns MediaId objects into Base64 id strings and back, through MediaIdPacker and
 * MediaIdUnpacker, and builds file names and URLs from them. One shared instance holds the URL
 * bases. Decoding and I/O failures surface as MediaIdEncodingException.
 */
package com.selrovel.protocol.media;

import android.util.Base64;

import java.io.IOException;
import java.util.Locale;

public class MediaIdEncoding {
    /**
     * The one instance returned by both factory methods, so its URL fields are shared by every
     * caller.
     */
    private static final MediaIdEncoding mediaIdEncoding = new MediaIdEncoding();
    private String mediaUrl = "http://static.example/media/";
    private String privateMediaUrl = "http://static.example/media/";
    /**
     * Used for both encoding and decoding, so ids only round-trip when both sides use the same
     * flag.
     */
    private int flag = 11;

    public static MediaIdEncoding mediaUrlEncoding() {
        return mediaIdEncoding;
    }

    /**
     * Overwrites the shared instance's URLs, which also changes results for callers that got it
     * from mediaUrlEncoding.
     */
    public static MediaIdEncoding mediaIdEncoding(String mediaUrl, String privateMediaUrl) {
        mediaIdEncoding.mediaUrl = mediaUrl;
        mediaIdEncoding.privateMediaUrl = privateMediaUrl;
        return mediaIdEncoding;
    }

    public String encodingMediaId(MediaId mediaId) throws MediaIdEncodingException {
        try {
            MediaIdPacker packer = new MediaIdPacker();
            byte[] bytes = packer.pack(mediaId);

            return Base64.encodeToString(bytes, flag);
        } catch (IOException e) {
            throw new MediaIdEncodingException(e);
        }
    }

    public MediaId mediaIdDecoding(String mediaId) throws MediaIdEncodingException {
        try {
            byte[] rawBytes = Base64.decode(mediaId, flag);
            MediaIdUnpacker packer = new MediaIdUnpacker(rawBytes);
            return packer.unpack();
        } catch (IOException e) {
            throw new MediaIdEncodingException(e);
        } catch (IllegalArgumentException e) {
            // Base64.decode throws IllegalArgumentException on malformed input. Wrapping it means
            // callers only handle MediaIdEncodingException.
            throw new MediaIdEncodingException(new IOException(e));
        }
    }

    /**
     * Decodes src only to read the burn flag and dimensions; src itself is reused unchanged as the
     * id part of the name. web true appends "_.webp".
     */
    public String mediaIdToUrlWithParas(String src, String mediaSize,
                                        boolean hd, boolean web) throws MediaIdEncodingException {
        MediaId mediaId = mediaIdDecoding(src);
        if (mediaId.isBurn()) {
            return privateMediaUrl + getMediaFileName(mediaId, src, mediaSize, hd)+ (web ? "_.webp" : "");
        } else {
            return mediaUrl + getMediaFileName(mediaId, src, mediaSize, hd)+ (web ? "_.webp" : "");
        }
    }

    public String getMediaFileName(MediaId mediaId, String src, String mediaSize)
            throws MediaIdEncodingException {
        return getMediaFileName(mediaId, src, mediaSize, false);
    }

    public String getMediaFileName(MediaId mediaId, String src,
                                          String mediaSize, boolean hd) throws MediaIdEncodingException {
        // A non-null src is trusted as the id string without checking it against mediaId. Only a
        // null src triggers fresh encoding.
        String mediaIdEncoding = src;
        if (src == null) {
            mediaIdEncoding = encodingMediaId(mediaId);
        }
        String suffix;
        String type = mediaId.getType().name().toLowerCase(Locale.ROOT);
        // The extension is the part of the lowercased type name after the last underscore, so a
        // name like IMAGE_PNG gives "png", and a name without an underscore is used whole.
        String ext = type.substring(type.lastIndexOf("_") + 1);
        if (type.startsWith("image")) {
            String originMediaSize = "";
            if (mediaSize != null && mediaSize.length() > 0) {
                originMediaSize = "." + mediaSize;
            }

            String hdPath = "";
            if (hd) {
                hdPath = "_hd";
            }

            // For example, an id "X" with width 100, height 200, mediaSize "s", hd true and ext
            // "png" gives "X_hd_100_200.s.png", or "X_hd.tfsprivate_100_200.s.png" when burn is
            // set. An empty or null mediaSize drops the ".s" part.
            suffix = mediaId.isBurn() ? mediaIdEncoding + hdPath + ".tfsprivate_" + mediaId.getWidth() + "_" + mediaId.getHeight() + originMediaSize + "." + ext : mediaIdEncoding + hdPath + "_" + mediaId.getWidth() + "_" + mediaId.getHeight() + originMediaSize + "." + ext;
        } else {
            // Types not starting with "image" get no size or hd parts, so a burn id "X" with ext
            // "mp4" becomes "X.tfsprivate.mp4".
            suffix =  mediaId.isBurn() ? mediaIdEncoding + ".tfsprivate." + ext : mediaIdEncoding + "." + ext;
        }
        return suffix;
    }
}
