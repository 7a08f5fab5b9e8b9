/*
 * Checks that FileIndexCache keeps entries in a file under the app's cache dir. A value and
 * description written by one instance are read back after closing and reopening at the same path,
 * and a removed key is then absent from both get and contains.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileIndexCacheTest {

    @Test
    public void putGetRemoveSurviveReopen() {
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "idx").getAbsolutePath();
        FileIndexCache cache = FileIndexCache.open(path, 1024 * 1024);
        assertTrue(cache.write("k", "value".getBytes(), "desc".getBytes()));
        assertArrayEquals("value".getBytes(), cache.get("k").value);
        cache.close();

        // Reopening the same path with the same 1 MB limit shows the description came from disk,
        // not from the first instance's memory.
        cache = FileIndexCache.open(path, 1024 * 1024);
        assertArrayEquals("desc".getBytes(), cache.get("k").description);
        assertTrue(cache.remove("k"));
        assertNull(cache.get("k"));
        assertFalse(cache.contains("k", 0));
        cache.close();
    }
}
