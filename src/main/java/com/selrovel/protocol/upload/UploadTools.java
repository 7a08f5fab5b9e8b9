/*
 * Static helpers that parse upload replies and derive types from file extensions. parseResponse
 * turns the "&"-separated header into an UpResponse and adds fields from an optional JSON body;
 * getExtension feeds both getMediaType and the commit header.
 */
package com.selrovel.protocol.upload;

import com.selrovel.protocol.media.MediaType;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class UploadTools {
    /**
     * Expects "taskId&upIdx[&upFrag]"; for example, "abc&3&65536" gives task "abc", index 3 and
     * fragment size 65536. With fewer than two parts it returns null and ignores the body. A body
     * that isn't JSON leaves the header fields intact.
     */
    public static UpResponse parseResponse(String uResp, byte[] body) {
        UpResponse upResponse = null;
        if (uResp != null) {
            String[] respItems = uResp.split("&");
            if (respItems.length > 1) {
                upResponse = new UpResponse();
                upResponse.setTaskId(respItems[0]);
                upResponse.setUpIdx(Integer.parseInt(respItems[1]));
                if (respItems.length > 2) {
                    upResponse.setUpFrag(Integer.parseInt(respItems[2]));
                }
            }
        }
        if (upResponse != null && body != null && body.length > 0) {
            try {
                JSONObject jObj = new JSONObject(new String(body));
                if (!jObj.isNull("uri")) {
                    upResponse.setUri(jObj.getString("uri"));
                }
                if (!jObj.isNull("thumb")) {
                    upResponse.setThumb(jObj.getString("thumb"));
                }
                if (!jObj.isNull("hd")) {
                    upResponse.setHd(jObj.getString("hd"));
                }
                if (!jObj.isNull("mediaId")) {
                    upResponse.setMediaId(jObj.getString("mediaId"));
                }
            } catch (JSONException ex) {
                // ignore
            }
        }
        return upResponse;
    }

    public static MediaType getMediaType(String fileName) {
        String ext = getExtension(fileName);
        MediaType[] mediaTypes = MediaType.values();
        for (MediaType type : mediaTypes) {
            // An extension matches an enum name ending in "_" plus that extension; otherwise
            // "JPEG" maps to IMAGE_JPG and anything else, including no extension, to NORMAL_TXT.
            if (ext != null && type.name().endsWith("_" + ext)) {
                return type;
            }
        }
        if ("JPEG".equals(ext)) {
            return MediaType.IMAGE_JPG;
        }
        return MediaType.NORMAL_TXT;
    }

    /**
     * Returns the text after the last dot, upper-cased with the root locale, or null when there is
     * no dot or the dot is last; for example, "a.tar.gz" gives "GZ" and "file." gives null.
     */
    public static String getExtension(String fileName) {
        int pos = fileName.lastIndexOf(".");
        return (pos == -1 || pos == fileName.length() - 1) ? null : fileName.substring(pos + 1).toUpperCase(Locale.ROOT);
    }
}
