/*
 * Converts between "@"-prefixed media id strings, decoded MediaId objects, storage file names and
 * HTTP URLs. Most methods test the string with isMediaIdUri, strip the "@" and pass the rest to
 * MediaIdEncoding.mediaUrlEncoding() to decode it, name it or build a URL from it. Other strings
 * come back unchanged, or as null or false. The GIF helpers substitute a JPG id built from the
 * GIF's fields, and transferToMediaIdFromUrl works backwards from a URL's file name. Every method
 * is static and the class keeps no fields.
 */
package com.selrovel.protocol.media;

import java.util.Locale;

public class MediaIdManager {

    public static boolean isMediaIdUri(String id) {
        return id != null && id.startsWith("@") && id.length() > 1;
    }

    /**
     * 是否转换为Uri返回
     */
    public static String transferTo(String mediaUriId, boolean returnUrl) throws MediaIdEncodingException {
        // Without returnUrl, or for a non-"@" string, the argument is returned as is; any
        // Throwable is rethrown carrying only its message.
        if (returnUrl && isMediaIdUri(mediaUriId)) {
            try {
                MediaIdEncoding mediaUrlEncoding = MediaIdEncoding.mediaUrlEncoding();
                mediaUriId = mediaUrlEncoding.mediaIdToUrlWithParas(mediaUriId.substring(1), null, false,false);
            } catch (Throwable t) {
                throw new MediaIdEncodingException(t.getMessage());
            }
        }
        return mediaUriId;
    }

    /**
     * Decoding and naming errors are not caught here, unlike in the URL methods.
     */
    public static String transferToTfsFile(String mediaUriId, String thumbnailParas) throws MediaIdEncodingException {
        if(isMediaIdUri(mediaUriId)){
            String mediaId=mediaUriId.substring(1);
            MediaIdEncoding mediaUrlEncoding = MediaIdEncoding.mediaUrlEncoding();
            MediaId decodeMediaid=mediaUrlEncoding.mediaIdDecoding(mediaId);
            boolean returnWebp = false;
            String thumbnailSize = null;
            if (thumbnailParas != null && decodeMediaid.getType().toString().startsWith("IMAGE")) { // 设置了缩略图参数，且mediaid为图片类型
                // Tokens are split on "&". A token "s=<size>" sets the size, and the last one
                // wins. A token "webp", in any case, adds the suffix. So "s=200&webp" gives size
                // "200" and a name ending "_.webp". Non-image ids ignore both.
                String[] mediaUrlStrs = thumbnailParas.split("&");
                for (String mediaUrlStr : mediaUrlStrs) {
                    // The length check skips a bare "s="; since startsWith holds, index is 0.
                    if (mediaUrlStr.length() > 2 && mediaUrlStr.startsWith("s=")) {
                        int index = mediaUrlStr.indexOf("s=");
                        thumbnailSize = mediaUrlStr.substring(index + 2);
                    } else if ("webp".equalsIgnoreCase(mediaUrlStr)) {
                        returnWebp = true;
                    }
                }
            }
            String tfsFile = mediaUrlEncoding.getMediaFileName(decodeMediaid, mediaId, thumbnailSize);
            if (returnWebp) {
                tfsFile = tfsFile + "_.webp";
            }
            return tfsFile;
        }
        return mediaUriId;
    }

    public static boolean checkMediaType(String mediaUriId, MediaType type) throws MediaIdEncodingException {
        if (type == null) {
            return false;
        }

        if (!isMediaIdUri(mediaUriId)) {
            return false;
        }

        try {
            MediaIdEncoding mediaUrlEncoding = MediaIdEncoding.mediaUrlEncoding();
            MediaType mediaIdType = mediaUrlEncoding.mediaIdDecoding(mediaUriId.substring(1)).getType();
            return mediaIdType.equals(type);
        } catch (Throwable t) {
            throw new MediaIdEncodingException(t);
        }
    }

    /**
     * A null type on either side gives false; nothing is decoded or thrown.
     */
    public static boolean checkMediaType(MediaId mediaId, MediaType type) throws MediaIdEncodingException {
        if (type == null) {
            return false;
        }

        if (mediaId == null) {
            return false;
        }

        return mediaId.getType() != null && mediaId.getType().equals(type);
    }

    public static String transferToHttpUrl(String mediaUriId) throws MediaIdEncodingException {
        return transferToHttpWithParas(mediaUriId, null, false);
    }

    /**
     * Non-"@" strings, null included, come back unchanged; failures are wrapped with their cause.
     */
    public static String transferToHttpWithParas(String mediaUriId, String paras , boolean isWebp) throws MediaIdEncodingException {
        if (isMediaIdUri(mediaUriId)) {
            try {
                MediaIdEncoding mediaUrlEncoding = MediaIdEncoding.mediaUrlEncoding();
                mediaUriId = mediaUrlEncoding.mediaIdToUrlWithParas(mediaUriId.substring(1), paras, false , isWebp);
            } catch (Throwable t) {
                throw new MediaIdEncodingException(t);
            }
        }
        return mediaUriId;
    }

    /**
     * The added "@" is what the other methods strip with substring(1), so the result can be passed
     * back to them.
     */
    public static String transferToMediaIdFrom(MediaId mediaId) throws MediaIdEncodingException {
        if (mediaId == null) {
            throw new MediaIdEncodingException("mediaId object empty");
        }
        MediaIdEncoding mediaUrlEncoding = new MediaIdEncoding();
        return "@" + mediaUrlEncoding.encodingMediaId(mediaId);
    }

    /**
     * The id text reaches getMediaFileName only for an "@" string; otherwise null is passed and
     * the name depends on the MediaId alone, as in the GIF helper's calls.
     */
    public static String transferToOriginalFileName(MediaId mediaId, String mediaUriId) throws MediaIdEncodingException {
        if (isMediaIdUri(mediaUriId)) {
            return MediaIdEncoding.mediaUrlEncoding().getMediaFileName(mediaId, mediaUriId.substring(1), null);
        } else {
            return MediaIdEncoding.mediaUrlEncoding().getMediaFileName(mediaId, null, null);
        }
    }

    public static String transferToOriginalFileName(String mediaUriId) throws MediaIdEncodingException {
        if (isMediaIdUri(mediaUriId)) {
            String mediaId = mediaUriId.substring(1);
            MediaId mediaIdObj = MediaIdEncoding.mediaUrlEncoding().mediaIdDecoding(mediaId);
            mediaUriId = MediaIdEncoding.mediaUrlEncoding().getMediaFileName(mediaIdObj, mediaId, null);
        }
        return mediaUriId;
    }

    /**
     * Non-"@" input gives null, not an exception, so callers must check for it.
     */
    public static MediaId transferToMediaIdObj(String mediaUriId) throws MediaIdEncodingException {
        if (isMediaIdUri(mediaUriId)) {
            try {
                MediaIdEncoding mediaUrlEncoding = MediaIdEncoding.mediaUrlEncoding();
                return mediaUrlEncoding.mediaIdDecoding(mediaUriId.substring(1));
            } catch (Throwable t) {
                throw new MediaIdEncodingException(t);
            }
        } else {
            return null;
        }
    }

    /**
     * A GIF id is named as a JPG id sharing its burn flag, height, width and sequence; the angle
     * is not copied.
     */
    public static String getGifThumbFileName(String mediaUriId) throws MediaIdEncodingException {
        if (isMediaIdUri(mediaUriId)) {
            String mediaId = mediaUriId.substring(1);
            MediaId mediaIdObj = MediaIdEncoding.mediaUrlEncoding().mediaIdDecoding(mediaId);
            if (!MediaIdManager.checkMediaType(mediaIdObj, MediaType.IMAGE_GIF)) {
                mediaUriId = MediaIdManager.transferToOriginalFileName(mediaIdObj, null); // fallback to normal media file name
            } else {
                MediaId thumbMediaObj = new MediaId(MediaType.IMAGE_JPG);
                thumbMediaObj.setBurn(mediaIdObj.isBurn());
                thumbMediaObj.setHeight(mediaIdObj.getHeight());
                thumbMediaObj.setSequence(mediaIdObj.getSequence());
                thumbMediaObj.setWidth(mediaIdObj.getWidth());
                mediaUriId = MediaIdManager.transferToOriginalFileName(thumbMediaObj, null);
            }
        }
        return mediaUriId;
    }

    public static String getGifThumbHttpUrl(String mediaUriId, String thumbnailParas,boolean isWebp) throws MediaIdEncodingException {
        if (isMediaIdUri(mediaUriId)) {
            String mediaId = mediaUriId.substring(1);
            MediaId mediaIdObj = MediaIdEncoding.mediaUrlEncoding().mediaIdDecoding(mediaId);
            if (!MediaIdManager.checkMediaType(mediaIdObj, MediaType.IMAGE_GIF)) {
                mediaUriId = MediaIdManager.transferToHttpWithParas(mediaUriId,thumbnailParas,isWebp); // fallback to normal media url
            } else {
                MediaId thumbMediaObj = new MediaId(MediaType.IMAGE_JPG);
                thumbMediaObj.setBurn(mediaIdObj.isBurn());
                thumbMediaObj.setHeight(mediaIdObj.getHeight());
                thumbMediaObj.setSequence(mediaIdObj.getSequence());
                thumbMediaObj.setWidth(mediaIdObj.getWidth());
                // The JPG id needs the "@" for transferToHttpWithParas to convert it.
                String thumbMediaId = MediaIdEncoding.mediaUrlEncoding().encodingMediaId(thumbMediaObj);
                mediaUriId = MediaIdManager.transferToHttpWithParas("@" + thumbMediaId,thumbnailParas,isWebp);
            }
        }
        return mediaUriId;
    }

    public static String transferToMediaIdFromUrl(String url) {
        if (url == null) {
            return null;
        }

        if (isMediaIdUri(url)) {
            return url;
        } else {

            int lastChar = url.lastIndexOf(".");
            // No dot, a dot at index 7 or earlier, or a dot as the last character gives no usable
            // suffix.
            if (lastChar <= 7 || lastChar >= url.length() - 1) {
                return url;
            }
            String suffix = url.substring(lastChar + 1);
            // Only image types are looked up: "jpg" finds IMAGE_JPG, while "mp4" or "jpeg" makes
            // valueOf throw and leaves type null.
            String tag = ("image_" + suffix).toUpperCase(Locale.ROOT);
            MediaType type = null;
            try {
                type = MediaType.valueOf(tag);
            } catch (Throwable e) {

            }
            // With no slash, s is -1 and the stem starts at 0; a slash after the dot means the dot
            // is not in the file name.
            int s = url.lastIndexOf("/");
            if (s >= lastChar) {
                return url;
            }

            String result;
            if (type != null) {
                String str = url.substring(s + 1, lastChar);
                // Two trailing "_" parts are cut from image names, so "abc_100_200" gives "abc".
                // Fewer than two, or an underscore at index 0, returns the URL.
                for (int i = 0; i < 2 ; i++) {
                    s = str.lastIndexOf("_");
                    if (s > 0) {
                        str = str.substring(0, s);
                    }else {
                        return url;
                    }
                }
                result = "@" + str;
            } else {
                result = "@" + url.substring(s + 1, lastChar);
            }
            try {
                // The candidate is kept only if converting it succeeds and yields a string not in
                // "@" form; otherwise the original URL is returned.
                String httpUrl = transferToHttpUrl(result);
                return isMediaIdUri(httpUrl) ? url : result;
            } catch (MediaIdEncodingException e) {
                return url;
            }

        }
    }

    /**
     * path must not be null; "a/b.jpeg" gives "JPEG", and no dot or a trailing dot gives null.
     */
    private static String getExtension(String path) {
        int idx = path.lastIndexOf(".");
        if (idx != -1 && idx != path.length() - 1) {
            return path.substring(idx + 1).toUpperCase(Locale.ROOT);
        } else return null;
    }

    public static boolean isTypeSupported(String path) {
        String tail = getExtension(path);
        if (tail == null) {
            return false;
        }
        // An extension matches a whole name or the part after an underscore: "PNG" matches
        // IMAGE_PNG and "RM" matches VIDEO_RM, but "MVB" matches nothing. "JPEG" is added
        // separately since only JPG is listed.
        for (MediaType mt : MediaType.values()) {
            if (mt.name().equals(tail) || mt.name().endsWith("_" + tail)) {
                return true;
            }
        }
        return "JPEG".equals(tail);
    }

    public static void setDefaultDomain(String url, String privateUrl) {
        MediaIdEncoding.mediaIdEncoding(url, privateUrl);
    }
}
