/*
 * Stores two kinds of string entries in the disk cache returned by
 * Doraemon.getArtifact(Cache.CACHE_ARTIFACT): a content fingerprint mapped to a media id, and a
 * breakpoint string stored under "breakpoint:" plus a media id. computeFingerprint builds the key
 * from a file's bytes and an optional id, which readFingerprint and writeFingerprint then use as
 * the cache key. The single shared instance holds no state, because the cache is fetched again on
 * every call. Each read returns null if the key is empty, the entry is missing, the entry has no
 * data or empty data, or an IOException occurs.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.protocol.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class FingerprintCache {

    /**
     * The holder class is initialised by the JVM on the first getInstance call, so INSTANCE is
     * created once and lazily, with no explicit locking.
     */
    static class InstanceHolder {
        private static FingerprintCache INSTANCE = new FingerprintCache();
    }

    private FingerprintCache() {
    }

    public static FingerprintCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Retourne la clé primaire associée à l'image local
     */
    public String readFingerprint(final String fingerprint) {
        if (TextUtils.isEmpty(fingerprint)) {
            return null;
        }

        String primarykey = null;
        Cache cache = (Cache) Doraemon.getArtifact(Cache.CACHE_ARTIFACT);

        // The fingerprint string itself is the cache key, with no prefix.
        CacheEntity cacheEntity = cache.read(fingerprint);
        if (null == cacheEntity) {
            return null;
        }

        InputStream is = cacheEntity.getCacheData();
        if(null == is) {
            return null;
        }

        try {
            // The bytes are decoded with the platform default charset, which matches
            // writeFingerprint's getBytes(), so the two must keep the same encoding.
            byte[] result = IOUtils.toByteArray(is);
            if (null != result && result.length > 0) {
                primarykey = new String(result);
            }
        } catch (IOException ex) {
            // On an IOException the error is only printed, and the method returns null.
            ex.printStackTrace();
        }

        return primarykey;
    }

    /**
     * Enregistre le fingerprint
     */
    public void writeFingerprint(final String fingerprint, final String mediaId) {
        if (TextUtils.isEmpty(fingerprint) || TextUtils.isEmpty(mediaId)) {
            return;
        }

        Cache cache = (Cache) Doraemon.getArtifact(Cache.CACHE_ARTIFACT);
        // The media id is encoded with the platform default charset, the same one readFingerprint
        // decodes with; the third argument is passed as null.
        cache.write(fingerprint, mediaId.getBytes(), null);
    }

    /**
     * Returns null for a null, unreadable or empty file; otherwise it returns Utils.md5 of
     * "localmatch:" plus id (when not empty) plus the sampled bytes, so the same content with
     * different ids gives different keys.
     */
    public String computeFingerprint(File pic, String id) {
        // init param begin
        String ret = null;
        if (null == pic || !pic.canRead()) {
            return null;
        }
        long fileLength = pic.length();
        if (0 >= fileLength) {
            return null;
        }
        // init param end

        InputStream reader = null;

        try {
            // Jusqu'à 30K le fichier est lu en entier, sinon le début, le milieu et la fin (10K chacun)
            byte[] tmpbuf = fileLength <= 30 * 1024 ? new byte[(int) fileLength] : new byte[30 * 1024];
            reader = new FileInputStream(pic);
            if (fileLength <= 30 * 1024) {
                reader.read(tmpbuf, 0, (int) fileLength);
            } else {
                // intercepte les 10K premier
                long totalReadBytes = reader.read(tmpbuf, 0, 10 * 1024);
                // intercepte 10k image du milieu (le centre d'environ)
                long skipBytes = 0;
                // Worked example for 100,000 bytes: after the first 10,240 bytes, skip 50,000 -
                // 5,120 - 10,240 = 34,640, so the middle slice covers bytes 44,880 to 55,119,
                // centred on 50,000; a negative result is clamped to 0.
                long needSkipBytes = (fileLength / 2) - 5 * 1024 - totalReadBytes;
                if (0 < needSkipBytes) {
                    skipBytes = needSkipBytes;
                }
                // Adding skip's return value keeps totalReadBytes equal to the real stream
                // position, which the tail calculation depends on.
                totalReadBytes += reader.skip(skipBytes);
                totalReadBytes += reader.read(tmpbuf, 10 * 1024, 10 * 1024);
                // intercepte les 10K derniers
                skipBytes = 0;
                // Continuing the example, 100,000 - 10,240 - 55,120 = 34,640, so the last slice
                // starts at byte 89,760 and ends at the final byte.
                needSkipBytes = fileLength - 10 * 1024 - totalReadBytes;
                if (0 < needSkipBytes) {
                    skipBytes = needSkipBytes;
                }
                reader.skip(skipBytes);
                reader.read(tmpbuf, 10 * 1024 * 2, 10 * 1024);
            }
            if (null != tmpbuf) {
                ret = "localmatch:";
                if (!TextUtils.isEmpty(id)) {
                    ret += id;
                }
                // ISO-8859-1 maps each byte to exactly one char, so the sampled bytes enter the
                // hash without being merged or replaced.
                ret += new String(tmpbuf, "ISO-8859-1");
                ret = Utils.md5(ret);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // The stream is closed in finally, so it is released both after success and after a
            // failed read.
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Recupere le point de rupture d'un cliche d'image [disque-sur cache]
     */
    public String readBreakpoint(final String mediaId) {
        if (TextUtils.isEmpty(mediaId)) {
            return null;
        }

        String breakpoint = null;
        Cache cache = (Cache) Doraemon.getArtifact(Cache.CACHE_ARTIFACT);

        // The key "breakpoint:" + mediaId is also built by writeBreakpoint and removeBreakpoint,
        // so all three must change together.
        CacheEntity cacheEntity = cache.read("breakpoint:" + mediaId);
        if (null == cacheEntity) {
            return null;
        }

        InputStream is = cacheEntity.getCacheData();
        if(null == is) {
            return null;
        }

        try {
            byte[] result = IOUtils.toByteArray(is);
            if (null != result && result.length > 0) {
                // UTF-8 matches the encoding used by writeBreakpoint.
                breakpoint = new String(result, "utf-8");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return breakpoint;
    }

    /**
     * Définit le point de rupture saisie -> enregistrer sur le cache du disque
     */
    public void writeBreakpoint(final String mediaId, final String breakpoint) {
        if (TextUtils.isEmpty(mediaId) || TextUtils.isEmpty(breakpoint)) {
            return;
        }

        Cache cache = (Cache) Doraemon.getArtifact(Cache.CACHE_ARTIFACT);
        try {
            cache.write("breakpoint:" + mediaId, breakpoint.getBytes("utf-8"), null);
        } catch (UnsupportedEncodingException ex) {
            // If UTF-8 is unavailable, nothing is written and the error is only printed.
            ex.printStackTrace();
        }
    }

    /**
     * Supprimer le point de rupture spécifié
     */
    public boolean removeBreakpoint(final String mediaId) {
        if (TextUtils.isEmpty(mediaId)) {
            return false;
        }

        Cache cache = (Cache) Doraemon.getArtifact(Cache.CACHE_ARTIFACT);
        // An empty media id returns false without touching the cache; otherwise the result is
        // whatever cache.remove reports.
        return cache.remove("breakpoint:" + mediaId);
    }
}
