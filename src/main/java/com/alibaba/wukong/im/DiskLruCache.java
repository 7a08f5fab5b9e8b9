/*
 * Wraps the jakewharton disk LRU cache so callers can use any string as a key. Every key passes
 * through diskKey before it reaches the inner cache, and Snapshot and Editor each wrap one inner
 * reader or writer. remove is widened so that a key the inner remove reports false for still
 * counts as removed when no readable entry is left under it.
 */
package com.alibaba.wukong.im;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The disk cache of StorageCache, over com.jakewharton.disklrucache.DiskLruCache: any string may
 * be a key (it is stored under its MD5), a value may be written by appending to the one stored, and
 * the cache keeps the version and value count it was opened with.
 */
public class DiskLruCache implements Closeable {

    public final int appVersion;

    public final int valueCount;

    private final com.jakewharton.disklrucache.DiskLruCache mCache;

    private DiskLruCache(com.jakewharton.disklrucache.DiskLruCache cache, int appVersion, int valueCount) {
        this.mCache = cache;
        this.appVersion = appVersion;
        this.valueCount = valueCount;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        return new DiskLruCache(com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion, valueCount, maxSize),
                appVersion, valueCount);
    }

    public Snapshot get(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = mCache.get(diskKey(key));
        // A null from the inner cache means no readable entry, and it is passed on as null rather
        // than wrapped.
        return snapshot == null ? null : new Snapshot(snapshot);
    }

    public Editor edit(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Editor editor = mCache.edit(diskKey(key));
        // The inner cache gives null while another edit of the same key is still open, so callers
        // must check for null before writing.
        return editor == null ? null : new Editor(editor);
    }

    /**
     * True when no entry is left under the key, as with the FileIndexCache beside it.
     */
    public boolean remove(String key) throws IOException {
        String diskKey = diskKey(key);
        // A false here can also mean the entry was never there; the get below tells that case
        // apart from an entry that is still readable.
        if (mCache.remove(diskKey)) {
            return true;
        }
        com.jakewharton.disklrucache.DiskLruCache.Snapshot left = mCache.get(diskKey);
        if (left != null) {
            // The probe snapshot holds open streams, so it is closed at once; only whether it
            // exists matters.
            left.close();
        }
        return left == null;
    }

    public long size() {
        return mCache.size();
    }

    public File getDirectory() {
        return mCache.getDirectory();
    }

    public long getMaxSize() {
        return mCache.getMaxSize();
    }

    public void delete() throws IOException {
        mCache.delete();
    }

    @Override
    public void close() throws IOException {
        mCache.close();
    }

    private static String diskKey(String key) {
        try {
            // Each of the 16 digest bytes becomes two hex digits, so any key, however long or odd,
            // gives a 32-character name of only 0-9 and a-f that fits the inner cache's key rules.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // The shifted byte is masked because a negative byte sign-extends; for example,
                // byte -1 gives nibbles 15 and 15 and is written "ff".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // MD5 and UTF-8 are required on every Java platform; the unchecked wrap keeps this
            // method from adding checked exceptions for callers.
            throw new IllegalStateException(e);
        }
    }

    public static final class Snapshot implements Closeable {
        private final com.jakewharton.disklrucache.DiskLruCache.Snapshot mSnapshot;

        private Snapshot(com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot) {
            mSnapshot = snapshot;
        }

        public InputStream getInputStream(int index) {
            return mSnapshot.getInputStream(index);
        }

        public long getLength(int index) {
            return mSnapshot.getLength(index);
        }

        @Override
        public void close() {
            mSnapshot.close();
        }
    }

    public static final class Editor {
        private final com.jakewharton.disklrucache.DiskLruCache.Editor mEditor;

        private Editor(com.jakewharton.disklrucache.DiskLruCache.Editor editor) {
            mEditor = editor;
        }

        /**
         * A stream for the value at index; with append, it starts with the value stored so far.
         */
        public OutputStream newOutputStream(int index, boolean append) throws IOException {
            // The inner editor's newInputStream gives null when no committed value exists, so
            // appending to a new entry simply writes fresh data.
            InputStream stored = append ? mEditor.newInputStream(index) : null;
            OutputStream out = mEditor.newOutputStream(index);
            if (stored != null) {
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    // The stored bytes are copied first in 8 KB chunks, so whatever the caller
                    // writes afterwards lands after them.
                    while ((n = stored.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    // Only the input is closed here; the returned output belongs to the caller,
                    // who must close it and then commit or abort.
                    stored.close();
                }
            }
            return out;
        }

        public void commit() throws IOException {
            mEditor.commit();
        }

        public void abort() throws IOException {
            mEditor.abort();
        }
    }
}
