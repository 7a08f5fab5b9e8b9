/*
 * Caches entries for the Cache interface in two tiers: byte arrays given to write go into a
 * FileIndexCache, while streams given to wirteHuge or appendHuge go into a DiskLruCache. Each disk
 * entry holds two values: the data at index 0 and, at index 1, an integrity mark line of "t" or
 * "f" followed by the description. Both stores are opened lazily by initCaches on the first call
 * that finds one missing. They go under external storage when it is mounted and sdcardFactor is
 * non-zero, otherwise under the app's cache directory. read and has look in the FileIndexCache
 * first and fall back to the disk entry, whose mark tells whether its stream was written to the
 * end.
 */
package com.alibaba.wukong.im;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.doraemon.utils.ByteArrayPool;
import com.alibaba.doraemon.utils.KeyLock;
import com.selrovel.protocol.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class StorageCache implements Cache {
    private final String TAG = "Cache";

    private Context context;
    private String cacheDir = null;

    // sdcard 缓存大小的比例系数
    private float sdcardFactor = 1.0f;
    // 应用缓存大小的比例系数
    private float appCacheFactor = 1.0f;

    /**
     * Divisors applied to the volume's total bytes, after the factor, to size the caches; for
     * example a 32 GiB external volume with factor 1.0 gives roughly 168 million bytes, since
     * 34359738368 / 204 is about 168430090 and the math runs in float.
     */
    private final int sdcardDivisor = 204;
    private final int appDivisor = 512;

    /**
     * Floor of 5 MiB (5242880 bytes) for the size computed on the app cache volume; the disk cache
     * limit is five times the chosen size.
     */
    private final int minAppCacheSize = 5 * 1024 * 1024;

    /**
     * Floor of 20 MiB (20971520 bytes) for external storage, also used when StatFs rejects the
     * path and the size stays 0.
     */
    private final int minSdcardCacheSize = 20 * 1024 * 1024;
    /**
     * Name of the FileIndexCache file, placed under the cache directory, inside a subdirectory
     * named after the running process when resolveCacheFile finds it.
     */
    private final String cacheFileName = "chocolate.cache";

    /**
     * Holds entries written through write and is consulted before diskCache by read and has; both
     * fields start null and are assigned by initCaches.
     */
    private FileIndexCache memoryCache;
    /**
     * Holds streamed entries with two values per key: index 0 is the data, index 1 is the
     * integrity mark and description.
     */
    private DiskLruCache diskCache;

    /**
     * Per-key lock taken around disk access in read, writeStream and remove, so operations on the
     * same key do not interleave.
     */
    private KeyLock<String> keyLock = new KeyLock<String>();

    public StorageCache(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    @Override
    public void setSdcardFactor(float f) {
        sdcardFactor = f;
    }

    @Override
    public void setAppCacheFactor(float f) {
        appCacheFactor = f;
    }

    /**
     * Returns the FileIndexCache entry when it has the key, otherwise reads the disk entry under
     * the key's lock; returns null for an empty key, when the stores cannot be opened, or when
     * neither tier has the key.
     */
    @Override
    public CacheEntity read(String key) {
        CacheEntity cacheEntity = null;
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "read key is null");
        } else {
            // Opens both stores if either is missing; a failed open returns null instead of
            // touching a null store.
            if ((memoryCache == null || diskCache == null) && !initCaches()) {
                return null;
            }
            FileIndexCache.CacheValue cache = memoryCache.get(key);
            if (cache != null) {
                cacheEntity = new StreamCacheEntity(cache.value, cache.description);
            } else {
                try {
                    keyLock.lock(key);
                    cacheEntity = readEntry(key);
                } finally {
                    keyLock.unlock(key);
                }
            }
        }
        return cacheEntity;
    }

    /**
     * Builds a StreamCacheEntity from the disk snapshot: the data stream stays open and goes to
     * the caller, while the index-1 value is read in full and split at its first newline into the
     * integrity mark and the description bytes. Only the description stream is closed here.
     * Returns null when the key is absent or an IOException occurs.
     */
    private CacheEntity readEntry(String key) {
        BufferedInputStream in = null;
        InputStream desInputStream = null;
        BufferedReader des = null;
        String integrityMark = null;
        CacheEntity cacheEntity = null;
        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(key);
            if (snapshot == null) {
                return null;
            } else {
                in = new BufferedInputStream(snapshot.getInputStream(0)) {
                    // Caps the mark limit at the current buffer length on API 18 and above, and
                    // always uses the buffer length below it.
                    @Override
                    public synchronized void mark(int readlimit) {
                        if (Build.VERSION.SDK_INT >= 18) {
                            super.mark(readlimit > buf.length ? buf.length : readlimit);
                        } else {
                            super.mark(buf.length);
                        }
                    }

                    // With no mark set, rewinds by clearing the buffer state and reopening the
                    // entry's data stream from diskCache instead of throwing; here in is the
                    // wrapper's own stream field and key is readEntry's parameter. With a mark
                    // set, the normal reset applies.
                    @Override
                    public synchronized void reset() throws IOException {
                        if (markpos == -1) {
                            pos = 0;
                            count = 0;
                            marklimit = 0;
                            markpos = 0;
                            in.close();
                            in = diskCache.get(key).getInputStream(0);
                        } else {
                            super.reset();
                        }
                    }
                };
                // A missing or empty index-1 value yields an entity with no description and
                // integrity false.
                long desLength = snapshot.getLength(1);
                if (desLength <= 0) {
                    return new StreamCacheEntity(in, null, snapshot.getLength(0),
                            false);
                } else {
                    desInputStream = snapshot.getInputStream(1);
                    if (desInputStream == null) {
                        return new StreamCacheEntity(in, null,
                                snapshot.getLength(0), false);
                    }
                    // Reads the whole index-1 value into memory, stopping early if the stream
                    // ends, so desRead can be smaller than desLength.
                    byte[] desAll = new byte[(int) desLength];
                    int desRead = 0;
                    int r;
                    while (desRead < desAll.length
                            && (r = desInputStream.read(desAll, desRead, desAll.length - desRead)) != -1) {
                        desRead += r;
                    }
                    // The mark is the bytes before the first newline, or the whole value if there
                    // is none; a desRead of 0 means no mark and integrity false.
                    int lineEnd = 0;
                    while (lineEnd < desRead && desAll[lineEnd] != '\n') {
                        lineEnd++;
                    }
                    integrityMark = desRead == 0 ? null : new String(desAll, 0, lineEnd);
                    if (integrityMark == null) {
                        return new StreamCacheEntity(in, null,
                                snapshot.getLength(0), false);
                    }
                    // Example: the value "t\nabcd" has desLength 6 and mark "t", so 6 - 1 - 1 = 4
                    // > 0 and desData is bytes 2 to 6, "abcd", with integrity true; "f\n" gives 2
                    // - 1 - 1 = 0, so no description and integrity false. Any mark other than "t"
                    // counts as not intact.
                    if (desLength - integrityMark.getBytes().length - 1 > 0) {

                        byte[] desData = Arrays.copyOfRange(desAll,
                                Math.min(lineEnd + 1, desRead), desRead);
                        return new StreamCacheEntity(in, desData,
                                snapshot.getLength(0),
                                "t".equals(integrityMark) ? true : false);
                    } else {
                        return new StreamCacheEntity(in, null,
                                snapshot.getLength(0),
                                "t".equals(integrityMark) ? true : false);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (desInputStream != null) {
                try {
                    desInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return cacheEntity;
    }

    /**
     * Small entries go only to the FileIndexCache, and only that store is checked before writing.
     */
    @Override
    public boolean write(String key, byte[] data, byte[] description) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "wirte key is null");
            return false;
        } else {
            if (memoryCache == null && !initCaches()) {
                return false;
            }
            return memoryCache.write(key, data, description);
        }
    }

    /**
     * Streams the input into the key's disk entry, replacing any earlier data; true only if the
     * stream was read to its end.
     */
    @Override
    public boolean wirteHuge(String key, InputStream inputStream,
                             byte[] description) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "wirteHuge key is null");
            return false;
        } else {
            return writeStream(key, inputStream, description, false);
        }
    }

    /**
     * Copies inputStream into value 0 of the key's disk entry, then rewrites value 1 with "t" if
     * the copy reached end of stream and "f" otherwise, followed by a newline and the description,
     * and commits. With append true the new bytes follow the existing data, but the mark and
     * description are still replaced. The key lock is released in the finally block.
     */
    private boolean writeStream(String key, InputStream inputStream,
                                byte[] description, boolean append) {
        if ((diskCache == null) && !initCaches()) {
            return false;
        }

        DiskLruCache.Editor editor = null;
        OutputStream outputStream = null;
        int ret = 0;

        // The 5 KiB buffer comes from a shared pool and is returned in the finally block whether
        // or not the copy failed.
        byte[] buf = ByteArrayPool.getBuf(5 * 1024);
        try {
            keyLock.lock(key);
            editor = diskCache.edit(key);
            outputStream = editor.newOutputStream(0, append);
            ret = inputStream.read(buf);
            // Stops on -1 (end of stream) or -255; an IOException mid-copy leaves ret at the last
            // chunk size, so the entry is marked "f".
            while (ret != -1 && ret != -255) {
                outputStream.write(buf, 0, ret);
                ret = inputStream.read(buf);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                    outputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ByteArrayPool.returnBuf(buf);
            buf = null;
            if (editor != null) {
                // 索引1: 完整性标记(t/f) + 换行 + 描述
                OutputStream desOutputStream = null;
                try {
                    desOutputStream = editor.newOutputStream(1, false);
                    if (ret == -1) {
                        desOutputStream.write("t".getBytes());
                    } else {
                        desOutputStream.write("f".getBytes());
                    }
                    desOutputStream.write('\n');
                    if (description != null && description.length > 0) {
                        desOutputStream.write(description, 0, description.length);
                    }
                    // Commits even after an incomplete copy, so readers find the partial data with
                    // integrity false.
                    editor.commit();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (desOutputStream != null) {
                        try {
                            desOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // 写结束后释放锁，所有的锁都在这里释放
            keyLock.unlock(key);


        }
        // A cut-off or failed copy returns false even though an entry marked "f" may have been
        // committed.
        if (ret == -1) {
            return true;
        }
        return false;
    }

    /**
     * Adds the stream after the key's existing disk data; an empty key returns false without
     * logging.
     */
    @Override
    public boolean appendHuge(String key, InputStream inputStream,
                              byte[] description) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return writeStream(key, inputStream, description, true);
    }

    @Override
    public boolean remove(String key) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "remove key is null");
            return false;
        } else {
            if ((memoryCache == null || diskCache == null) && !initCaches()) {
                return false;
            }
            // Removes from the FileIndexCache first, then from disk under the key lock; the result
            // is true only when both stores report a removal.
            boolean removed = memoryCache.remove(key);
            try {
                keyLock.lock(key);
                removed = removed && diskCache.remove(key);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // 所有的锁都在这里释放
                keyLock.unlock(key);
            }
            return removed;
        }
    }

    @Override
    public long getCacheSize() {
        if ((memoryCache == null || diskCache == null) && !initCaches()) {
            return 0;
        }
        // Sums the FileIndexCache's size and the bytes DiskLruCache currently holds; 0 if the
        // stores cannot be opened.
        return memoryCache.getCacheSize() + diskCache.size();
    }

    @Override
    public boolean clear() {
        if ((memoryCache == null || diskCache == null) && !initCaches()) {
            return false;
        }

        try {
            // Deletes the disk cache and reopens an empty one at the same directory with the same
            // version, value count and size limit, all read from the old instance before the
            // reassignment. The returned result reflects only the FileIndexCache clear.
            diskCache.delete();
            diskCache = DiskLruCache.open(diskCache.getDirectory(),
                    diskCache.appVersion, diskCache.valueCount, diskCache.getMaxSize());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return memoryCache.clear();
    }

    @Override
    public void close() {
        // Closes whichever stores were opened; an IOException from the disk cache is only printed.
        if (memoryCache != null) {
            memoryCache.close();
        }
        try {
            if (diskCache != null) {
                diskCache.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean has(String key) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "has key is null");
            return false;
        } else {
            if ((memoryCache == null || diskCache == null) && !initCaches()) {
                return false;
            }
            // A key in the FileIndexCache counts as present outright; a disk entry counts only if
            // its mark is "t", and its data stream is closed at once since only the integrity is
            // needed.
            boolean contain = memoryCache.contains(key, 0);
            if (contain) {
                return true;
            } else {
                CacheEntity cacheEntity = readEntry(key);
                if (cacheEntity != null) {
                    IOUtils.closeQuietly(cacheEntity.getCacheData());
                }
                return cacheEntity != null && cacheEntity.isIntegrity();
            }
        }
    }

    /**
     * Opens both stores and reports whether both are set; synchronized so only one thread opens
     * them at a time.
     */
    private synchronized boolean initCaches() {
        String dir = cacheDir;
        // A null cacheDir becomes an empty child name, so the stores sit directly in the chosen
        // cache root.
        if (dir == null) {
            dir = "";
        }

        String sdcardStatus = Environment.getExternalStorageState();
        // Falls back to the app cache directory when external storage is not mounted or
        // sdcardFactor is 0; if appCacheFactor is also 0 or that directory is null, nothing is
        // opened.
        if (sdcardStatus == null || !sdcardStatus.equals(Environment.MEDIA_MOUNTED)
                || sdcardFactor == 0.0f) { // 无法使用sdcard
            if (appCacheFactor != 0.0f) {
                File cacheDir = context.getCacheDir();
                if (cacheDir != null) {
                    String appCachePath = context.getCacheDir().getAbsolutePath();
                    StatFs sfs = new StatFs(appCachePath);

                    long size = 0;
                    try {
                        if (Build.VERSION.SDK_INT >= 18) {
                            size = sfs.getBlockSizeLong() * sfs.getBlockCountLong();
                        } else {
                            size = (long) sfs.getBlockSize() * sfs.getBlockCount();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Example: an 8 GiB volume (8589934592 bytes) with factor 1.0 gives 8589934592
                    // / 512 = 16777216; a 2 GiB volume gives 4194304, raised to the 5242880 floor,
                    // and the disk limit is then 26214400.
                    size = (long) (size * appCacheFactor / appDivisor);
                    if (size < minAppCacheSize) {
                        size = minAppCacheSize;
                    }
                    File dirFile = new File(appCachePath, dir);
                    String cacheFile = resolveCacheFile(context, dirFile.getAbsolutePath(), cacheFileName);
                    // The same byte figure is passed as FileIndexCache's limit; DiskLruCache gets
                    // app version 1, two values per entry and five times the size.
                    int maxCount = (int) size;
                    try {
                        memoryCache = FileIndexCache.open(cacheFile, maxCount);
                        diskCache = DiskLruCache.open(dirFile, 1, 2, size * 5);
                    } catch (VerifyError v) {
                        v.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {

            String sdcardPath = null;

            // 选择 sdcard 上的缓存路径
            if (Build.VERSION.SDK_INT >= 8) {
                // Prefers the app's external cache directory and falls back to the external
                // storage root when it is unavailable; before API 8 only the root is used.
                File externalCacheDir = context.getExternalCacheDir();
                if (externalCacheDir != null) {
                    sdcardPath = externalCacheDir.getAbsolutePath();
                }
                if (TextUtils.isEmpty(sdcardPath)) {
                    sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            } else {
                File externalCacheDir = Environment.getExternalStorageDirectory();
                if (externalCacheDir != null) {
                    sdcardPath = externalCacheDir.getAbsolutePath();
                }
            }

            long size = 0;
            try {
                StatFs sfs = new StatFs(sdcardPath);

                if (Build.VERSION.SDK_INT >= 18) {
                    size = sfs.getBlockSizeLong() * sfs.getBlockCountLong();
                } else {
                    size = (long) sfs.getBlockSize() * sfs.getBlockCount();
                }

                // Example: 34359738368 total bytes with sdcardFactor 0.5 gives about 84.2 million
                // bytes, roughly 80 MiB, above the 20 MiB floor; the low digits may round because
                // the product is a float.
                size = (long) (size * sdcardFactor / sdcardDivisor);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (size < minSdcardCacheSize) {
                size = minSdcardCacheSize;
            }

            File dirFile = new File(sdcardPath, dir);
            String cacheFile = resolveCacheFile(context, dirFile.getAbsolutePath(), cacheFileName);
            int maxCount = (int) size;
            try {
                memoryCache = FileIndexCache.open(cacheFile, maxCount);
                diskCache = DiskLruCache.open(dirFile, 1, 2, size * 5);
            } catch (VerifyError v) {
                v.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reports success only when both stores are non-null; an open failure is printed and
        // leaves the missing store null, so the next call tries again.
        return memoryCache != null && diskCache != null;
    }

    /**
     * Finds the current process by pid among the running app processes and nests the file as
     * baseDir/processName/fileName; if no entry matches, the file goes directly in baseDir.
     */
    private String resolveCacheFile(Context context, String baseDir, String fileName) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.pid == pid) {
                String processName = appProcess.processName;
                return new File(new File(baseDir, processName), fileName).getAbsolutePath();
            }
        }
        return new File(baseDir, fileName).getAbsolutePath();
    }
}
