/*
 * Stores keyed byte values in one preallocated file used as a ring of 128-byte blocks, with an
 * in-memory map from key hash and category to the block where each object lives. Block 0 holds the
 * file info. Each 11-block index region holds a 22-byte header and up to 63 entry records of 22
 * bytes. Object records (25-byte header, key, value, description) are appended at info.writeBlock.
 * Entries collect in indexBuffer until rotate flushes them into the region reserved at
 * info.dataStart; when the file is full, rotate also starts a new generation from block 1, and the
 * generation plus the write cursor let isStale decide which older objects are still intact. open
 * builds one instance per path, takes an exclusive file lock and replays the index chain and
 * unindexed object headers in loadExisting; get, contains, remove and writeEntry then share this
 * state under a read-write lock, and get may copy frequently read objects forward before the
 * cursor overwrites them.
 */
package com.alibaba.wukong.im;

import android.os.Build;
import android.os.FileObserver;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 磁盘索引缓存。该类为线程安全。
 */
public class FileIndexCache {
    /**
     * Live instances keyed by the path string given to open. open adds an instance only after init
     * succeeds and close removes it; FileWatcher looks instances up here by absolute path. open
     * and close use this map while holding the FileIndexCache class monitor.
     */
    public static Map<String, FileIndexCache> instances = new HashMap<String, FileIndexCache>();

    /**
     * Cached Value Holder
     */
    public class CacheValue {
        /**
         * Returned by get: value and description are freshly allocated arrays read from the object
         * record, and accessCount is the entry's hit count after this read was counted.
         */
        public byte[] description;
        public byte[] value;
        public byte accessCount;
    }

    /**
     * 文件信息头部
     */
    static class CacheFileInfo {
        /**
         * Write cursors and geometry of the file, all counted in blocks of blockSize bytes.
         * writeInfo and readInfo persist only magic, capacity, generation and blockSize (13 bytes
         * in block 0); dataStart, prevPos and writeBlock are rebuilt from the index chain in
         * loadExisting. dataStart is the 11-block region where the next index flush goes,
         * writeBlock is the next free data block, and prevPos is the region flushed before
         * dataStart.
         */
        private int dataStart; // 索引区起始索引
        private int prevPos; // 上一个索引位置
        private int writeBlock; // 数据区起始索引
        private int capacity; // 文件容量(以块为单位)
        private byte generation; // 写入代次
        private int blockSize; // 块大小 128byte
        /**
         * Fixed marker written first in block 0; loadExisting rejects a file whose first int
         * differs and rebuilds it empty.
         */
        private int magic = 427951654;

        public static void writeInfo(ByteBuffer byteBuffer, CacheFileInfo cossCacheInfo) {
            if (cossCacheInfo != null && byteBuffer != null) {
                byteBuffer.putInt(cossCacheInfo.magic);
                byteBuffer.putInt(cossCacheInfo.capacity);
                byteBuffer.put(cossCacheInfo.generation);
                byteBuffer.putInt(cossCacheInfo.blockSize);
            }
        }

        /**
         * Reads fields in the same order writeInfo wrote them and does not check magic, so the
         * caller compares it.
         */
        public static CacheFileInfo readInfo(ByteBuffer byteBuffer) {
            CacheFileInfo cossCacheInfo = null;
            if (byteBuffer == null) {
                return cossCacheInfo;
            }
            cossCacheInfo = new CacheFileInfo();
            cossCacheInfo.magic = byteBuffer.getInt();
            cossCacheInfo.capacity = byteBuffer.getInt();
            cossCacheInfo.generation = byteBuffer.get();
            cossCacheInfo.blockSize = byteBuffer.getInt();
            return cossCacheInfo;
        }

        /**
         * Copies the persisted geometry and cursors into the live info; prevPos in dest is left as
         * it was.
         */
        public static void copyFrom(CacheFileInfo src, CacheFileInfo dest) {
            dest.dataStart = src.dataStart;
            dest.capacity = src.capacity;
            dest.writeBlock = src.writeBlock;
            dest.generation = src.generation;
            dest.blockSize = src.blockSize;
        }
    }

    /**
     * 对象索引头
     */
    static class ObjectIndex {
        /**
         * 22-byte header at the start of every index region: marker, generation, entry count, and
         * the block numbers of the previous index region and of the next one. readIndex returns
         * null when the marker differs, which is how loadExisting tells a written region from
         * object data or zeros.
         */
        public int flags = 428216579;
        public byte generation; // 写入代次
        public byte count; // 对象数
        public int prevIndex;
        public int nextIndex;
        public long reserved = 0;

        public static void writeIndex(ByteBuffer byteBuffer, ObjectIndex cossObjectIndex) {
            if (cossObjectIndex != null && byteBuffer != null) {
                byteBuffer.putInt(cossObjectIndex.flags);
                byteBuffer.put(cossObjectIndex.generation);
                byteBuffer.put(cossObjectIndex.count);
                byteBuffer.putInt(cossObjectIndex.prevIndex);
                byteBuffer.putInt(cossObjectIndex.nextIndex);
                byteBuffer.putLong(cossObjectIndex.reserved);
            }
        }

        /**
         * The marker is read first, and the method returns before the remaining 18 bytes if it
         * does not match, so on null the buffer position has moved by only 4.
         */
        public static ObjectIndex readIndex(ByteBuffer byteBuffer) {
            ObjectIndex cossObjIndex = new ObjectIndex();
            cossObjIndex.flags = byteBuffer.getInt();
            if (cossObjIndex.flags != 428216579) {
                return null;
            }
            cossObjIndex.generation = byteBuffer.get();
            cossObjIndex.count = byteBuffer.get();
            cossObjIndex.prevIndex = byteBuffer.getInt();
            cossObjIndex.nextIndex = byteBuffer.getInt();
            cossObjIndex.reserved = byteBuffer.getLong();
            return cossObjIndex;
        }
    }

    /**
     * 对象
     */
    static class CacheEntry {
        /**
         * In-memory index entry and its 22-byte on-disk record. position is the block number of
         * the object header, objectSize is value plus description length with 0 marking a removal,
         * and generation tells isStale whether the block may have been overwritten since.
         */
        public int position; // block offset in file
        public int hashCode;
        public int objectSize;
        public byte generation; // 代次
        public byte hitCount; // 命中数
        public int category; // 分类
        public int checksum = 0;

        /**
         * Counts one successful read; get uses the returned count for CacheValue.accessCount and
         * for the header write-back and relocation rules.
         */
        public byte bumpHitCount() {
            if (hitCount < Byte.MAX_VALUE) {
                hitCount++;
            }
            return hitCount;
        }

        /**
         * Writes 22 bytes. The byte after generation is always written as 0, so an entry reloaded
         * by readFrom starts with hitCount 0 and get then takes the count stored in the object
         * header.
         */
        public static void writeTo(ByteBuffer byteBuffer, CacheEntry cossObject) {
            if (cossObject != null && byteBuffer != null) {
                byteBuffer.putInt(cossObject.position);
                byteBuffer.put(cossObject.generation);
                byteBuffer.put((byte) 0);
                byteBuffer.putInt(cossObject.hashCode);
                byteBuffer.putInt(cossObject.objectSize);
                byteBuffer.putInt(cossObject.category);
                byteBuffer.putInt(cossObject.checksum);
            }
        }

        /**
         * Mirror of writeTo; the caller must have at least 22 bytes remaining in the buffer.
         */
        public static CacheEntry readFrom(ByteBuffer byteBuffer) {
            CacheEntry cossObj = null;
            if (byteBuffer == null) {
                return cossObj;
            }
            cossObj = new CacheEntry();
            cossObj.position = byteBuffer.getInt();
            cossObj.generation = byteBuffer.get();
            cossObj.hitCount = byteBuffer.get();
            cossObj.hashCode = byteBuffer.getInt();
            cossObj.objectSize = byteBuffer.getInt();
            cossObj.category = byteBuffer.getInt();
            cossObj.checksum = byteBuffer.getInt();
            return cossObj;
        }
    }

    /**
     * 对象头
     */
    static class ObjectHeader {
        /**
         * 25-byte header in front of every stored object, followed on disk by keyLength key bytes,
         * valueLength value bytes and descLength description bytes. These fields let loadExisting
         * recover objects written after the last index flush by scanning headers block by block.
         */
        public int flags = 538052376;
        public byte generation;
        public String key;
        public int valueLength;
        public short descLength;
        public short keyLength;
        public byte hitCount;
        public byte reserved1; // 保留
        public short reserved2; // 保留
        public int reserved3; // 保留
        public int category; // 分类

        /**
         * keyLength is the byte length of key.getBytes() in the platform default charset, the same
         * conversion writeKey and keyBytes use, so the stored length matches the written key.
         */
        public ObjectHeader(byte generation, int dataLen, short desLen, String key, int category) {
            this.key = key;
            if (this.key != null) {
                keyLength = (short) this.key.getBytes().length;
            }
            this.generation = generation;
            valueLength = dataLen;
            descLength = desLen;
            this.category = category;
        }

        /**
         * Needs key to be set, so when parsing, readKey must run first. objectSize leaves out the
         * header and key bytes, so it is not the on-disk size; for example, value 1000 and
         * description 20 give 1020.
         */
        public static CacheEntry toEntry(ObjectHeader cossObjectHeader, int pos) {
            CacheEntry entry = null;
            if (cossObjectHeader == null) {
                return entry;
            }
            entry = new CacheEntry();
            entry.objectSize = cossObjectHeader.valueLength + cossObjectHeader.descLength;
            entry.generation = cossObjectHeader.generation;
            entry.hashCode = cossObjectHeader.key.hashCode();
            entry.hitCount = cossObjectHeader.hitCount;
            entry.position = pos;
            entry.category = cossObjectHeader.category;
            return entry;
        }

        /**
         * The field order here defines the layout: 4+1+4+2+4+2+1+1+2+4 = 25 bytes, matching
         * headerBuffer's capacity and the 25 added to file offsets elsewhere.
         */
        public static void writeHeader(ByteBuffer byteBuffer, ObjectHeader cossObjectHeader) {
            if (cossObjectHeader != null && byteBuffer != null) {
                byteBuffer.putInt(cossObjectHeader.flags);
                byteBuffer.put(cossObjectHeader.generation);
                byteBuffer.putInt(cossObjectHeader.valueLength);
                byteBuffer.putShort(cossObjectHeader.descLength);
                byteBuffer.putInt(cossObjectHeader.category);
                byteBuffer.putShort(cossObjectHeader.keyLength);
                byteBuffer.put(cossObjectHeader.hitCount);
                byteBuffer.put(cossObjectHeader.reserved1);
                byteBuffer.putShort(cossObjectHeader.reserved2);
                byteBuffer.putInt(cossObjectHeader.reserved3);
            }
        }

        public static void writeKey(ByteBuffer byteBuffer, ObjectHeader cossObjectHeader) {
            if (cossObjectHeader != null && byteBuffer != null) {
                byteBuffer.put(cossObjectHeader.key.getBytes());
            }
        }

        /**
         * Returns null when the buffer is null or the first int is not the object marker, so a
         * zeroed block or an index block yields null.
         */
        public static ObjectHeader readHeader(ByteBuffer byteBuffer) {
            ObjectHeader cossObjHeader = null;
            if (byteBuffer == null) {
                return cossObjHeader;
            }

            int flag = byteBuffer.getInt();
            if (flag != 538052376) {
                return cossObjHeader;
            }

            // Java evaluates constructor arguments left to right, so generation, valueLength,
            // descLength and category are read in the order writeHeader wrote them.
            cossObjHeader = new ObjectHeader(byteBuffer.get(), byteBuffer.getInt(),
                    byteBuffer.getShort(), null, byteBuffer.getInt());
            cossObjHeader.keyLength = byteBuffer.getShort();
            cossObjHeader.hitCount = byteBuffer.get();
            cossObjHeader.reserved1 = byteBuffer.get();
            cossObjHeader.reserved2 = byteBuffer.getShort();
            cossObjHeader.reserved3 = byteBuffer.getInt();

            return cossObjHeader;
        }

        /**
         * Decodes from index 0 of the backing array and ignores the buffer's position, so callers
         * place the key bytes at the very start of the array.
         */
        public static void readKey(ByteBuffer byteBuffer, int byteNum,
                ObjectHeader cossObjectHeader) {
            if (cossObjectHeader == null) {
                return;
            }

            cossObjectHeader.key = new String(byteBuffer.array(), 0, byteNum);
        }

        /**
         * Same conversion the constructor uses for keyLength; get compares its length with the
         * stored keyLength before reading the key.
         */
        public static byte[] keyBytes(String key) {
            return key.getBytes();
        }
    }

    private FileChannel channel;
    private File cacheFile;
    private String filePath;
    /**
     * Pending index region. Bytes 0 to 21 are left for the ObjectIndex header that rotate fills
     * in, and entry records are appended from byte 22.
     */
    private ByteBuffer indexBuffer;
    /**
     * Scratch space for exactly one 25-byte ObjectHeader, used by writeEntry under the write lock
     * and by the header scan during init.
     */
    private ByteBuffer headerBuffer;
    private BufferPool bufferPool;

    private RandomAccessFile file;
    /**
     * Held for the life of the instance. init fails when tryLock cannot get it, so only one
     * process at a time works on the file.
     */
    private FileLock fileLock;
    /**
     * Only ever increased, in loadEntry, and only for entries with nonzero size; shouldRelocate
     * uses totalObjectSize / objectCount as the average object size.
     */
    private long objectCount;
    private long totalObjectSize; // 如果存储对象的大小相差比较大，这个统计值和部分hit值做一个排序辅助决定是否写入到新缓存区域

    /**
     * Used only as a multiplier in shouldRelocate.
     */
    private final int maxEntriesPerKey = 50;
    // key hashCode -> (category -> CacheEntry)
    private SparseArray<SparseArray<CacheEntry>> entryMap;

    CacheFileInfo info;
    /**
     * Set to capacity / 4 in init; shouldRelocate ignores entries more than this many blocks ahead
     * of the write cursor. For a 1 MB file, capacity 8192 gives 2048.
     */
    private int relocateThreshold;
    /**
     * get writes the hit count back to disk every relocateStep hits, up to relocateStep *
     * maxRelocateCount = 30, and shouldRelocate caps hitCount / relocateStep at maxRelocateCount.
     */
    private final int relocateStep = 3;
    private final int maxRelocateCount = 10;
    private boolean relocateDisabled = false;
    /**
     * Set by close and never cleared; init and all public operations return early once it is true.
     */
    private boolean closed = false;
    /**
     * get and contains take the write lock because they prune the map and count hits; get takes
     * the read lock only to notify the listener after a relocation. Writes, removals, clear,
     * close and deletion handling
     * take the write lock because they move the cursors and the index buffer.
     */
    private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    private FileWatcher fileWatcher;
    private FileTransferListener statistics;

    /**
     * Pool of 1024-byte scratch buffers, handed out last in, first out. At most five are kept, and
     * further recycled buffers are dropped. obtain resets only the position, so callers set
     * positions themselves and must not rely on old contents.
     */
    static class BufferPool {
        private List<ByteBuffer> pool = new ArrayList<ByteBuffer>();
        private final int maxPoolSize = 5;

        /**
         * 获得满足条件的临时BUFFER
         * 
         * @return ByteBuffer
         */
        public ByteBuffer obtain() {
            synchronized (this.pool) {
                ByteBuffer buffer;
                int size = this.pool.size();
                if (size <= 0) {
                    // A new buffer is always 1024 bytes; get depends on that size when it reads
                    // the 25-byte header at position 999.
                    buffer = ByteBuffer.allocate(1024);
                } else {
                    buffer = this.pool.get(size - 1);
                    this.pool.remove(size - 1);
                    buffer.position(0);
                }
                return buffer;
            }
        }

        /**
         * A null buffer is ignored, and once five are pooled the buffer is left to the garbage
         * collector.
         */
        public void recycle(ByteBuffer buffer) {
            if (buffer == null) {
                return;
            }
            synchronized (this.pool) {
                int size = this.pool.size();
                if (size < this.maxPoolSize) {
                    this.pool.add(buffer);
                }
            }
        }

        public void clear() {
            synchronized (this.pool) {
                this.pool.clear();
            }
        }
    }

    /**
     * 文件监控。文件被删除时关闭句柄
     */
    class FileWatcher extends FileObserver {
        /**
         * Watches the parent directory for DELETE only. onEvent masks the event with 0xfff and
         * rebuilds the absolute path from the directory and the event's file name, so it reaches
         * the instance registered under that same path string. It only closes handles; the next
         * remove, write or clear rebuilds the file through ensureFileOpen.
         */
        private String directory;

        public FileWatcher(String path, String name) {
            super(path, FileObserver.DELETE);
            this.directory = path;
        }

        @Override
        public void onEvent(int event, String path) {
            if ((event & 0xfff) == FileObserver.DELETE) {
                FileIndexCache cossCache;
                synchronized (FileIndexCache.class) {
                    cossCache = instances.get(new File(directory, path)
                            .getAbsolutePath());
                }
                if (cossCache != null) {
                    cossCache.handleDeleted();
                }
            }
        }
    }

    /**
     * 开启索引缓存文件
     * 
     * @param fileName 缓存文件路径
     * @param size 文件容量，最小为1mb
     * @return FileIndexCache 该实例为单例
     */
    public static FileIndexCache open(String fileName, int size) {
        // Synchronized on the class so two callers for the same path cannot both create and
        // initialize an instance. An existing instance for that path string is returned unchanged
        // even when a different size is passed; a failed init returns null and registers nothing.
        synchronized (FileIndexCache.class) {
            // check params
            if (TextUtils.isEmpty(fileName)) {
                Log.e("ChocolateCache", "fileName is null");
                return null;
            }
            // Sizes below 1 MB (1048576 bytes) are rejected.
            if (size < 1024 * 1024) {
                Log.e("ChocolateCache", "size must larger than" + "1048576");
                return null;
            }

            FileIndexCache inst = instances.get(fileName);
            if (inst == null) {
                inst = new FileIndexCache();
                if (inst.init(fileName, size)) {
                    instances.put(fileName, inst);
                } else {
                    inst = null;
                }

            }
            return inst;
        }
    }

    /**
     * 关闭并释放引用
     */
    public void close() {
        // Removes itself from instances before taking the write lock, so open no longer returns
        // it. closed is set first so later calls bail out. rotate(false) then flushes index
        // records still in indexBuffer, so objects written since the last flush are found on the
        // next open through the index instead of the header scan.
        synchronized (FileIndexCache.class) {
            instances.remove(this.filePath);
            try {
                rwLock.writeLock().lock();
                closed = true;
                rotate(false);
                if (fileWatcher != null) {
                    fileWatcher.stopWatching();
                }

                try {
                    if (fileLock != null) {
                        fileLock.release();
                    }
                    if (file != null) {
                        file.close();
                    }
                    if (channel != null) {
                        channel.close();
                    }
                } catch (IOException e) {
                    Log.e("ChocolateCache", "close file failed : on close cosscache :"
                            + e.getMessage());
                }

                // The map and pooled buffers are dropped only after the handles are closed, all
                // while the write lock is held.
                entryMap.clear();
                bufferPool.clear();
            } finally {
                rwLock.writeLock().unlock();
            }
        }
    }

    /**
     * 文件被外部删除
     */
    private void handleDeleted() {
        // Runs on the FileObserver thread. It closes the handles but leaves closed false and the
        // map intact. get then returns null because cacheFile no longer exists, and ensureFileOpen
        // rebuilds the file on the next remove, write or clear.
        try {
            rwLock.writeLock().lock();
            Log.w("ChocolateCache", "CossCache: " + cacheFile.toString()
                    + " has been delete & now close the handle");

            try {
                if (fileLock != null) {
                    fileLock.release();
                }
                if (file != null) {
                    file.close();
                }
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * 确保了文件被重新打开
     */
    private void ensureFileOpen() {
        // Called with the write lock held. If the file still exists but the channel was closed,
        // only the RandomAccessFile and channel are reopened. If the file is gone, everything is
        // released and init reruns with the current capacity in bytes (capacity * 128), creating
        // an empty file; if that fails, the instance is closed.
        if (cacheFile.exists()) {
            if (!channel.isOpen()) {
                try {
                    file = new RandomAccessFile(cacheFile.getAbsolutePath(), "rw");
                    channel = file.getChannel();
                } catch (Exception e) {
                    Log.e("ChocolateCache", "reopen file failed: " + e.getMessage());
                }
            }
        } else {
            Log.w("ChocolateCache", "CossCache: " + filePath
                    + " has been delete & recovering");
            try {
                if (fileLock != null) {
                    fileLock.release();
                }
                if (file != null) {
                    file.close();
                }
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                Log.e("ChocolateCache", "close file failed : on delete event: " + e.getMessage());
            }
            // init builds a new entryMap, info and watcher, so entries of the deleted file are
            // dropped.
            boolean succ = this.init(filePath, info.capacity * 128);
            if (!succ) {
                Log.w("ChocolateCache", "reinit failed : on delete event");
                close();
            }
        }
    }

    /**
     * 构造方法
     */
    protected FileIndexCache() {
        // 1408 bytes is one index region of 11 blocks: a 22-byte ObjectIndex header plus 63 entry
        // records of 22 bytes (64 * 22 = 1408). 25 bytes is one serialized ObjectHeader.
        indexBuffer = ByteBuffer.allocate(1408);
        headerBuffer = ByteBuffer.allocate(25);
        bufferPool = new BufferPool();

    }

    /**
     * 初始化内部参数
     * 
     * @param fileName 缓存地址
     * @param size 缓存大小
     */
    private boolean init(String fileName, int size) {
        // closed stops ensureFileOpen from re-initialising after close. The defaults below
        // describe an empty file: block 0 for info, the first index region at blocks 1 to 11, and
        // data from block 12.
        if (closed) {
            return false;
        }

        long start = System.nanoTime();
        filePath = fileName;
        cacheFile = new File(filePath);
        new File(cacheFile.getParent()).mkdirs();
        info = new CacheFileInfo();
        info.dataStart = 1;
        info.prevPos = 0;
        info.writeBlock = 12;
        info.generation = 0;
        info.blockSize = 128;
        // Size is rounded up to whole blocks and capped at 1 GB; for example, 1000000 bytes
        // becomes 1000064, giving capacity 7813 blocks.
        int realFileSize = align(size, info.blockSize);
        if (realFileSize > 1024 * 1024 * 1024) {
            realFileSize = 1024 * 1024 * 1024;
        }
        info.capacity = realFileSize / info.blockSize;

        if (!cacheFile.exists()) {
            try {
                cacheFile.createNewFile();
            } catch (IOException e) {
                Log.e("ChocolateCache", "create file failed: " + e.getMessage());
                return false;
            }
        }

        try {
            file = new RandomAccessFile(cacheFile.getAbsolutePath(), "rw");
            channel = file.getChannel();
        } catch (Exception e) {
            Log.e("ChocolateCache", "open file failed: " + e.getMessage());
        }

        try {
            if (channel != null) {
                // tryLock does not wait. It returns null when another process holds a lock on the
                // file; init then closes the handles and fails, so open returns null.
                fileLock = channel.tryLock();
            }
        } catch (IOException e) {
            Log.e("ChocolateCache", "lock file failed: " + e.getMessage());
        }

        if (fileLock == null) {
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                Log.e("ChocolateCache", "close file failed: on lock failed " + e.getMessage());
            }
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                Log.e("ChocolateCache", "close file failed: on lock failed " + e.getMessage());
            }
            return false;
        }

        if (fileWatcher != null) {
            fileWatcher.stopWatching();
        }
        fileWatcher = new FileWatcher(cacheFile.getParent(), cacheFile.getName());
        fileWatcher.startWatching();

        Log.d("ChocolateCache", "lock success process is " + android.os.Process.myPid());
        entryMap = new SparseArray<SparseArray<CacheEntry>>(1024);

        // loadExisting may replace info fields with values from the file. It returns the
        // current-generation objects found past the last flushed index, or null.
        Vector<CacheEntry> entryListToInsert = loadExisting();

        // The buffer starts just after the space reserved for its header. Recovered entries are
        // appended again so the next flush writes them into a proper index region.
        indexBuffer.position(22);

        if (entryListToInsert != null) {
            for (CacheEntry entry : entryListToInsert) {
                appendIndex(entry);
            }
        }

        try {
            // A file from an earlier, larger open is cut down to the new capacity.
            if (channel.size() > info.capacity * 128) {
                Log.d("ChocolateCache", "file to be set smaller:to truncate file");
                channel.truncate(info.capacity * 128);
            }
        } catch (IOException e) {
            Log.e("ChocolateCache",
                    "file to be set smaller:to truncate file failed: " + e.getMessage());
        }

        // copyFrom may have set capacity to a smaller value stored in the file; here it grows back
        // to the requested size, so the ring extends past the old end.
        if (realFileSize / info.blockSize > info.capacity) {
            Log.d("ChocolateCache", "file to be set larger");
            info.capacity = realFileSize / info.blockSize;
        }

        relocateThreshold = info.capacity / 4;

        Log.i("ChocolateCache", "chocloate cache item num : " + entryMap.size()
                + "init time cost: " + (System.nanoTime() - start) / 1000000);

        return true;
    }

    /**
     * 索引字节读取字段
     * 
     * @param byteBuffer 索引缓存
     * @param overwrite 覆盖内存中已有的同key同分类索引
     * @return 索引头，解析失败时为null
     */
    private ObjectIndex readIndex(ByteBuffer byteBuffer, boolean overwrite) {
        // Rejects a region whose count would not fit in 1408 bytes, that is, more than 63 entries.
        // Each record is handed to loadEntry with the region header, so entries from another
        // generation are dropped.
        ObjectIndex cossObjIndex = ObjectIndex.readIndex(byteBuffer);
        if (cossObjIndex == null || (cossObjIndex.count + 1) * 22 > 1408) {
            return null;
        }
        CacheEntry entry;
        for (int i = 0; i < cossObjIndex.count; ++i) {
            entry = CacheEntry.readFrom(byteBuffer);
            loadEntry(entry, overwrite, cossObjIndex);
        }
        return cossObjIndex;
    }

    /**
     * 将索引元数据加入内存表
     * 
     * @param entry 索引元数据
     * @param overwrite 覆盖内存中已有的同key同分类索引
     */
    private void loadEntry(CacheEntry entry, boolean overwrite, ObjectIndex cossObjIndex) {
        // Entries with hash 0 are skipped. An entry is accepted only when its block lies inside
        // capacity and, when it came from an index region, its generation matches that region's.
        // Removal records (objectSize 0) are stored like live ones, so they replace the older
        // entry and isStale later treats the key as gone.
        if (entry == null || entry.hashCode == 0) {
            Log.e("ChocolateCache", "err hashcode 0: on load file");
            return;
        }

        if (entry.position < info.capacity
                && (cossObjIndex == null || entry.generation == cossObjIndex.generation)) {
            if (entry.objectSize != 0) {
                totalObjectSize += entry.objectSize;
                ++objectCount;
            }
        } else {
            Log.e("ChocolateCache", "err object: on load file");
            return;
        }

        SparseArray<CacheEntry> categoryMap = entryMap.get(entry.hashCode);
        if (categoryMap == null) {
            categoryMap = new SparseArray<CacheEntry>(1);
            entryMap.put(entry.hashCode, categoryMap);
        }

        CacheEntry temp = categoryMap.get(entry.category);
        // With overwrite true, a later-loaded record replaces an earlier one for the same hash and
        // category. The header scan passes false for older-generation objects so they never
        // replace an entry already loaded.
        if (temp == null || overwrite) {
            categoryMap.put(entry.category, entry);
        }
    }

    /**
     * 内存加载索引数据
     * 
     * @return 待重新写入索引的entry
     */
    private Vector<CacheEntry> loadExisting() {
        // Rebuilds the cursors and entryMap from the file in four steps: read block 0, follow the
        // index chain forward from block 1 through nextIndex links, optionally follow prevIndex
        // links back through the previous generation's regions, then scan object headers from
        // info.dataStart to the end found. Every failure falls through to truncating the file and
        // writing a fresh info block and empty index header; only the successful paths return
        // early and keep the data.
        boolean truncated = false;
        try {
            // A file no longer than block 0 plus one index region (128 + 1408 bytes) holds no
            // data, so it is emptied and rewritten.
            if (channel.size() <= (128 + 1408)) {
                channel.truncate(0);
                truncated = true;
            }
        } catch (IOException e) {
            Log.e("ChocolateCache", "clean file failed: on load file " + e.getMessage());
        }

        if (!truncated) {
            try {

                // The last 128 bytes of indexBuffer serve as scratch space for block 0, so the
                // read fills exactly those 128 bytes.
                indexBuffer.position(indexBuffer.capacity() - 128);
                // 读取头部信息
                long byteCount = channel.read(indexBuffer, 0);
                if (byteCount < 128) {
                    Log.w("ChocolateCache", "load file failed: on read info");
                } else {
                    indexBuffer.position(indexBuffer.capacity() - 128);
                    CacheFileInfo cossCacheInfo = CacheFileInfo.readInfo(indexBuffer);
                    if (cossCacheInfo.magic != 427951654) {
                        Log.w("ChocolateCache", "load file failed: not a cosscache file");
                    } else if (cossCacheInfo.blockSize != 128) {
                        Log.w("ChocolateCache", "load file failed: err file info");
                    } else {
                        // A file larger than the requested size keeps its data but is treated as
                        // having the requested capacity; init truncates it afterwards.
                        if (cossCacheInfo.capacity > info.capacity) {
                            // 旧缓存较大
                            Log.d("ChocolateCache", "file to be set smaller");
                            // 当前容量
                            cossCacheInfo.capacity = info.capacity;
                        }
                        // 复制属性
                        CacheFileInfo.copyFrom(cossCacheInfo, info);

                        // 头部读入成功，开始读取索引
                        indexBuffer.position(0);
                        byteCount = channel.read(indexBuffer, 128);
                        int objectStartPos = 0;
                        int objectEndPos = 0;
                        if (byteCount < indexBuffer.capacity()) {
                            Log.w("ChocolateCache", "load file failed: on read first index");
                        } else {
                            boolean prevFirst = false;
                            indexBuffer.position(0);
                            ObjectIndex firstIndex = readIndex(indexBuffer, true);
                            if (firstIndex == null) {
                                Log.w("ChocolateCache", "load file failed: on parse first index");
                            } else {
                                // objectStartPos tracks the region whose header was just read and
                                // is later stored as info.prevPos. It starts at 1 only when the
                                // first region holds entries and its nextIndex is not 11;
                                // otherwise it stays 0.
                                if (firstIndex.count != 0 && firstIndex.nextIndex != 11) {
                                    objectStartPos = 1;
                                }
                                // The first region's prevIndex points at the last region flushed
                                // in the previous generation; a value of 12 or more means such a
                                // chain exists past the first data block.
                                objectEndPos = firstIndex.prevIndex;
                                if (objectEndPos >= 12) {
                                    prevFirst = true;
                                }
                                // Each pass moves to the region named by nextIndex and sets the
                                // cursors as if that were the next region to fill: dataStart at
                                // it, and writeBlock 11 blocks later, capped at capacity. The walk
                                // stops at a link of 1 or less, a link beyond capacity, a short
                                // read, a region without the marker, or a region whose prevIndex
                                // does not point back at the one just left. For a fresh file,
                                // nextIndex is 1, so it stops at once with dataStart 1 and
                                // writeBlock 12.
                                do {
                                    info.prevPos = objectStartPos;
                                    objectStartPos = firstIndex.nextIndex;
                                    info.dataStart = objectStartPos < 1 ? 1 : objectStartPos;
                                    info.writeBlock = objectStartPos + 11;
                                    info.writeBlock = info.writeBlock > cossCacheInfo.capacity ? cossCacheInfo.capacity
                                            : info.writeBlock;
                                    if (objectStartPos <= 1) {
                                        break;
                                    }
                                    if (objectStartPos >= cossCacheInfo.capacity) {
                                        prevFirst = false;
                                        break;
                                    }
                                    indexBuffer.position(0);
                                    byteCount = channel.read(indexBuffer, objectStartPos * 128);
                                    if (byteCount < indexBuffer.capacity()) {
                                        break;
                                    }
                                    indexBuffer.position(0);
                                    firstIndex = readIndex(indexBuffer, true);
                                } while (firstIndex != null && objectStartPos < firstIndex.nextIndex
                                        && firstIndex.prevIndex == info.prevPos && objectStartPos > 1);

                                // Walks prevIndex links through the previous generation's regions,
                                // loading their entries while they lie at or after the current
                                // dataStart. tPos ends as the lowest such region, so the header
                                // scan below stops before it; if no region is read, tPos stays at
                                // capacity.
                                if (prevFirst) {
                                    int tPos = 0;
                                    tPos = info.capacity;
                                    while (objectEndPos > 1 && objectEndPos < cossCacheInfo.capacity
                                            && objectEndPos >= info.dataStart) {
                                        indexBuffer.position(0);
                                        byteCount = channel.read(indexBuffer, objectEndPos * 128);
                                        if (byteCount < indexBuffer.capacity()) {
                                            break;
                                        }
                                        indexBuffer.position(0);
                                        firstIndex = readIndex(indexBuffer, false);
                                        if (firstIndex == null) {
                                            break;
                                        }
                                        tPos = objectEndPos;
                                        objectEndPos = firstIndex.prevIndex;
                                    }
                                    objectEndPos = tPos;
                                }

                                // With no end found, the scan runs to the last block of the file,
                                // rounding up; for example, 200000 bytes gives 1563.
                                if (objectEndPos == 0) {
                                    objectEndPos = (int) ((channel.size() + 128 - 1) / 128);
                                }
                                // Nothing lies between the current dataStart and the end, so there
                                // are no headers to scan; returning here keeps the file instead of
                                // falling through to truncation.
                                if (objectEndPos <= info.dataStart) {
                                    return null;
                                }
                                Log.d("ChocolateCache", "recover data index: start: " + info.dataStart
                                        + " end: " + objectEndPos);
                                ByteBuffer keyBuffer = bufferPool.obtain();
                                Vector<CacheEntry> entryListToInsert = new Vector<CacheEntry>(63);

                                // Scans block by block. A block without a valid header advances by
                                // one, and a valid header skips its whole record.
                                // Current-generation objects were written after the last index
                                // flush, so they are returned to be re-indexed and move writeBlock
                                // past them; older ones are loaded directly without overwriting.
                                for (int i = info.dataStart; i < objectEndPos;) {
                                    headerBuffer.position(0);
                                    channel.read(headerBuffer, i * 128);
                                    headerBuffer.position(0);
                                    ObjectHeader objectHeader = ObjectHeader.readHeader(headerBuffer);
                                    if (objectHeader == null || objectHeader.keyLength == 0
                                            || objectHeader.flags != 538052376) {
                                        ++i;
                                        continue;
                                    }
                                    // Key bytes go to the start of the pooled buffer's array,
                                    // where readKey expects them.
                                    ByteBuffer byteBuffer = ByteBuffer.wrap(keyBuffer.array(), 0,
                                            objectHeader.keyLength);
                                    byteCount = channel.read(byteBuffer, i * 128 + 25);
                                    if (byteCount == objectHeader.keyLength) {
                                        byteBuffer.position(0);
                                        ObjectHeader.readKey(byteBuffer, objectHeader.keyLength, objectHeader);
                                        CacheEntry entry = ObjectHeader.toEntry(objectHeader, i);

                                        if (objectHeader.generation == info.generation) {
                                            entryListToInsert.add(entry);
                                        } else {
                                            loadEntry(entry, false, null);
                                        }
                                    }

                                    // Record length in blocks, rounded up; for example, key 10,
                                    // value 1000 and description 20 give 1055 bytes and 9 blocks.
                                    int dataPos = objectHeader.keyLength + 25 + objectHeader.valueLength
                                            + objectHeader.descLength;
                                    int dataBlock = (dataPos + 128 - 1) / 128;

                                    i += dataBlock;
                                    if (objectHeader.generation == info.generation) {
                                        info.writeBlock = i;
                                    }
                                }
                                bufferPool.recycle(keyBuffer);
                                return entryListToInsert;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Log.e("ChocolateCache", "load file failed: " + e.getMessage());
            }
        }

        // Reached only when the file could not be parsed. The data is discarded, and block 0 from
        // the current info plus an empty first index header with nextIndex 1 are written.
        info.dataStart = 1;
        info.prevPos = 0;
        info.writeBlock = 12;
        try {
            channel.truncate(0);
        } catch (IOException e) {
            Log.e("ChocolateCache", "clean file failed: on load file " + e.getMessage());
        }

        try {
            if (channel.size() == 0) {

                indexBuffer.position(0);
                CacheFileInfo.writeInfo(indexBuffer, info);
                indexBuffer.position(128);
                ObjectIndex cossObjectIndex = new ObjectIndex();
                cossObjectIndex.nextIndex = 1;
                cossObjectIndex.count = 0;
                cossObjectIndex.generation = 0;
                cossObjectIndex.prevIndex = 0;
                ObjectIndex.writeIndex(indexBuffer, cossObjectIndex);
                channel.write(ByteBuffer.wrap(indexBuffer.array(), 0, indexBuffer.position()));
            }
        } catch (IOException e) {
            Log.e("ChocolateCache", "write coss header failed: " + e.getMessage());
        }

        return null;
    }

    /**
     * 对齐字节
     */
    private int align(int x, int align) {
        // Rounds x up to a multiple of align, which must be a power of two; for example,
        // align(1000, 128) = 1024.
        return (x + align - 1) & ~(align - 1);
    }

    /**
     * 获取对应key下cacheValue
     * 
     * @return cacheValue
     */
    public CacheValue get(String key) {
        // Reads category 0, the category that write uses.
        return get(key, 0);
    }

    /**
     * 获取对应key下cacheValue
     * 
     * @param category 分类
     * @return cacheValue
     */
    public CacheValue get(String key, int category) {
        // Finds the entry under the write lock and drops it from the map if isStale says its block
        // may be overwritten. It then reads header, key, value and description from the entry's
        // block, checking each read length. Different keys with the same hashCode share a map
        // slot, so the stored key is compared before any data is returned.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        CacheValue cacheValue = null;
        CacheEntry entry = null;
        boolean needRecover = false;
        long currentTime = 0;
        try {
            rwLock.writeLock().lock();

            if (closed || !cacheFile.exists()) {
                return cacheValue;
            }
            // Timing starts only when a listener is set; the elapsed milliseconds are reported
            // through onLengthKnown.
            if (statistics != null)
                currentTime = System.nanoTime();

            int hashCode = key.hashCode();
            SparseArray<CacheEntry> categoryMap = entryMap.get(hashCode);
            if (categoryMap == null) {
                return cacheValue;
            }

            if (categoryMap.size() == 0) {
                entryMap.remove(hashCode);
                return cacheValue;
            }

            entry = categoryMap.get(category);
            if (entry == null) {
                return cacheValue;
            }

            if (isStale(entry)) {
                categoryMap.remove(category);
                return cacheValue;
            }

            int filePosition = entry.position * 128;

            ByteBuffer buffer = bufferPool.obtain();
            try {
                // The header is read into the last 25 bytes of the 1024-byte pooled buffer (999 +
                // 25 = 1024), so a full read returns exactly 25 and bytes from 0 onward stay free
                // for the key.
                buffer.position(999);
                long bytesReaded = channel.read(buffer, filePosition);
                if (bytesReaded != 25) {
                    Log.w("ChocolateCache", "read cache header failed");
                    return cacheValue;
                }
                buffer.position(999);
                ObjectHeader cossObjHeader = ObjectHeader.readHeader(buffer);
                // Rejects a header whose key length differs from this key's, whose payload exceeds
                // the 5 MB write limit, or whose key exceeds 1024 bytes, before anything is
                // allocated from its sizes.
                if (cossObjHeader == null
                        || cossObjHeader.keyLength != ObjectHeader.keyBytes(key).length
                        || (cossObjHeader.valueLength + cossObjHeader.descLength) > (5 * 1024 * 1024)
                        || cossObjHeader.keyLength > 1024) {
                    Log.w("ChocolateCache", "err cache data");
                    return cacheValue;
                }

                filePosition += 25;
                bytesReaded = channel.read(ByteBuffer.wrap(buffer.array(), 0, cossObjHeader.keyLength),
                        filePosition);
                if (cossObjHeader.keyLength != bytesReaded) {
                    Log.w("ChocolateCache", "read cache key err");
                    return cacheValue;
                }
                ObjectHeader.readKey(buffer, cossObjHeader.keyLength, cossObjHeader);
                if (!key.equals(cossObjHeader.key)) {
                    Log.w("ChocolateCache", "hash Conflict");
                    return cacheValue;
                }

                // Value and description buffers are sized from the checked header, together at
                // most 5 MB.
                ByteBuffer dataBuf = ByteBuffer.allocate(cossObjHeader.valueLength);
                filePosition += cossObjHeader.keyLength;
                bytesReaded = channel.read(dataBuf, filePosition);
                if (bytesReaded != cossObjHeader.valueLength) {
                    Log.w("ChocolateCache", "read data failed");
                    return cacheValue;
                }

                ByteBuffer desBuf = ByteBuffer.allocate(cossObjHeader.descLength);
                filePosition += cossObjHeader.valueLength;
                bytesReaded = channel.read(desBuf, filePosition);
                if (bytesReaded != cossObjHeader.descLength) {
                    Log.w("ChocolateCache", "read description failed");
                    return cacheValue;
                }

                cacheValue = new CacheValue();
                cacheValue.value = dataBuf.array();
                cacheValue.description = desBuf.array();
                // An entry loaded from an index record has hitCount 0, so on its first read the
                // count stored in the object header is taken over.
                if (entry.hitCount == 0) {
                    entry.hitCount = cossObjHeader.hitCount;
                }
                cacheValue.accessCount = entry.bumpHitCount();
                // The new count is written back into the object header on every third hit up to
                // 30, so counts survive a reopen without a disk write on every read.
                if (!relocateDisabled && ((entry.hitCount % relocateStep) == 0)
                        && entry.hitCount <= maxRelocateCount * relocateStep) {
                    cossObjHeader.hitCount = entry.hitCount;
                    buffer.position(999);
                    ObjectHeader.writeHeader(buffer, cossObjHeader);
                    buffer.position(999);
                    channel.write(buffer, entry.position * 128);
                    // 写入成功
                }
                return cacheValue;
            } catch (IOException e) {
                Log.e("ChocolateCache", "read cache failed: " + e.getMessage());
            } finally {
                bufferPool.recycle(buffer);
            }
            // 读写出错时不返回数据，但仍按已读取的数据统计和迁移
            return null;
        } finally {
            // Relocation runs writeEntry, which takes the write lock itself. So the lock is
            // released first, and writeEntry copies the
            // object to the current write position with recover true. The listener is then
            // notified under a fresh read lock instead of here.
            if (entry != null && shouldRelocate(entry) && cacheValue != null)
                needRecover = true;
            else if (statistics != null) {
                if (cacheValue != null) {
                    currentTime = (System.nanoTime() - currentTime) / 1000000;
                    statistics.onLengthKnown(currentTime);
                    statistics.onFinished(true);
                } else {
                    statistics.onFinished(false);
                }
            }
            rwLock.writeLock().unlock();
            if (needRecover) {
                writeEntry(key, category, cacheValue.value, cacheValue.description, true);
                try {
                    rwLock.readLock().lock();
                    if (statistics != null && cacheValue != null) {
                        currentTime = (System.nanoTime() - currentTime) / 1000000;
                        statistics.onLengthKnown(currentTime);
                        statistics.onFinished(true);
                    }
                } finally {
                    rwLock.readLock().unlock();
                }
            }
        }

    }

    /**
     * toEnd is how many blocks the write cursor can advance before reaching the entry: for the
     * current generation, the rest of this pass plus the entry's position; for the previous
     * generation, its distance ahead of the cursor. Entries beyond relocateThreshold are skipped.
     * Otherwise the entry moves when toEnd in bytes is below min(hitCount / 3, 10) * 50 * average
     * object size. For example, hitCount 6 and an average of 1000 bytes give a limit of 100000, so
     * toEnd 500 blocks (64000 bytes) relocates.
     */
    protected boolean shouldRelocate(CacheEntry entry) {
        if (relocateDisabled) {
            return false;
        }

        int toEnd = entry.generation == info.generation ? info.capacity
                - info.writeBlock + entry.position : entry.position - info.writeBlock;
        if (toEnd > relocateThreshold) {
            return false;
        }
        int hitSteps = entry.hitCount / relocateStep;
        if (hitSteps > maxRelocateCount) {
            hitSteps = maxRelocateCount;
        }
        int relocateLimit = (int) (hitSteps * maxEntriesPerKey * ((float) totalObjectSize / objectCount));
        if (toEnd * 128 < relocateLimit) {
            return true;
        }
        return false;
    }

    /**
     * 从索引区中删除key的索引
     */
    public boolean remove(String key, int category) {
        // Deletes logically: the entry is marked with objectSize 0 and the current generation,
        // then appended as a new index record that replaces it in the map. The object bytes stay
        // on disk until overwritten. A key with no entry returns true; false comes back for a null
        // key, when closed, or when flushing the index fails.
        boolean add = false;
        if (key == null) {
            return add;
        }
        try {
            rwLock.writeLock().lock();
            if (closed) {
                return false;
            }

            ensureFileOpen();

            long currentTime = System.nanoTime();

            int hashCode = key.hashCode();
            SparseArray<CacheEntry> categoryMap = entryMap.get(hashCode);
            if (categoryMap == null) {
                return true;
            }

            CacheEntry entry = categoryMap.get(category);
            if (entry == null) {
                return true;
            }

            entry.objectSize = 0;
            entry.generation = info.generation;
            add = appendIndex(entry);
            if (add) {
                if (statistics != null) {
                    currentTime = (System.nanoTime() - currentTime) / 1000000;
                    statistics.onProgress(currentTime, entry.objectSize);
                }
            }
        } finally {
            rwLock.writeLock().unlock();
        }

        return add;
    }

    /**
     * 从索引区中删除key的索引
     */
    public boolean remove(String key) {
        // Removes from category 0, the category that write uses.
        return remove(key, 0);
    }

    /**
     * 按照分类判断是否包含
     * 
     * @param key key
     * @param category 分类
     * @return boolean isContained
     */
    public boolean contains(String key, int category) {
        // Answers from the map alone. A removal record counts as absent. It reads no file data and
        // does not apply isStale otherwise, so get can still return null for a key reported here.
        try {
            rwLock.writeLock().lock();
            if (closed) {
                return false;
            }

            int hashCode = key.hashCode();
            SparseArray<CacheEntry> entryList = entryMap.get(hashCode);
            if (entryList == null) {
                return false;
            }
            int size = entryList.size();
            if (size == 0) {
                entryMap.remove(hashCode);
                return false;
            }
            CacheEntry entry = entryList.get(category);
            if (entry != null) {
                return entry.objectSize != 0;
            }
            return false;
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * An object is live when it was written in the current generation before the write cursor, or
     * in the previous generation either at or beyond the cursor or inside the 11-block index
     * region reserved at dataStart. Removal records and anything older are stale. For example,
     * with generation 3, dataStart 400 and writeBlock 500, a generation-2 entry at block 800 is
     * live and one at block 300 is not.
     */
    private boolean isStale(CacheEntry savedCacheEntry) {
        if (savedCacheEntry == null || savedCacheEntry.objectSize == 0) {
            return true;
        }
        if (savedCacheEntry.generation == info.generation
                && savedCacheEntry.position < info.writeBlock) {
            return false;
        }
        if (savedCacheEntry.generation + 1 == info.generation
                && (savedCacheEntry.position >= info.writeBlock || (savedCacheEntry.position >= info.dataStart && savedCacheEntry.position < info.dataStart
                        + 11))) {
            return false;
        }
        return true;
    }

    /**
     * 去掉无效的对象
     */
    private void removeInvalidEntries() {
        // Stale categories and emptied hash slots are collected first and removed afterwards,
        // because removing during iteration by index would shift the SparseArray positions.
        int size = entryMap.size();
        List<Integer> needRemoveO = new ArrayList<Integer>(1024);
        List<Integer> needRemoveC = new ArrayList<Integer>(5);
        for (int i = 1; i <= size; ++i) {
            SparseArray<CacheEntry> categoryMap = entryMap.valueAt(size - i);
            int hashKey = entryMap.keyAt(size - i);
            int categoryCount = categoryMap.size();
            for (int j = 1; j <= categoryCount; j++) {
                CacheEntry savedCacheEntry = categoryMap.valueAt(categoryCount - j);
                if (isStale(savedCacheEntry)) {
                    needRemoveC.add(savedCacheEntry.category);
                }
            }
            for (Integer category : needRemoveC) {
                categoryMap.remove(category);
            }
            needRemoveC.clear();
            if (categoryMap.size() == 0) {
                needRemoveO.add(hashKey);
            }
        }
        for (Integer hashKey : needRemoveO) {
            entryMap.remove(hashKey);
        }
    }

    /**
     * 将内存中的索引块写入文件；空间用尽或强制时从文件头开始新的代次
     * 
     * @param end 是否强制从头写入
     * @return 写入成功
     */
    private boolean rotate(boolean end) {
        // Does two jobs. If indexBuffer holds at least one record (44 bytes = header + one
        // record), it fills in the header and writes the region at dataStart; the cursors then
        // advance so the next region is reserved at the current writeBlock. For example, 63
        // buffered records give size 1408 and count 63. Then, when the cursor has reached capacity
        // or end is true, it purges stale entries and starts a new generation at block 1, writing
        // block 0 and an empty first index header.
        int size = indexBuffer.position();
        if (size >= 44/* 索引头 + 至少一个对象 */) {
            indexBuffer.position(0);

            ObjectIndex cossObjectIndex = new ObjectIndex();
            // nextIndex names where the next region will be reserved, which is just after the last
            // object written; loadExisting follows this link.
            cossObjectIndex.nextIndex = info.writeBlock;
            cossObjectIndex.count = (byte) (size / 22 - 1);
            cossObjectIndex.generation = info.generation;
            cossObjectIndex.prevIndex = info.prevPos;
            ObjectIndex.writeIndex(indexBuffer, cossObjectIndex);
            try {
                channel.write(ByteBuffer.wrap(indexBuffer.array(), 0, size), info.dataStart * 128);
                info.prevPos = info.dataStart;
                info.dataStart = info.writeBlock;
                info.writeBlock += 11;
                indexBuffer.position(22);
            } catch (IOException e) {
                Log.e("ChocolateCache", "write file info failed: " + e.getMessage());
                // On a failed write the buffered records are kept so a later flush can retry them.
                indexBuffer.position(size);
                return false;
            }
        }

        if (info.writeBlock < info.capacity && !end) {
            return true;
        }

        // Purging runs before the generation changes, so it is judged against the cursors of the
        // generation that is ending.
        removeInvalidEntries();

        ByteBuffer buffer = bufferPool.obtain();
        // 空间不足，从头写入
        info.dataStart = 1;
        info.writeBlock = 12;
        info.generation++;
        CacheFileInfo.writeInfo(buffer, info);
        buffer.position(128);
        ObjectIndex cossObjectIndex = new ObjectIndex();
        cossObjectIndex.nextIndex = 1;
        cossObjectIndex.count = 0;
        cossObjectIndex.generation = info.generation;
        // The new first header keeps prevPos, the last region flushed in the ending generation, so
        // loadExisting can walk back to objects that survive until overwritten.
        cossObjectIndex.prevIndex = info.prevPos;
        ObjectIndex.writeIndex(buffer, cossObjectIndex);
        try {
            channel.write(ByteBuffer.wrap(buffer.array(), 0, buffer.position()), 0);
        } catch (IOException e) {
            Log.e("ChocolateCache", "write file info failed: " + e.getMessage());
        }
        bufferPool.recycle(buffer);
        return true;
    }

    /**
     * 添加对象索引到索引区
     * 
     * @return 写入成功
     */
    private boolean appendIndex(CacheEntry entry) {
        // Buffers the record, then flushes when another 22-byte record would not fit; after 63
        // records the position is 1408. On a failed flush the record is rolled back and the map is
        // left unchanged. Otherwise loadEntry stores it with overwrite, replacing any older entry
        // for the same hash and category.
        boolean result = false;
        int pos = indexBuffer.position();
        CacheEntry.writeTo(indexBuffer, entry);
        if (indexBuffer.position() + 22 > indexBuffer.capacity()) {
            if (!rotate(false)) {
                indexBuffer.position(pos);
                return result;
            }
        }
        result = true;
        loadEntry(entry, true, null);
        return result;
    }

    /**
     * Writes binary data to the cache
     * 
     * @param key data key
     * @param category 分类
     * @param data binary data
     * @return 写入成功
     */
    private boolean writeEntry(String key, int category, byte[] data, byte[] descrption,
            boolean recover) {

        // Appends one record (header, key, value, optional description) at writeBlock in a single
        // gathering write and indexes it. Keys over 1024 bytes or payloads over 5 MB are refused
        // before locking. When the record does not fit before capacity, or the volume has less
        // free space than the record needs, rotate(true) first starts a new generation at block
        // 12.
        if (TextUtils.isEmpty(key) || data == null || data.length == 0) {
            return false;
        }
        short desLen = 0;
        if (descrption != null) {
            desLen = (short) descrption.length;
        }
        ObjectHeader cossObjectHeader = new ObjectHeader((byte) 0, data.length, desLen, key, category);
        if (cossObjectHeader.keyLength > 1024 || (cossObjectHeader.valueLength + desLen) > (5 * 1024 * 1024) || data.length == 0
                || (descrption != null && descrption.length > Short.MAX_VALUE)) {
            Log.w("ChocolateCache", "key need less than 1024byte; value need less than 5242880 byte;");
            Log.w("ChocolateCache", "key is " + key + "value length is " + data.length);
            return false;
        }
        try {
            rwLock.writeLock().lock();
            if (closed) {
                return false;
            }
            ensureFileOpen();
            long currentTime = System.nanoTime();
            // Record size rounded up to blocks; for example, key 10, value 1000 and no description
            // give 1035 bytes, which is 9 blocks.
            int dataBlockSize = (25 + cossObjectHeader.keyLength + cossObjectHeader.valueLength
                    + desLen + 128 - 1) / 128;

            if (!cacheFile.exists()) {
                return false;
            }

            StatFs statFs = new StatFs(cacheFile.getAbsolutePath());
            // getAvailableBytes exists from API level 18; older levels multiply available blocks
            // by block size.
            long freeSize = Build.VERSION.SDK_INT >= 18 ? statFs.getAvailableBytes() : (long) statFs
                    .getAvailableBlocks() * statFs.getBlockSize();

            if ((info.writeBlock + dataBlockSize > info.capacity || freeSize < dataBlockSize * 128)
                    && !rotate(true)) {
                return false;
            }
            cossObjectHeader.generation = info.generation;
            CacheEntry entry = ObjectHeader.toEntry(cossObjectHeader, info.writeBlock);
            ByteBuffer buffer = bufferPool.obtain();
            try {
                headerBuffer.position(0);
                // write object header
                ObjectHeader.writeHeader(headerBuffer, cossObjectHeader);
                headerBuffer.position(0);
                // The key is encoded into the start of a pooled buffer, limited to keyLength
                // bytes.
                ByteBuffer keyBuffer = ByteBuffer.wrap(buffer.array(), 0, cossObjectHeader.keyLength);
                ObjectHeader.writeKey(keyBuffer, cossObjectHeader);
                keyBuffer.position(0);
                // write header + data + description struct
                ByteBuffer[] dataStruct = descrption != null ? new ByteBuffer[] { headerBuffer,
                        keyBuffer, ByteBuffer.wrap(data), ByteBuffer.wrap(descrption) }
                        : new ByteBuffer[] { headerBuffer, keyBuffer, ByteBuffer.wrap(data) };
                channel.position(info.writeBlock * 128);
                channel.write(dataStruct);
                // The cursor moves before appendIndex because a flush inside it takes nextIndex
                // from writeBlock. If indexing fails, the cursor moves back so that space is
                // reused.
                info.writeBlock += dataBlockSize;
                if (!appendIndex(entry)) {
                    info.writeBlock -= dataBlockSize;
                    return false;
                }
                // Relocations started from get pass recover true, and get reports them itself.
                if (statistics != null && !recover) {
                    currentTime = (System.nanoTime() - currentTime) / 1000000;
                    statistics.onProgress(currentTime, entry.objectSize);
                }
                return true;
            } catch (Exception e) {
                Log.e("ChocolateCache", "write data failed: " + e.getMessage());
            } finally {
                bufferPool.recycle(buffer);
            }
        } finally {
            rwLock.writeLock().unlock();
        }

        return false;
    }

    /**
     * 设置value和description到默认种类
     * 
     * @return 写入成功
     */
    public boolean write(String key, byte[] value, byte[] description) {
        // Stores under category 0, the category used by get(key) and remove(key).
        return writeEntry(key, 0, value, description, false);
    }

    /**
     * 清除所有
     * 
     * @return 清除成功
     */
    public boolean clear() {
        // Keeps block 0 (truncating to 128 bytes) and the current generation, drops every entry
        // and resets the cursors to an empty file's defaults. The first index region is written
        // only when rotate next flushes.
        boolean clear = false;
        try {
            rwLock.writeLock().lock();
            if (closed) {
                return clear;
            }
            ensureFileOpen();
            try {
                channel.truncate(128);
            } catch (IOException e) {
                Log.e("ChocolateCache", "clear data failed: " + e.getMessage());
                return clear;
            }
            indexBuffer.position(22);
            entryMap.clear();
            info.writeBlock = 12;
            info.dataStart = 1;
            info.prevPos = 0;
            clear = true;
        } finally {
            rwLock.writeLock().unlock();
        }
        return clear;
    }

    /**
     * Current file length in bytes, which can differ from the configured capacity; 0 if the size
     * cannot be read.
     */
    public long getCacheSize() {
        long cacheSize = 0l;
        try {
            cacheSize = channel.size();
        } catch (IOException e) {
            // Ignore.
        }
        return cacheSize;
    }

}
