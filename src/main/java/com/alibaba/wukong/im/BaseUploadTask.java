/*
 * Base for upload tasks that holds a request id and the upload parameters. It also has a pair of
 * static helpers that turn those parameters into one text record and back, so an upload's state
 * can be stored and restored. serialize writes fourteen fields, each followed by the \001
 * separator. deserialize splits on that separator and rebuilds the object only when at least
 * fourteen fields come back.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;

import com.alibaba.wukong.utils.Utils;
import com.selrovel.protocol.upload.UploaderExtra;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract class BaseUploadTask {
    protected final String requestId;
    protected final UploaderExtra extra;

    public BaseUploadTask(String requestID, UploaderExtra extra) {
        this.requestId = requestID;
        this.extra = extra;
    }

    /**
     * True only when extra is non-null and has a non-empty file path; the subclasses use it to
     * decide whether a resume record is worth saving.
     */
    public boolean hasFilePath(UploaderExtra extra) {
        return extra != null && !TextUtils.isEmpty(extra.getFilePath());
    }

    /**
     * The field order here must match the indexes read in deserialize; a null extra gives null.
     */
    public static String serialize(UploaderExtra extra) {
        if (extra == null)
            return null;

        StringBuilder sb = new StringBuilder(64);
        sb.append(extra.getUserAgent()).append('\001');
        sb.append(extra.getToken()).append('\001');
        sb.append(extra.getFilePath()).append('\001');
        sb.append(extra.getUpId()).append('\001');
        sb.append(extra.getUpIdx()).append('\001');
        sb.append(extra.getUpFrag()).append('\001');
        sb.append(extra.getUip()).append('\001');
        sb.append(extra.getMimeType()).append('\001');
        sb.append(extra.isPrivate()).append('\001');
        sb.append(extra.isHd()).append('\001');
        sb.append(extra.isMediaId()).append('\001');
        sb.append(extra.isWebpToJpg()).append('\001');
        sb.append(extra.getPointsSet()).append('\001');

        Map<String, String> params = extra.getParameters();
        // An empty field is still written, so the parameter map always fills the fourteenth slot
        // and the field count stays the same.
        if (params == null || params.isEmpty()) {
            sb.append("").append('\001');
        } else {
            sb.append(Utils.toJson(extra.getParameters())).append('\001');
        }

        return sb.toString();
    }

    public static UploaderExtra deserialize(String text) {
        UploaderExtra extra = null;
        if (!TextUtils.isEmpty(text)) {
            List<String> res = new ArrayList<String>(12);
            int pos;
            int prev = 0;
            // Each field ends with \001, so only text before the last separator is kept; for
            // example "a\001b\001c" yields [a, b].
            while ((pos = text.indexOf(1, prev)) != -1) {
                res.add(text.substring(prev, pos));
                prev = pos + 1;
            }

            // With fewer than fourteen fields, extra stays null and null is returned.
            if (res.size() >= 14) {
                extra = new UploaderExtra();
                extra.setUserAgent(res.get(0));
                extra.setToken(res.get(1));
                extra.setFilePath(res.get(2));
                extra.setUpId(res.get(3));
                extra.setUpIdx(Utils.toInt(res.get(4)));
                extra.setUpFrag(Utils.toInt(res.get(5)));
                extra.setUip(Utils.toLong(res.get(6)));
                extra.setMimeType(res.get(7));
                extra.setPrivate("true".equals(res.get(8)));
                extra.setHd("true".equals(res.get(9)));
                extra.setMediaId("true".equals(res.get(10)));
                extra.setWebpToJpg("true".equals(res.get(11)));
                extra.setPointsSet(Utils.toLong(res.get(12)));

                String params = res.get(13);
                // An empty or missing parameter map still returns the rebuilt object, just with no
                // parameters added.
                Map<String, String> map = Utils.fromJson(params);
                if (map != null && !map.isEmpty()) {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        extra.putParameter(entry.getKey(), entry.getValue());
                    }

                    return extra;
                }
            }
        }

        return extra;
    }
}
