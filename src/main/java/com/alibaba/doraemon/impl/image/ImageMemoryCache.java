/*
 * Two access-ordered LinkedHashMaps hold the data. mBitmaps is keyed by url and display mode and
 * keeps a hire count per entry; mBytes is keyed by url. A running total is kept beside each map.
 * remandBitmap and fillBytes2Cache update that total and then trim the least recently used entries
 * down to the limit, and forceGC trims to a size the caller chooses. Map changes happen under the
 * object lock, and listener callbacks are made after the lock is released.
 */
package com.alibaba.doraemon.impl.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.alibaba.doraemon.image.ImageMemoryStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The memory levels of the image pipeline. Decoded bitmaps are kept per url and display mode; a
 * bitmap is hired while a view shows it and remanded when the view lets it go, and only bitmaps
 * no view holds are evicted, least recently used first, once the bitmaps pass an eighth of the
 * heap. Beside them, the encoded bytes of downloaded images are kept up to a quarter of that.
 */
public class ImageMemoryCache {

    /**
     * getBitmapBytes returns this holder, which wraps the array that was passed to
     * fillBytes2Cache.
     */
    public static class ImageBytes {
        public byte[] mBytes;

        ImageBytes(byte[] bytes) {
            mBytes = bytes;
        }
    }

    private static class BitmapEntry {
        final String url;
        final int displayMode;
        final BitmapDrawable drawable;
        final long size;
        /**
         * The number of views currently holding this bitmap; only an entry at zero can be evicted.
         */
        int hired;

        BitmapEntry(String url, int displayMode, BitmapDrawable drawable) {
            this.url = url;
            this.displayMode = displayMode;
            this.drawable = drawable;
            Bitmap bitmap = drawable.getBitmap();
            // The size counted toward the limit is the bitmap's byte count at insertion. A
            // drawable without a bitmap counts as zero.
            this.size = bitmap == null ? 0 : bitmap.getByteCount();
        }
    }

    /**
     * The third argument, true, gives access order, so iteration starts at the least recently used
     * entry, which is where trimming begins. get counts as an access, so hireBitmap and
     * getBitmapBytes refresh an entry.
     */
    private final LinkedHashMap<String, BitmapEntry> mBitmaps = new LinkedHashMap<String, BitmapEntry>(16, 0.75f, true);
    private final LinkedHashMap<String, ImageBytes> mBytes = new LinkedHashMap<String, ImageBytes>(16, 0.75f, true);
    private final long mMaxMemorySize;
    private final long mMaxBytesSize;
    private long mMemorySize;
    private long mBytesSize;
    private ImageMemoryStateListener mStateListener;

    public ImageMemoryCache(Context context) {
        // For example, a 256 MB heap limit gives 32 MB for bitmaps and 8 MB for encoded bytes.
        mMaxMemorySize = Runtime.getRuntime().maxMemory() / 8;
        mMaxBytesSize = mMaxMemorySize / 4;
    }

    public void setStateListener(ImageMemoryStateListener listener) {
        mStateListener = listener;
    }

    private static String key(String url, int displayMode) {
        // Modes of one url are separate entries; for example, "a.jpg#0" and "a.jpg#1".
        return url + "#" + displayMode;
    }

    /**
     * The bitmap of the url in that mode, counted as held by one more view; null when not kept.
     */
    public synchronized BitmapDrawable hireBitmap(String url, int displayMode) {
        BitmapEntry entry = mBitmaps.get(key(url, displayMode));
        if (entry == null) {
            return null;
        }
        // Each hire needs a matching remandBitmap of the same drawable. Until that call comes, the
        // entry stays pinned and trimming skips it.
        entry.hired++;
        return entry.drawable;
    }

    /**
     * A missing mode counts as mode 0.
     */
    public synchronized boolean hasBitmap(String url, Integer displayMode) {
        return mBitmaps.containsKey(key(url, displayMode != null ? displayMode : 0));
    }

    /**
     * Gives back a hired bitmap, or keeps a new one.
     */
    public void remandBitmap(String url, int displayMode, BitmapDrawable drawable) {
        if (url == null || drawable == null) {
            return;
        }
        BitmapEntry added = null;
        synchronized (this) {
            String key = key(url, displayMode);
            BitmapEntry entry = mBitmaps.get(key);
            // The same drawable means a hire is being returned, and the count stops at zero. A
            // different drawable under a key that already exists is neither stored nor counted.
            if (entry != null && entry.drawable == drawable) {
                if (entry.hired > 0) {
                    entry.hired--;
                }
            } else if (entry == null) {
                added = new BitmapEntry(url, displayMode, drawable);
                mBitmaps.put(key, added);
                // A new entry starts with hired at 0. The trim below can therefore evict it at
                // once, once every older entry is hired.
                mMemorySize += added.size;
            }
        }
        // Listener calls and trimming run after the lock is released.
        if (added != null) {
            if (mStateListener != null) {
                mStateListener.onAllocateBitmap(url, added.size);
            }
            trimBitmaps(mMaxMemorySize);
            // Still being over the limit after the trim means hired bitmaps alone exceed it, so
            // the listener is told of the overflow.
            if (mMemorySize > mMaxMemorySize && mStateListener != null) {
                mStateListener.onMemoryOverflow(mMaxMemorySize, mMemorySize);
            }
        }
    }

    /**
     * Keeps the bitmaps of the local url under the remote url too.
     */
    public void cloneBitmap(String url, String localUrl) {
        // entriesOf returns a copy made under the lock, so remandBitmap can take the lock again
        // for each entry. The drawable is shared between the two urls, and each clone adds its
        // size to mMemorySize again.
        for (BitmapEntry entry : entriesOf(localUrl)) {
            if (!hasBitmap(url, entry.displayMode)) {
                remandBitmap(url, entry.displayMode, entry.drawable);
            }
        }
    }

    /**
     * Like cloneBitmap, for a remote url that is not confirmed yet.
     */
    public void tmpCloneBitmap(String url, String localUrl) {
        // Does exactly what cloneBitmap does.
        cloneBitmap(url, localUrl);
    }

    /**
     * A linear scan over all bitmaps. Iterating over the values does not change the access order.
     */
    private synchronized ArrayList<BitmapEntry> entriesOf(String url) {
        ArrayList<BitmapEntry> entries = new ArrayList<BitmapEntry>();
        for (BitmapEntry entry : mBitmaps.values()) {
            if (entry.url.equals(url)) {
                entries.add(entry);
            }
        }
        return entries;
    }

    public synchronized ImageBytes getBitmapBytes(String url) {
        return mBytes.get(url);
    }

    public synchronized boolean hasBitmapBytes(String url) {
        return mBytes.containsKey(url);
    }

    /**
     * Keeps the encoded bytes of an image (of that many pixels once decoded).
     */
    public void fillBytes2Cache(String url, byte[] bytes, int pixels) {
        // An array larger than the whole byte limit is not kept, since no amount of trimming could
        // make it fit.
        if (url == null || bytes == null || bytes.length > mMaxBytesSize) {
            return;
        }
        synchronized (this) {
            ImageBytes old = mBytes.put(url, new ImageBytes(bytes));
            // Replacing a url's bytes adds only the difference; for example, 300 KB over an old
            // 200 KB adds 100 KB.
            mBytesSize += bytes.length - (old == null ? 0 : old.mBytes.length);
        }
        if (mStateListener != null) {
            mStateListener.onImageBytesFilled(url, bytes.length);
        }
        // The url just added is last in access order, so older urls are dropped first.
        trimBytes(mMaxBytesSize);
    }

    /**
     * Drops the bitmaps no view holds until at most reserveBytes are kept, and the bytes with them.
     */
    public void forceGC(long reserveBytes) {
        trimBitmaps(reserveBytes);
        // The bytes are trimmed to the same reserve, capped at their own limit. A reserve of 0
        // empties mBytes and leaves only the hired bitmaps.
        trimBytes(Math.min(reserveBytes, mMaxBytesSize));
    }

    public void forceGC(float reserveRatio) {
        // The reserve is a fraction of the bitmap limit; for example, 0.5 on a 32 MB limit trims
        // the bitmaps to 16 MB and the bytes to 8 MB.
        forceGC((long) (mMaxMemorySize * reserveRatio));
    }

    private void trimBitmaps(long maxSize) {
        ArrayList<BitmapEntry> released = new ArrayList<BitmapEntry>();
        synchronized (this) {
            Iterator<BitmapEntry> it = mBitmaps.values().iterator();
            // Stops as soon as the total fits. Hired entries stay where they are and are passed
            // over to reach later unhired ones.
            while (mMemorySize > maxSize && it.hasNext()) {
                BitmapEntry entry = it.next();
                if (entry.hired == 0) {
                    it.remove();
                    mMemorySize -= entry.size;
                    released.add(entry);
                }
            }
        }
        // Releases are reported from the list collected under the lock, after the lock is
        // released.
        if (mStateListener != null) {
            for (BitmapEntry entry : released) {
                mStateListener.onReleaseBitmap(entry.url, entry.size);
            }
        }
    }

    private void trimBytes(long maxSize) {
        Map<String, ImageBytes> released = new HashMap<String, ImageBytes>();
        synchronized (this) {
            Iterator<Map.Entry<String, ImageBytes>> it = mBytes.entrySet().iterator();
            while (mBytesSize > maxSize && it.hasNext()) {
                Map.Entry<String, ImageBytes> entry = it.next();
                // Bytes have no hire count, so entries are dropped from the least recently used
                // onward until the total fits.
                it.remove();
                mBytesSize -= entry.getValue().mBytes.length;
                released.put(entry.getKey(), entry.getValue());
            }
        }
        if (mStateListener != null) {
            for (Map.Entry<String, ImageBytes> entry : released.entrySet()) {
                mStateListener.onImageBytesReleased(entry.getKey(), entry.getValue().mBytes.length);
            }
        }
    }

    /**
     * A snapshot taken under the lock. Both lists run from the least recently used entry to the
     * most recent.
     */
    public synchronized ImageMemoryStatus dumpMemoryInfo() {
        ImageMemoryStatus status = new ImageMemoryStatus();
        status.mBitmapsSize = mMemorySize;
        status.mImageBytesSize = mBytesSize;
        status.mBitmapStatus = new ArrayList<ImageMemoryStatus.BitmapStatus>();
        for (BitmapEntry entry : mBitmaps.values()) {
            ImageMemoryStatus.BitmapStatus bitmap = new ImageMemoryStatus.BitmapStatus();
            bitmap.mUrl = entry.url;
            bitmap.mDisplayMode = entry.displayMode;
            bitmap.bitmapSize = entry.size;
            status.mBitmapStatus.add(bitmap);
        }
        status.mImageBytesStatus = new ArrayList<ImageMemoryStatus.ImageBytesStatus>();
        for (Map.Entry<String, ImageBytes> entry : mBytes.entrySet()) {
            ImageMemoryStatus.ImageBytesStatus bytes = new ImageMemoryStatus.ImageBytesStatus();
            bytes.mUrl = entry.getKey();
            bytes.bytesSize = entry.getValue().mBytes.length;
            status.mImageBytesStatus.add(bytes);
        }
        return status;
    }

    public synchronized long getMemorySize() {
        return mMemorySize;
    }

    /**
     * Fixed at construction, so it is read without the lock.
     */
    public long getMaxMemorySize() {
        return mMaxMemorySize;
    }
}
