/*
 * Stores and serves image bytes through the shared cache artifact registered under IMAGECACHE,
 * which the constructor points at the "image" directory. Request bodies are saved through
 * onSaveData and removed by cache key. They are read back as a synthetic successful ImageResponse
 * whose headers come from the stored description JSON. fillCache writes raw bytes or a local file
 * straight into the cache. Payloads past MaxContentSizeToFile go through the huge-entry calls and
 * smaller ones through a single write. ImageRequestInputStream wraps cached data so callers can
 * stream it or, when small enough, take it as one byte array.
 */
package com.alibaba.doraemon.impl.image;

import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.utils.ByteArrayPool;
import com.alibaba.doraemon.utils.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class ImageCache implements CacheClient {
    public static final String IMAGECACHE_ARTIFACT = "IMAGECACHE";

    /**
     * Byte threshold that separates ordinary cache writes from the huge-entry path. It also caps
     * the body size that toBytes will turn into an array.
     */
    private final static int MaxContentSizeToFile = 512000;

    /**
     * Every construction sets the directory again on the same shared artifact, so all ImageCache
     * instances use the "image" directory. The IMAGECACHE artifact must be available when an
     * instance is built.
     */
    public ImageCache() {
        ((Cache) Doraemon.getArtifact(IMAGECACHE_ARTIFACT)).setCacheDir("image");
    }

    /**
     * Saves a body under the request's cache key and reports whether the cache accepted it, or
     * false when the stream is null or reading fails. A length of 600000 streams through
     * appendHuge together with the header. A length of 512000 or less is copied into a pooled
     * buffer and written in one call.
     */
    @Override
    public boolean onSaveData(Request request, InputStream dataInputStream, long length, byte[] header) {
        int len = (int) length;
        boolean isOK = false;
        Cache cache = (Cache) Doraemon.getArtifact(IMAGECACHE_ARTIFACT);
        if (length > MaxContentSizeToFile) {
            String key = request.getCacheKey();
            if (dataInputStream != null) {
                isOK = cache.appendHuge(key, dataInputStream, header);
            }
        } else {
            String key = request.getCacheKey();
            if (dataInputStream != null) {
                byte[] data = null;
                try {
                    data = ByteArrayPool.getBuf(len, false);
                    // Only this small path pulls the body into memory, so at most
                    // MaxContentSizeToFile bytes are buffered per save.
                    dataInputStream.read(data);
                    isOK = cache.write(key, data, header);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Returns the buffer to ByteArrayPool on success and on IOException alike, so
                    // pooled buffers are not lost.
                    ByteArrayPool.returnBuf(data);
                }
            }
        }

        return isOK;
    }

    @Override
    public Response onReadData(Request request) {
        Cache cache = (Cache) Doraemon.getArtifact(IMAGECACHE_ARTIFACT);
        Response response = null;
        String key = request.getCacheKey();
        CacheEntity cacheEntity = null;
        cacheEntity = cache.read(key);

        if (cacheEntity != null) {
            response = new ImageResponse(cacheEntity);
        }

        return response;
    }

    @Override
    public boolean onRemoveData(Request request) {
        Cache cache = (Cache) Doraemon.getArtifact(IMAGECACHE_ARTIFACT);
        String key = request.getCacheKey();
        return cache.remove(key);
    }

    /**
     * Caches an image under cacheKey, taken from data when given, otherwise from the local file at
     * path url. Returns the bytes only when they took the small-write path. Null comes back for an
     * empty key, a missing cache artifact, an empty url with null data, a missing file, or any
     * huge write. For example, a 100000-byte array is written and returned, while a 600000-byte
     * array is stored via wirteHuge and null is returned.
     */
    public byte[] fillCache(String url, byte[] data, String cacheKey) {
        byte[] newdata = null;
        if (TextUtils.isEmpty(cacheKey)) {
            return newdata;
        }
        Cache cache = (Cache) Doraemon.getArtifact(IMAGECACHE_ARTIFACT);
        if (cache == null) {
            return newdata;
        }
        if (data != null) {
            if (data.length < MaxContentSizeToFile) {
                cache.write(cacheKey, data, null);
                newdata = data;
            } else {
                // The array is wrapped in a stream because the huge-entry call takes an
                // InputStream rather than bytes.
                InputStream iis = new ByteArrayInputStream(data);
                if (iis != null) {
                    try {
                        cache.wirteHuge(cacheKey, iis, null);
                    } finally {
                        try {
                            iis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            if (TextUtils.isEmpty(url)) {
                return newdata;
            }
            FileInputStream fis = getInputStream(url);
            if (fis != null) {
                FileChannel fc = null;
                try {
                    fc = fis.getChannel();
                    if (fc == null) {
                        return newdata;
                    }
                    // The channel size picks the path. A file under the threshold is read into an
                    // exactly sized buffer and cached as an array. A larger one is streamed from
                    // the same FileInputStream into wirteHuge.
                    if (fc.size() < MaxContentSizeToFile) {
                        ByteBuffer bb = ByteBuffer.allocate((int) fc.size());
                        fc.read(bb);
                        newdata = bb.array();
                        cache.write(cacheKey, newdata, null);
                    } else {
                        cache.wirteHuge(cacheKey, fis, null);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The stream and its channel are each closed in their own try, so a failure
                    // closing one still lets the other close.
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return newdata;
    }

    /**
     * Opens the file at the given path, returning null when it does not exist or cannot be opened.
     * The caller owns the stream and must close it.
     */
    private FileInputStream getInputStream(String key) {
        FileInputStream iis = null;
        try {
            File inputFile = new File(key);
            if (inputFile.exists()) {
                iis = new FileInputStream(inputFile);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return iis;
    }

    /**
     * Checks the shared cache for the key without reading the entry.
     */
    public boolean hasCache(String cacheKey) {
        Cache cache = (Cache) Doraemon.getArtifact(IMAGECACHE_ARTIFACT);
        return cache.has(cacheKey);
    }

    /**
     * Returns a stream over the cached body only when the entry exists and reports integrity,
     * otherwise null. Its length is the entity length cast to int, which later decides whether
     * toBytes builds an array.
     */
    public RequestInputStream getCache(String cacheKey) {
        ImageRequestInputStream responseBody = null;
        Cache cache = (Cache) Doraemon.getArtifact(IMAGECACHE_ARTIFACT);
        CacheEntity entity = cache.read(cacheKey);
        if (entity != null && entity.isIntegrity()) {
            responseBody = new ImageRequestInputStream(entity.getCacheData(),
                    (int) entity.length());
        }
        return responseBody;
    }

    /**
     * Presents a cache hit as a successful response. The status is fixed at 200, there is never an
     * error description, and headers come from the JSON stored as the entry's description.
     */
    class ImageResponse implements Response {
        private CacheEntity mCache;

        private Map<String, String> mMap;

        private InputStream mDataInputStream;

        /**
         * Stays -1, meaning unknown, when there is no content-length header and the entry lacks
         * integrity.
         */
        private long mLength = -1;

        public ImageResponse(CacheEntity cache) {
            byte[] js = cache.getCacheDescription();

            if (js != null) {
                mMap = CommonUtils.json2Map(new String(js));
            } else {
                mMap = new HashMap<String, String>();
            }

            mCache = cache;

            mDataInputStream = mCache.getCacheData();

            // A stored content-length header takes priority over the entry length. For example, a
            // description holding content-length 2048 gives dataLength 2048. A non-numeric value
            // makes parseLong throw from this constructor.
            String lenStr = mMap.get("content-length");
            if (lenStr != null) {
                mLength = Long.parseLong(lenStr);
            } else if (cache.isIntegrity()) {
                mLength = cache.length();
            }
        }

        @Override
        public boolean isSuccess() {
            return true;
        }

        @Override
        public String getErrorDescription() {
            return null;
        }

        @Override
        public int getStatusCode() {
            return 200;
        }

        @Override
        public Map<String, String> getResponseHeaders() {
            return mMap;
        }

        @Override
        public String getResponseHeader(String name) {
            if (mMap != null) {
                return mMap.get(name);
            }
            return null;
        }

        /**
         * Each call wraps the same data stream opened in the constructor, so bodies obtained by
         * repeated calls share one read position.
         */
        @Override
        public RequestInputStream getResponseBody() {
            return new ImageRequestInputStream(mDataInputStream, (int) mCache.length());
        }

        @Override
        public long dataLength() {
            return mLength;
        }
    }


    /**
     * Adapts a cache InputStream to RequestInputStream with a known int length. Each stream
     * operation below goes straight to the wrapped stream.
     */
    class ImageRequestInputStream extends RequestInputStream {
        private InputStream mInputStream;

        private int mLength;

        public ImageRequestInputStream(InputStream is, int length) {
            mInputStream = is;
            mLength = length;
        }

        @Override
        public byte[] toBytes() {

            // Null tells callers the body is empty or too large for one array.
            // ImageInputStreamImpl reads that null as too large.
            byte[] responseBytes = null;
            // 大于0 小于最大限制才转换为bytes.
            if ((mLength < MaxContentSizeToFile) && (mLength > 0)) {
                responseBytes = new byte[mLength];
                try {

                    // Reads from the wrapped stream's current position, so these bytes are
                    // consumed and later reads continue after them.
                    mInputStream.read(responseBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return responseBytes;
        }

        @Override
        public int length() {
            return mLength;
        }

        @Override
        public int available() throws IOException {
            return mInputStream.available();
        }

        @Override
        public void close() throws IOException {
            mInputStream.close();
        }

        @Override
        public void mark(int readlimit) {
            mInputStream.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return mInputStream.markSupported();
        }

        @Override
        public int read() throws IOException {
            return mInputStream.read();
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return mInputStream.read(buffer);
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            return mInputStream.read(buffer, byteOffset, byteCount);
        }

        @Override
        public synchronized void reset() throws IOException {
            mInputStream.reset();
        }

        @Override
        public long skip(long byteCount) throws IOException {
            return mInputStream.skip(byteCount);
        }
    }
}
