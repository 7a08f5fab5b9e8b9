/*
 * Tests the IMAGE artifact loading images over HTTP from a FileServer that serves a temporary
 * folder, with the image URL strategy's host pointed at that server. awaitImage pumps the main
 * looper until the view shows a MagicianDrawable, as loads finish on other threads and post back.
 * Tests cover the memory and disk caches, filling the cache directly, download errors reaching
 * registered listeners, and clearing memory while a view still holds a bitmap.
 */
package com.alibaba.doraemon.impl.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.doraemon.image.ImageEventListener;
import com.alibaba.doraemon.image.ImageMagician;
import com.alibaba.doraemon.image.ImageMemoryStatus;
import com.alibaba.doraemon.image.TFSImageUrlStrategy;
import com.alibaba.doraemon.image.TFSScaleType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class ImageMagicianTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FileServer server;

    @Before
    public void setUp() throws Exception {
        Doraemon.init(RuntimeEnvironment.getApplication());
        server = new FileServer(folder.getRoot());
        // Makes the URL strategy build image URLs against the local server's port.
        TFSImageUrlStrategy.setHost("127.0.0.1:" + server.port());
    }

    @After
    public void tearDown() {
        server.close();
    }

    static void png(File file, int width, int height) throws Exception {
        // Writes a blank ARGB PNG of the given size; the decoded width then shows which file was
        // served.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file);
    }

    static MagicianDrawable awaitImage(ImageView view) throws InterruptedException {
        // Up to 1000 rounds of idling the main looper and sleeping 10 ms, about 10 s before the
        // assertion fails.
        for (int i = 0; i < 1000 && !(view.getDrawable() instanceof MagicianDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no image", view.getDrawable() instanceof MagicianDrawable);
        return (MagicianDrawable) view.getDrawable();
    }

    @Test
    public void loadsAPngFromAUrlIntoAnImageViewAndKeepsItInMemoryAndOnDisk() throws Exception {
        ImageMagician magician = (ImageMagician) Doraemon.getArtifact(ImageMagician.IMAGE_ARTIFACT);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // the image host serves each size the strategy names under its own path
        String url = TFSImageUrlStrategy.get(server.url("photo.jpg"), 0, 120, 120, false, false, TFSScaleType.crop_zoom);
        assertEquals(server.url("photo.jpg_120x120xz.jpg"), url);
        png(new File(folder.getRoot(), "photo.jpg_120x120xz.jpg"), 120, 120);

        ImageView view = new ImageView(activity);
        magician.setImageDrawable(view, url, null);
        MagicianDrawable shown = awaitImage(view);
        assertEquals(url, shown.getBindedUrl());
        // A width of 120 shows the bitmap came from the sized file.
        assertEquals(120, ((BitmapDrawable) shown.getCurrent()).getBitmap().getWidth());

        ImageMemoryStatus status = magician.dumpImageMemory();
        assertEquals(url, status.mBitmapStatus.get(0).mUrl);
        // The memory dump ties the URL to the view that shows it.
        assertSame(view, status.mBitmapStatus.get(0).views.get(0));
        // Memory in use is above zero and within the maximum.
        assertTrue(magician.getImageMemorySize() > 0 && magician.getImageMemorySize() <= magician.getImageMaxMemSize());
        assertTrue(((Cache) Doraemon.getArtifact(ImageCache.IMAGECACHE_ARTIFACT)).has(url));

        // a second view of the same url is served from memory at once
        ImageView second = new ImageView(activity);
        magician.setImageDrawable(second, url, null);
        // No looper pumping here: the second view gets the cached bitmap at once, and the server
        // still counts one request.
        assertSame(shown.getCurrent(), second.getDrawable().getCurrent());
        assertEquals(1, server.hits());
    }

    @Test
    public void aLargeImageFilledIntoTheCacheIsKeptWhole() throws Exception {
        final ImageMagician magician = (ImageMagician) Doraemon.getArtifact(ImageMagician.IMAGE_ARTIFACT);
        // 600 × 1024 = 614400 bytes, all set to 7.
        final byte[] big = new byte[600 * 1024];
        Arrays.fill(big, (byte) 7);
        final String url = server.url("big.jpg");
        // Runs fillImage2Cache on a separate thread; get waits for it and rethrows anything it
        // threw.
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            public void run() {
                magician.fillImage2Cache(null, big, url);
            }
        }).get();
        CacheEntity cached = ((Cache) Doraemon.getArtifact(ImageCache.IMAGECACHE_ARTIFACT)).read(url);
        // The cache entry keeps all 614400 bytes.
        assertEquals(big.length, cached.length());
    }

    @Test
    public void aFailedDownloadReachesTheEventListenersAndLeavesTheViewAsItWas() throws Exception {
        ImageMagician magician = (ImageMagician) Doraemon.getArtifact(ImageMagician.IMAGE_ARTIFACT);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final java.util.List<String> errors = new java.util.ArrayList<String>();
        magician.registerEventListener(new ImageEventListener() {
            @Override
            public void onError(int errorCode, String errorDescription, String url, android.view.View view) {
                // Keeps only the part after the last slash, so the record does not depend on the
                // server's port.
                errors.add(errorCode + " " + url.substring(url.lastIndexOf('/') + 1));
            }

            @Override
            public void onDownloadProgressListener(android.view.View view, int percent, String url) {
            }

            @Override
            public void onImageProcessListener(int state, android.view.View view, String url, long size) {
            }

            @Override
            public void onMemoryOverflow(long maxSize, long curSize, String[] leakActivities) {
            }
        });

        ImageView missing = new ImageView(activity);
        magician.setImageDrawable(missing, server.url("missing.png"), null);
        for (int i = 0; i < 1000 && errors.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A missing file gives exactly one error, code -2, and the view gets no drawable.
        assertEquals(java.util.Arrays.asList("-2 missing.png"), errors);
        assertEquals(null, missing.getDrawable());
    }

    @Test
    public void clearingMemoryKeepsTheBitmapsViewsHoldAndDropsTheOthers() throws Exception {
        ImageMagician magician = (ImageMagician) Doraemon.getArtifact(ImageMagician.IMAGE_ARTIFACT);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        png(new File(folder.getRoot(), "a.png"), 40, 40);
        ImageView view = new ImageView(activity);
        magician.setImageDrawable(view, server.url("a.png"), null);
        awaitImage(view);
        long held = magician.getImageMemorySize();
        assertTrue(held > 0);

        // With a limit of zero, the bitmap the view still shows is kept, so the size does not
        // change.
        magician.clearMemoryCache(0L);
        assertEquals(held, magician.getImageMemorySize());

        // Unbinding the view with a null URL frees its bitmap, so the next clear empties memory.
        magician.setImageDrawable(view, null, null);
        magician.clearMemoryCache(0L);
        assertEquals(0, magician.getImageMemorySize());
    }
}
