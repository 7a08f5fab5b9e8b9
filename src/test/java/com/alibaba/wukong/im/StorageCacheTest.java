/*
 * Exercises the Cache artifact: small values with descriptions, and large stream entries written
 * and then appended. It also covers a stream cut short, expiry of small values once the index file
 * is full, and whether repeated has() calls leave file descriptors open. Free space is registered
 * for the cache dir before init, so the cache sees it when it is created.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageCacheTest {

    private Cache cache;

    @Before
    public void setUp() {
        // free space as on a device: the cache sizes itself from it and writes only where it fits
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getCacheDir(), 100000, 100000, 100000);
        Doraemon.init(RuntimeEnvironment.getApplication());
        cache = (Cache) Doraemon.getArtifact(Cache.CACHE_ARTIFACT);
    }

    /**
     * Reads the entity's stream to its end in 1 KB chunks, closes it and returns the bytes. A null
     * entity throws a NullPointerException here.
     */
    private static byte[] readAll(CacheEntity entity) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = entity.getCacheData();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void smallValuesAndStreamsAreWrittenReadAndRemoved() throws IOException {
        assertTrue(cache.write("https://example.test/a?b=1", "small".getBytes(), "desc".getBytes()));
        CacheEntity small = cache.read("https://example.test/a?b=1");
        assertArrayEquals("small".getBytes(), readAll(small));
        assertArrayEquals("desc".getBytes(), small.getCacheDescription());

        // Byte values follow (byte) i and wrap every 256, so i = 256 stores 0 and the content is
        // not all one value.
        byte[] big = new byte[20000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) i;
        }
        // wirteHuge, spelled as the API names it, stores 20000 bytes; appendHuge adds 4. The read
        // stream must therefore be 20004 bytes: big followed by "tail".
        assertTrue(cache.wirteHuge("stream key", new ByteArrayInputStream(big), "image/png".getBytes()));
        assertTrue(cache.appendHuge("stream key", new ByteArrayInputStream("tail".getBytes()), "image/png".getBytes()));
        CacheEntity stream = cache.read("stream key");
        // isIntegrity is true for a stream written to its end, in contrast with the cut-short case
        // below.
        assertTrue(stream.isIntegrity());
        assertArrayEquals("image/png".getBytes(), stream.getCacheDescription());
        byte[] expected = new byte[big.length + 4];
        System.arraycopy(big, 0, expected, 0, big.length);
        System.arraycopy("tail".getBytes(), 0, expected, big.length, 4);
        assertArrayEquals(expected, readAll(stream));

        assertTrue(cache.remove("https://example.test/a?b=1"));
        assertFalse(cache.has("https://example.test/a?b=1"));
        assertTrue(cache.remove("stream key"));
        assertNull(cache.read("stream key"));
    }

    @Test
    public void streamCutShortIsKeptButNotWhole() {
        // The first read(byte[]) call reports 3 bytes without writing the buffer, and every later
        // call reports -255.
        InputStream interrupted = new InputStream() {
            private int sent = 0;

            @Override
            public int read() {
                return -1;
            }

            @Override
            public int read(byte[] b) {
                // -255 tells the cache that the download stopped before the end
                return sent++ == 0 ? 3 : -255;
            }
        };
        // The write returns false, yet read still gives an entity whose isIntegrity is false,
        // while has reports false. The partial entry is kept but is not counted as present.
        assertFalse(cache.wirteHuge("partial", interrupted, null));
        assertFalse(cache.read("partial").isIntegrity());
        assertFalse(cache.has("partial"));
    }

    @Test
    public void oldestSmallValuesExpireWhenTheIndexFileIsFull() {
        // the index file holds 5 MB: the sixth megabyte starts over at its beginning
        for (int i = 0; i < 6; i++) {
            // Each value is 1048576 bytes. value 0 sits where the sixth write lands, so it reads
            // back null, while value 5, the newest, keeps its full length.
            assertTrue(cache.write("value " + i, new byte[1024 * 1024], null));
        }
        assertNull(cache.read("value 0"));
        assertTrue(cache.read("value 5").length() == 1024 * 1024);
    }

    @Test
    public void askingForAStreamOnDiskLeavesNoFileOpen() throws IOException {
        assertTrue(cache.wirteHuge("on disk", new ByteArrayInputStream(new byte[100]), null));
        // Counts the entries in /proc/self/fd, the process's open descriptors on Linux, before 50
        // has() calls. The margin of fewer than 10 extra tolerates descriptors opened by other
        // threads but is smaller than one leak per call.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            assertTrue(cache.has("on disk"));
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }
}
