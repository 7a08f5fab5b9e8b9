/*
 * Binds images, looked up by URL, to Android views, either as an ImageView's drawable or as any
 * view's background. Each lookup tries the decoded-bitmap memory cache first, then cached raw
 * bytes, and finally a Request shared by every view waiting on the same URL. Per-view state lives
 * in View tags: the bound MagicianDrawable, the pending Request, the URL key, the display mode,
 * and the view's original image so it can be restored. The Request's receiver decodes every
 * display mode requested for the URL and posts a DownloadResult to a main-looper Handler, which
 * fills the caches and binds the views still waiting. Activity lifecycle callbacks and hooked list
 * scroll listeners pause, resume or cancel request groups named after the owning activity or list
 * view.
 */
package com.alibaba.doraemon.impl.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.image.ImageDecoder;
import com.alibaba.doraemon.image.ImageEventListener;
import com.alibaba.doraemon.image.ImageInputStream;
import com.alibaba.doraemon.image.ImageMagician;
import com.alibaba.doraemon.image.ImageMemoryStatus;
import com.alibaba.doraemon.impl.image.ImageMemoryCache.ImageBytes;
import com.alibaba.doraemon.impl.request.OutInputStream;
import com.alibaba.doraemon.lifecycle.APPStateListener;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.request.ResponseReceiver;
import com.alibaba.doraemon.utils.CallbackUtils;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.ScrollListenerHooker;
import com.alibaba.doraemon.utils.ScrollListenerHooker.OnScrollHookListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Image binder that also receives activity lifecycle and app foreground/background callbacks; the
 * public setters, the pools and the listener list are meant for the main thread, and the
 * ImageDownloadListener callback runs there too.
 */
@SuppressLint("NewApi")
public class ImageMagicianImpl extends ActivityLifecycleCallbacksCompat implements ImageMagician, APPStateListener {

    private static final String TAG = "ImageMagicianImpl";
    /**
     * Response bodies shorter than 500 * 1024 = 512000 bytes are copied into a byte array, decoded
     * from it, and offered to the byte cache on success; larger bodies are decoded straight from
     * the stream and no bytes are kept.
     */
    private static final int LEVEL2_MEMORY_IMAGE_MAX_SIZE = 500 * 1024;

    /**
     * Keys for View.setTag(int, Object): TAG_BACKGROUND/TAG_DRAWABLE hold the bound
     * MagicianDrawable and the _REQ keys hold the Request the view waits on, one pair per slot, so
     * a view can load a background and a drawable independently.
     */
    private static final int TAG_BACKGROUND = 428216579;
    private static final int TAG_BACKGROUND_REQ = 428216580;
    /**
     * Set to true once the view's original background has been saved under
     * TAG_BACKGROUND_PRIMITIVE; it tells "never saved" apart from "saved a null background".
     */
    private static final int TAG_BACKGROUND_CACHED = 537920277;
    private static final int TAG_DRAWABLE = 427951653;
    private static final int TAG_DRAWABLE_REQ = 427951654;
    private static final int TAG_DRAWABLE_CACHED = 538183191;
    /**
     * Holds the owner chosen by setParentStateListener, an AbsListView or the view's Context; it
     * also decides which request group a new request joins.
     */
    protected static final int TAG_PARENT = 425071122;

    /**
     * The background or drawable the view had before its first setImage call; it is restored while
     * loading with isClearDrawable and on unbinding.
     */
    private static final int TAG_BACKGROUND_PRIMITIVE = 538247940;
    private static final int TAG_DRAWABLE_PRIMITIVE = 538247944;

    /**
     * TAG_DISPLAY_MODE is set on a Request, not a view, and holds the list of display modes the
     * receiver must decode; the _BKG and _DWB keys store on the view the mode bound to each slot.
     */
    private static final int TAG_DISPLAY_MODE = 538182405;
    private static final int TAG_DISPLAY_MODE_BKG = 538247942;
    private static final int TAG_DISPLAY_MODE_DWB = 538247943;

    /**
     * URL currently bound or requested for the drawable slot and the background slot;
     * dumpImageMemory and the download handler read these to match views to results.
     */
    protected static final int TAG_DRAWABLE_KEY = 425070865;
    protected static final int TAG_BACKGROUND_KEY = 538052376;

    /**
     * Message.what values sent from ImageRequestReceiver to mMainHandler; a decode failure (error
     * -3) is still sent as DOWNLOAD_SUCCESS.
     */
    protected static final int DOWNLOAD_SUCCESS = 6553;
    protected static final int DOWNLOAD_FAILED = 8208;

    /**
     * Two-level memory cache: decoded BitmapDrawables keyed by URL and display mode, and raw image
     * bytes keyed by URL.
     */
    private ImageMemoryCache mMemoryCache;
    /**
     * Runs on the main looper; messages go to ImageDownloadListener, and it also carries the
     * delayed background-GC task and the scroll-resume runnables.
     */
    private Handler mMainHandler;
    /**
     * Disk cache client given to every Request this class builds, and read directly by
     * hasImageCache and getImageCache.
     */
    private ImageCache mImageFileCache;

    private ImageRequestReceiver mResponseReceiver;

    private Resources mRes;
    /**
     * Set on resume and cleared on destroy of the same activity; the download handler binds real
     * bitmaps only to views whose context is this activity.
     */
    private Activity mForegroundActivity;

    /**
     * Hash-code keys of list views flagged for fast scrolling; while a view's parent list is here,
     * setImage skips decoding from the byte cache and goes straight to the request path.
     */
    private List<String> mFastScrollListViews = new LinkedList<String>();

    /**
     * Replaceable via setDecoder; if it is set to null, setImage's byte-cache path and the
     * response receiver throw a RuntimeException.
     */
    private ImageDecoder mAppImageDecoder = new DefaultImageDecoder();

    /**
     * Activity key (activity2String) to the keys of list views in that activity whose scroll
     * listener has been hooked; used to pause, resume and cancel their request groups.
     */
    private Map<String, List<String>> mListPool = new HashMap<String, List<String>>();
    /**
     * Activity key to every view that has received a TAG_PARENT; lifecycle callbacks,
     * dumpImageMemory and reportStates walk this pool.
     */
    private Map<String, List<View>> mViewPool = new HashMap<String, List<View>>();
    /**
     * URL to the views waiting on its download; the first view's tags supply the shared Request,
     * and the entry is removed when the result is handled or the last view leaves.
     */
    private Map<String, List<View>> mDownloadingPool = new HashMap<String, List<View>>();
    /**
     * Prefetch requests by URL; setImage adopts and removes one when the first view asks for that
     * URL, and the result handler removes the entry too.
     */
    private Map<String, Request> mPreDownloadingRequests = new HashMap<String, Request>();

    /**
     * Drops the decoded-bitmap memory cache with forceGC(0), i.e. reserving nothing; posted 10 s
     * after the app goes to background and removed again on return to foreground.
     */
    private Runnable mEnterBackgourndTask = new Runnable() {

        @Override
        public void run() {
            mMemoryCache.forceGC(0);
        }

    };

    /**
     * Receives error, progress, state and memory events; the notify helpers iterate it directly,
     * so it is only changed through the main-thread register/unregister methods.
     */
    private LinkedList<ImageEventListener> mEventListeners = new LinkedList<ImageEventListener>();

    /**
     * Registers itself with the LIFECYCLE artifact for both activity callbacks and app state, so
     * an instance stays referenced by the monitor once created.
     */
    protected ImageMagicianImpl(Context context) {
        mMemoryCache = new ImageMemoryCache(context);
        // Cache events (allocate, release, bytes filled and released, overflow) are forwarded to
        // the listeners through MemoryStateReporter.
        mMemoryCache.setStateListener(new MemoryStateReporter());
        mMainHandler = new Handler(Looper.getMainLooper(), new ImageDownloadListener());
        mImageFileCache = new ImageCache();
        mResponseReceiver = new ImageRequestReceiver();
        mRes = context.getResources();

        LifecycleMonitor lifeMonitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
        lifeMonitor.registerActivityLifecycleCallbacks(this);
        lifeMonitor.registerAppStateListener(this);
    }

    @Override
    public void setImageDrawable(ImageView imageView, String id, AbsListView lvParent) {
        // Defaults: display mode 0, original drawable restored while loading, network allowed, not
        // a huge download, no extra request parameters.
        setImage(imageView, id, false, lvParent, 0, true, false, false, null);
    }

    @Override
    public void setImageDrawable(ImageView imageView, String id, AbsListView lvParent, int displayMode,
            boolean isClearDrawable, boolean isHugeDownload, Map<String, String> requestParams) {
        setImage(imageView, id, false, lvParent, displayMode, isClearDrawable, false, isHugeDownload, requestParams);
    }

    @Override
    public void setLocalImageDrawalbe(ImageView imageView, String url, AbsListView lvParent, int displayMode,
            boolean isClearDrawable) {
        // isJustFromLocal = true makes the request read-cache-only; a later network call for the
        // same URL replaces such a request (see the check in setImage).
        setImage(imageView, url, false, lvParent, displayMode, isClearDrawable, true, false, null);
    }

    @Override
    public void setImageBackground(View view, String id, AbsListView lvParent) {
        // Same defaults as the drawable form, but the image goes to the view's background slot, so
        // any View type works.
        setImage(view, id, true, lvParent, 0, true, false, false, null);
    }

    @Override
    public void setImageBackground(View view, String id, AbsListView lvParent, int displayMode,
            boolean isClearDrawable, boolean isHugeDownload, Map<String, String> requestParams) {
        setImage(view, id, true, lvParent, displayMode, isClearDrawable, false, isHugeDownload, requestParams);
    }

    @Override
    public void setLocalImageBackground(View view, String url, AbsListView lvParent, int displayMode,
            boolean isClearDrawable) {
        setImage(view, url, true, lvParent, displayMode, isClearDrawable, true, false, null);
    }

    @Override
    public void setFastScrollEnabled(AbsListView absListView, boolean isFastScrollEnabled) {
        // Lists are identified only by the String of their hashCode, the same key setImage and
        // ListStateListener use.
        String name = listView2String(absListView);
        if (isFastScrollEnabled) {
            // The contains check keeps the list free of duplicates, so a single remove fully
            // disables the flag.
            if (!mFastScrollListViews.contains(name)) {
                mFastScrollListViews.add(name);
            }
        } else {
            mFastScrollListViews.remove(name);
        }
    }

    /**
     * Starts a low-priority download that fills the disk cache without binding any view; no
     * TAG_DISPLAY_MODE list is set, so nothing is decoded unless setImage adopts the request and
     * adds modes before it finishes.
     */
    @Override
    public void preDownloadImage(String imageUrl, boolean isHugeDownload, Map<String, String> requestParams) {
        if(TextUtils.isEmpty(imageUrl)){
            DoraemonLog.e(TAG, "preDownloadImage: url should not be null !");
            return;
        }
        
        CommonUtils.throwExceptionNotMainThread();

        // No second request is started when a prefetch or a view download for this URL is already
        // in flight.
        if (mPreDownloadingRequests.get(imageUrl) != null) {
            return;
        }

        List<View> downloadings = mDownloadingPool.get(imageUrl);

        if (downloadings != null) {
            return;
        }

        final Request imageRequest = (Request) Doraemon.getArtifact("REQUEST");
        // Kept so the first setImage for this URL adopts this request instead of starting another;
        // the entry goes when adopted or when the result arrives.
        mPreDownloadingRequests.put(imageUrl, imageRequest);

        imageRequest.setCacheKey(imageUrl).setCacheClient(mImageFileCache).setRequestUrl(imageUrl)
                .setPriority(Priority.LOW).setResponseReceiver(mResponseReceiver);

        if (isHugeDownload) {
            // Huge downloads are later cancelled with interrupt = true by cancelBinded.
            imageRequest.markHugeDownload();
        }

        if (requestParams != null) {
            imageRequest.setRequestParams(requestParams);
        }

        imageRequest.start();
    }

    /**
     * Only prefetches still in the map can be cancelled; once setImage has adopted the request it
     * is removed from the map, so this call no longer reaches it.
     */
    @Override
    public void cancelPreDownloadImage(String imageUrl, boolean isInterrupt) {
        if(TextUtils.isEmpty(imageUrl)){
            return;
        }
        
        CommonUtils.throwExceptionNotMainThread();

        Request request = mPreDownloadingRequests.get(imageUrl);
        if (request != null) {
            request.cancel(isInterrupt);
            mPreDownloadingRequests.remove(imageUrl);
        }
    }

    @Override
    public void removeImageCache(String url) {
        // An empty or null URL is only logged; nothing is thrown.
        if (TextUtils.isEmpty(url)) {
            DoraemonLog.e(TAG, "removeImageCache: url should not be null !");
        }else{
            // Uses throwExceptionIfInMainThread, the opposite guard from the setters; only the
            // disk cache entry is removed, and the memory caches keep any bitmap or bytes for the
            // URL.
            CommonUtils.throwExceptionIfInMainThread();
            Cache cache = (Cache) Doraemon.getArtifact(ImageCache.IMAGECACHE_ARTIFACT);
            cache.remove(url);
        }
    }

    @Override
    public boolean hasImageCache(String url) {
        // True when raw bytes are held in memory or the disk cache has the URL; a decoded bitmap
        // alone in memory does not count.
        return mMemoryCache.getBitmapBytes(url) != null || mImageFileCache.hasCache(url);
    }

    @Override
    public ImageInputStream getImageCache(String url) {
        // Memory bytes win over disk; returns null when neither level holds the URL. Uses the same
        // guard as removeImageCache.
        CommonUtils.throwExceptionIfInMainThread();
        ImageInputStream stream = null;
        ImageBytes imageBytes = mMemoryCache.getBitmapBytes(url);
        if (imageBytes != null) {
            stream = new ImageInputStreamImpl(imageBytes.mBytes);
        } else {
            RequestInputStream inputStream = mImageFileCache.getCache(url);
            if (inputStream != null) {
                stream = new ImageInputStreamImpl(inputStream);
            }
        }
        return stream;
    }

    @Override
    public void clearMemoryCache(long maxReservedSize) {
        CommonUtils.throwExceptionNotMainThread();
        // Forces the bitmap cache down to at most maxReservedSize; the float overload below
        // reserves a ratio instead.
        mMemoryCache.forceGC(maxReservedSize);
    }

    @Override
    public void clearMemoryCache(float reservedRatio) {
        CommonUtils.throwExceptionNotMainThread();
        mMemoryCache.forceGC(reservedRatio);
    }

    @Override
    public boolean clearDiskCache() {
        // No thread guard here, unlike removeImageCache, though it goes through the same disk
        // cache artifact.
        Cache cache = (Cache)Doraemon.getArtifact(ImageCache.IMAGECACHE_ARTIFACT);
        return cache.clear();
    }

    /**
     * Enriches the memory cache's snapshot with the views currently showing each bitmap and the
     * activity keys they belong to.
     */
    @Override
    public ImageMemoryStatus dumpImageMemory() {
        ImageMemoryStatus status = mMemoryCache.dumpMemoryInfo();

        Map<String, ImageMemoryStatus.BitmapStatus> localBitmaps = new HashMap<String, ImageMemoryStatus.BitmapStatus>();

        for (ImageMemoryStatus.BitmapStatus bitmapStatus : status.mBitmapStatus) {
            // Lookup key is URL followed by display mode, e.g. "a.png" with mode 2 becomes
            // "a.png2"; views below build the same key from their tags.
            localBitmaps.put(bitmapStatus.mUrl + bitmapStatus.mDisplayMode, bitmapStatus);
        }

        Set<Entry<String, List<View>>> activitys = mViewPool.entrySet();

        for (Entry<String, List<View>> activity : activitys) {

            List<View> views = activity.getValue();
            String name = activity.getKey();

            // Each view is checked twice, background slot first, then drawable slot, so one view
            // can be attached to two different bitmap entries.
            for (View view : views) {

                String url = (String) view.getTag(TAG_BACKGROUND_KEY);

                Integer displayMode = (Integer) view.getTag(TAG_DISPLAY_MODE_BKG);
                // A view without a stored mode is matched as mode 0, the default used by the short
                // setters.
                if (displayMode == null) {
                    displayMode = 0;
                }
                if (url != null) {
                    ImageMemoryStatus.BitmapStatus bitmapStatus = localBitmaps.get(url.toString() + displayMode);
                    if (bitmapStatus != null) {
                        if (bitmapStatus.views == null) {
                            bitmapStatus.views = new ArrayList<View>();
                        }

                        bitmapStatus.views.add(view);

                        if (bitmapStatus.urls == null) {
                            bitmapStatus.urls = new ArrayList<String>();
                        }

                        // Records the owning activity key in the urls list, once per activity.
                        if (!bitmapStatus.urls.contains(name)) {
                            bitmapStatus.urls.add(name);
                        }
                    }
                }

                url = (String) view.getTag(TAG_DRAWABLE_KEY);

                displayMode = (Integer) view.getTag(TAG_DISPLAY_MODE_DWB);
                if (displayMode == null) {
                    displayMode = 0;
                }
                if (url != null) {
                    ImageMemoryStatus.BitmapStatus bitmapStatus = localBitmaps.get(url.toString() + displayMode);
                    if (bitmapStatus != null) {

                        if (bitmapStatus.views == null) {
                            bitmapStatus.views = new ArrayList<View>();
                        }

                        bitmapStatus.views.add(view);

                        if (bitmapStatus.urls == null) {
                            bitmapStatus.urls = new ArrayList<String>();
                        }

                        if (!bitmapStatus.urls.contains(name)) {
                            bitmapStatus.urls.add(name);
                        }
                    }
                }
            }
        }

        return status;
    }

    @Override
    public long getImageMemorySize() {
        return mMemoryCache.getMemorySize();
    }

    @Override
    public long getImageMaxMemSize() {
        return mMemoryCache.getMaxMemorySize();
    }

    @Override
    public void registerEventListener(ImageEventListener listener) {
        CommonUtils.throwExceptionNotMainThread();
        // Duplicates are not filtered, so a listener registered twice is called twice per event.
        mEventListeners.add(listener);
    }

    @Override
    public void unregisterEventListener(ImageEventListener listener) {
        CommonUtils.throwExceptionNotMainThread();
        mEventListeners.remove(listener);
    }

    /**
     * Central binding routine for both slots; isBackground picks the slot and the tag keys, and
     * every public setter funnels here with its own defaults.
     */
    private void setImage(View view, String id, boolean isBackground, AbsListView lvParent, int displayMode,
            boolean isClearDrawable, boolean isJustFromLocal, boolean isHugeDownload, Map<String, String> requestParams) {

        // A null view is logged and ignored, before the main-thread check runs.
        if (view == null) {
            DoraemonLog.i(TAG, "setImageDrawable has null param: " + id);
            return;
        }

        CommonUtils.throwExceptionNotMainThread();

        // 保存原始图片
        if (isBackground) {
            Object backupObj = view.getTag(TAG_BACKGROUND_CACHED);
            if (backupObj == null) {
                view.setTag(TAG_BACKGROUND_CACHED, true);
                view.setTag(TAG_BACKGROUND_PRIMITIVE, view.getBackground());
            }
        } else {
            Object backupObj = view.getTag(TAG_DRAWABLE_CACHED);
            if (backupObj == null) {
                view.setTag(TAG_DRAWABLE_CACHED, true);
                // The drawable slot assumes an ImageView here; the cast is unconditional.
                ImageView imageView = (ImageView) view;
                view.setTag(TAG_DRAWABLE_PRIMITIVE, imageView.getDrawable());
            }
        }

        // A null id unbinds the slot: it clears the tags, restores the saved original and releases
        // the old drawable and request.
        if (id == null) {
            unBindedImage(view, isBackground);
            return;
        }

        // Reads the slot's previous binding; a missing mode tag counts as 0.
        Object oldObj = null;
        Object oldReq = null;
        String oldId = null;
        int oldDisplayMode = 0;

        if (isBackground) {
            oldObj = view.getTag(TAG_BACKGROUND);
            oldReq = view.getTag(TAG_BACKGROUND_REQ);
            oldId = (String) view.getTag(TAG_BACKGROUND_KEY);
            Integer tmp = (Integer) view.getTag(TAG_DISPLAY_MODE_BKG);
            if (tmp != null) {
                oldDisplayMode = tmp;
            }
        } else {
            oldId = (String) view.getTag(TAG_DRAWABLE_KEY);
            oldObj = view.getTag(TAG_DRAWABLE);
            oldReq = view.getTag(TAG_DRAWABLE_REQ);
            Integer tmp = (Integer) view.getTag(TAG_DISPLAY_MODE_DWB);
            if (tmp != null) {
                oldDisplayMode = tmp;
            }
        }

        // 是否已经注册在列表
        if (id.equals(oldId) && displayMode == oldDisplayMode && (oldObj instanceof MagicianDrawable || oldReq instanceof Request)) {
            if (oldObj instanceof MagicianDrawable) {
                Drawable realObj = null;
                if (isBackground) {
                    realObj = view.getBackground();
                } else {
                    realObj = ((ImageView) view).getDrawable();
                }
              //当绑定的drawable与正在使用的drawable不一致时才重新设置
                if (oldObj != realObj) {
                    if (isBackground) {
                        if (Build.VERSION.SDK_INT >= 16) {
                            view.setBackground((MagicianDrawable) oldObj);
                        } else {
                            view.setBackgroundDrawable((MagicianDrawable) oldObj);
                        }
                    } else {
                        ((ImageView) view).setImageDrawable((MagicianDrawable) oldObj);
                    }

                    // getCurrent returns the active child for container drawables, so animation is
                    // started on what is actually shown.
                    Drawable drawable = ((Drawable) oldObj).getCurrent();

                    if (drawable instanceof Animatable) {
                        ((Animatable) drawable).start();
                    }
                }
            }
        } else {// 没有注册过在列表

            // Must run before the fast-scroll check below, because it sets the TAG_PARENT that
            // check reads on a view's first call.
            setParentStateListener(view, lvParent);

            BitmapDrawable drawable = null;

            // 从内存缓存中获取图片
            drawable = mMemoryCache.hireBitmap(id, displayMode);

            if (drawable != null) {
                // 图片已经缓存在内存中
                if (isBackground) {
                    bindBackground(drawable, view, id, displayMode);
                } else {
                    bindDrawable(drawable, view, id, displayMode);
                }
            } else {
                // 检测是否在listview中并且是否处于快速滑动状态
                Object parent = view.getTag(TAG_PARENT);
                boolean skipOnFastScroll = false;
                if (parent instanceof AbsListView) {
                    skipOnFastScroll = mFastScrollListViews.contains(listView2String((AbsListView) parent));
                }

                if (!skipOnFastScroll && mMemoryCache.hasBitmapBytes(id)) {// 图片已经缓存在byte缓存中
                    ImageBytes bytes = mMemoryCache.getBitmapBytes(id);
                    // Checked before the null test on bytes, so a null decoder throws whenever the
                    // byte cache claims to have the URL.
                    if (mAppImageDecoder == null) {
                        throw new RuntimeException("image decoder is null");
                    }

                    if (bytes != null) {
                        OutInputStream imageStream = null;
                        try {
                            // Decodes from the cached bytes on the main thread for the requested
                            // display mode.
                            drawable = mAppImageDecoder.decode(new ImageInputStreamImpl(bytes.mBytes), id, displayMode);

                            // The decoded drawable is handed to the cache and then hired back, so
                            // the bound object comes from the cache; if the cache already holds
                            // this id and mode, or hiring fails, control falls through to the
                            // request path.
                            if (drawable != null && !mMemoryCache.hasBitmap(id, displayMode)) {
                                mMemoryCache.remandBitmap(id, displayMode, drawable);
                                drawable = mMemoryCache.hireBitmap(id, displayMode);

                                if (drawable != null) {
                                    if (isBackground) {
                                        bindBackground(drawable, view, id, displayMode);
                                    } else {
                                        bindDrawable(drawable, view, id, displayMode);
                                    }
                                    return;
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            notifyError(-1, "Decode OutOfMemoryError\t url: " + id
                                    + "\t displayMode: " + displayMode + "\n in Activity: " + view.getContext(),
                                    id, mDownloadingPool.get(id));
                            throw e;
                        } finally {
                            if (imageStream != null) {
                                try {
                                    imageStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Request path: reached on a cache miss, a fast-scroll skip, or a failed byte
                // decode.
                Request imageRequest = null;

                // The first view for a URL creates the waiting list and adopts any prefetch; later
                // views reuse the request stored on the first waiting view, trying its background
                // slot and falling back to its drawable slot when that is empty or for another
                // key.
                List<View> downloadings = mDownloadingPool.get(id);
                if (downloadings == null) {
                    imageRequest = mPreDownloadingRequests.remove(id);
                    downloadings = new ArrayList<View>();
                    mDownloadingPool.put(id, downloadings);
                } else {
                    imageRequest = (Request) downloadings.get(0).getTag(TAG_BACKGROUND_REQ);
                    if (imageRequest == null || !id.equals(imageRequest.getCacheKey())) {
                        imageRequest = (Request) downloadings.get(0).getTag(TAG_DRAWABLE_REQ);
                    }
                }

                // Keeps each view once per URL, so repeated calls do not multiply binding or event
                // callbacks.
                if (!downloadings.contains(view)) {
                    downloadings.add(view);
                }

                // && binds tighter than ||: a new request is made when none exists, or when the
                // existing one is cache-only and this caller allows network, e.g. an earlier
                // setLocalImageDrawalbe followed by setImageDrawable for the same URL.
                if (imageRequest == null || imageRequest.isReadCacheOnly() && !isJustFromLocal) {
                    imageRequest = (Request) Doraemon.getArtifact("REQUEST");
                    ArrayList<Integer> displays = new ArrayList<Integer>();
                    displays.add(displayMode);
                    // The request's mode list starts with this caller's mode; more modes are
                    // merged in at the end of this method.
                    imageRequest.setCacheKey(id).setTag(TAG_DISPLAY_MODE, displays).setCacheClient(mImageFileCache).setRequestUrl(id)
                            .setPriority(Priority.LOW).setReadCacheOnly(isJustFromLocal).setResponseReceiver(mResponseReceiver);

                    if (requestParams != null) {
                        imageRequest.setRequestParams(requestParams);
                    }
                    if (isHugeDownload) {
                        imageRequest.markHugeDownload();
                    }

                    // The group name is the activity key or the list key, matching what lifecycle
                    // callbacks and ListStateListener use to pause, resume and cancel; the parent
                    // is always one of these two types.
                    if (parent instanceof Context) {
                        imageRequest.addReqest2Group(activity2String((Context) parent));
                    } else {
                        imageRequest.addReqest2Group(listView2String((AbsListView) parent));
                    }

                    imageRequest.start();
                } else {
                    // An adopted or shared request is also joined to this view's group, so any
                    // owner's lifecycle can act on it.
                    if (parent instanceof Context) {
                        imageRequest.addReqest2Group(activity2String((Context) parent));
                    } else {
                        imageRequest.addReqest2Group(listView2String((AbsListView) parent));
                    }
                }

                if (isBackground) {
                    // Recycles the previously bound drawable and shows the saved original while
                    // loading; without the flag the old image stays visible until the new one
                    // binds.
                    if (isClearDrawable) {
                        cancelBinded(view.getTag(TAG_BACKGROUND), view);
                        view.setTag(TAG_BACKGROUND, null);
                        if (Build.VERSION.SDK_INT >= 16) {
                            view.setBackground((Drawable) view.getTag(TAG_BACKGROUND_PRIMITIVE));
                        } else {
                            view.setBackgroundDrawable((Drawable) view.getTag(TAG_BACKGROUND_PRIMITIVE));
                        }
                    }

                    // Releases the slot's previous request: the view leaves that request's waiting
                    // list, and the request is cancelled if no view is left waiting on it.
                    cancelBinded(view.getTag(TAG_BACKGROUND_REQ), view);

                    // Records URL, request and mode on the view; the download handler uses the URL
                    // tag to tell which slot the result belongs to.
                    view.setTag(TAG_BACKGROUND_KEY, id);
                    view.setTag(TAG_BACKGROUND_REQ, imageRequest);
                    view.setTag(TAG_DISPLAY_MODE_BKG, displayMode);
                } else {
                    if (isClearDrawable) {
                        cancelBinded(view.getTag(TAG_DRAWABLE), view);
                        view.setTag(TAG_DRAWABLE, null);

                        if (view instanceof ImageView) {
                            ((ImageView) view).setImageDrawable((Drawable) view.getTag(TAG_DRAWABLE_PRIMITIVE));
                        }
                    }

                    cancelBinded(view.getTag(TAG_DRAWABLE_REQ), view);

                    view.setTag(TAG_DRAWABLE_KEY, id);
                    view.setTag(TAG_DRAWABLE_REQ, imageRequest);
                    view.setTag(TAG_DISPLAY_MODE_DWB, displayMode);
                }

                // The mode list is shared by all views waiting on this request, so the receiver
                // decodes each distinct mode once, e.g. view A with mode 0 and view B with mode 1
                // on one URL give [0, 1].
                ArrayList<Integer> displays = (ArrayList<Integer>) imageRequest.getTag(TAG_DISPLAY_MODE);
                if (displays == null) {
                    displays = new ArrayList<Integer>();
                    imageRequest.setTag(TAG_DISPLAY_MODE, displays);
                }

                if (!displays.contains(displayMode)) {
                    displays.add(displayMode);
                }
            }
        }
    }

    /**
     * Calls each listener once per waiting view, or once with a null view when there is no waiting
     * list; null listener entries are skipped.
     */
    private void notifyError(int errorCode, String errorDescription, String url, List<View> views) {
        List<ImageEventListener> listeners = mEventListeners;
        for (ImageEventListener listener : listeners) {
            if (listener != null) {
                if (views != null) {
                    for (View view : views) {
                        listener.onError(errorCode, errorDescription, url, view);
                    }
                } else {
                    listener.onError(errorCode, errorDescription, url, null);
                }
            }
        }
    }

    /**
     * Sends the percentage to every listener for each view waiting on the request's cache key, or
     * once with a null view when none wait.
     */
    private void notifyRequestProgress(Request request, int percent) {
        String url = request.getCacheKey();
        List<View> views = mDownloadingPool.get(url);
        List<ImageEventListener> listeners = mEventListeners;
        for (ImageEventListener listener : listeners) {
            if (listener != null) {
                if (views != null) {
                    for (View view : views) {
                        listener.onDownloadProgressListener(view, percent, url);
                    }
                } else {
                    listener.onDownloadProgressListener(null, percent, url);
                }
            }
        }
    }

    /**
     * Unlike the other notifiers, nothing is sent when no view waits on the URL; state 2 comes
     * from onRequestStarted.
     */
    private void notifyRequestState(String url, int State, int bytes) {
        List<View> views = mDownloadingPool.get(url);
        if (views != null) {
            for (View view : views) {
                List<ImageEventListener> listeners = mEventListeners;
                for (ImageEventListener listener : listeners) {
                    if (listener != null) {
                        listener.onImageProcessListener(State, view, url, bytes);
                    }
                }
            }
        }

    }

    /**
     * A bound drawable is recycled; a request loses this view from its waiting list, and when the
     * list empties the pool entry is removed and the request cancelled, interrupting it only if it
     * was marked as a huge download.
     */
    private void cancelBinded(Object binded, View view) {
        if (binded != null) {
            if (binded instanceof MagicianDrawable) {
                ((MagicianDrawable) binded).recycle();
            } else if (binded instanceof Request) {
                List<View> downloadings = mDownloadingPool.get(((Request) binded).getCacheKey());
                if (downloadings != null) {
                    downloadings.remove(view);
                    if (downloadings.size() == 0) {
                        mDownloadingPool.remove(((Request) binded).getCacheKey());
                        if (((Request) binded).isHugeDownload()) {
                            ((Request) binded).cancel(true);
                        } else {
                            ((Request) binded).cancel(false);
                        }

                    }
                }
            }
        }
    }

    /**
     * The old drawable and request are read before the tags are cleared and released only
     * afterwards, so the view is already detached when cancelBinded recycles or cancels them.
     */
    private void unBindedImage(View view, boolean isBackground) {
        Object obj = null;
        Object req = null;
        if (isBackground) {
            obj = view.getTag(TAG_BACKGROUND);
            req = view.getTag(TAG_BACKGROUND_REQ);
            view.setTag(TAG_BACKGROUND_KEY, null);
            view.setTag(TAG_BACKGROUND, null);
            view.setTag(TAG_BACKGROUND_REQ, null);
            view.setTag(TAG_DISPLAY_MODE_BKG, null);

            // setBackground exists from API 16; older versions use the deprecated
            // setBackgroundDrawable with the same effect.
            if (Build.VERSION.SDK_INT >= 16) {
                view.setBackground((Drawable) view.getTag(TAG_BACKGROUND_PRIMITIVE));
            } else {
                view.setBackgroundDrawable((Drawable) view.getTag(TAG_BACKGROUND_PRIMITIVE));
            }
        } else {
            obj = view.getTag(TAG_DRAWABLE);
            req = view.getTag(TAG_DRAWABLE_REQ);
            view.setTag(TAG_DRAWABLE, null);
            view.setTag(TAG_DRAWABLE_REQ, null);
            view.setTag(TAG_DRAWABLE_KEY, null);
            view.setTag(TAG_DISPLAY_MODE_DWB, null);

            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable((Drawable) view.getTag(TAG_DRAWABLE_PRIMITIVE));
            }
        }

        cancelBinded(obj, view);
        cancelBinded(req, view);

    }

    @Override
    public void setDecoder(ImageDecoder decoder) {
        CommonUtils.throwExceptionNotMainThread();
        // No null check; a null decoder makes later decodes throw.
        mAppImageDecoder = decoder;
    }

    /**
     * Chooses the view's owner once: the given list if any, else the view's context. Because
     * TAG_PARENT is then set, a later call with a different lvParent does not change it.
     */
    private void setParentStateListener(View view, AbsListView lvParent) {
        Context context = view.getContext();
        Object parent = view.getTag(TAG_PARENT);
        if (parent == null) {
            if (lvParent != null) {
                parent = lvParent;
            } else {
                parent = context;
            }
            view.setTag(TAG_PARENT, parent);

            // Views are pooled under the activity key of their context, so lifecycle callbacks for
            // that activity find them.
            String activity = activity2String(context);
            List<View> views = mViewPool.get(activity);
            if (views == null) {
                views = new ArrayList<View>();
                mViewPool.put(activity, views);
            }
            views.add(view);
        }

        if (parent instanceof AbsListView) {
            // The hook is installed once per list; examHookedbyClass finds an existing
            // ListStateListener, so repeated calls do not stack listeners.
            if (!ScrollListenerHooker.examHookedbyClass((AbsListView) parent, ListStateListener.class)) {
                // listview listener
                ScrollListenerHooker.hookScrollListener((AbsListView) parent, new ListStateListener());
                String activity = activity2String(context);
                List<String> listViews = mListPool.get(activity);
                if (listViews == null) {
                    listViews = new ArrayList<String>();
                    mListPool.put(activity, listViews);
                }
                String listView = listView2String((AbsListView) parent);
                if (!listViews.contains(listView)) {
                    listViews.add(listView);
                }
            }
        }
    }

    /**
     * Class name followed by hashCode digits, e.g. class a.b.MainActivity with hash 12345 gives
     * "a.b.MainActivity12345"; reportStates later cuts this after the last dot to
     * "MainActivity12345".
     */
    private String activity2String(Context activity) {
        DDStringBuilder sb = DDStringBuilderProxy.getDDStringBuilder();
        sb.append(activity.getClass().getName());
        sb.append(activity.hashCode());
        return sb.toString();
    }

    /**
     * Identity by hashCode only; the same string names the list in the fast-scroll set, the list
     * pool and request groups.
     */
    private String listView2String(AbsListView listView) {
        return String.valueOf(listView.hashCode());
    }

    /**
     * Pauses the list's request group while it scrolls and resumes it shortly after: at most once
     * per 50 ms it pauses the group and reschedules a resume 100 ms later, so steady scrolling
     * keeps pushing the resume back.
     */
    class ListStateListener extends OnScrollHookListener {

        private long mTimestamp = 0;
        private String name = null;
        /**
         * Resumes the group named in name, the list last seen by onScroll; a fresh Request
         * artifact joined to the group is used only as a handle for the group call.
         */
        private Runnable runnable = new Runnable() {

            @Override
            public void run() {
                Request request = (Request) Doraemon.getArtifact("REQUEST");
                request.addReqest2Group(name);
                request.resumeGroupRequest();
            }
        };

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            long current = System.currentTimeMillis();
            // Events within 50 ms of the last handled one neither pause nor reschedule, e.g.
            // events at 0, 30 and 60 ms are handled at 0 and 60, and the resume is then due at 160
            // ms.
            if (current - mTimestamp > 50) {
                name = listView2String(view);
                Request request = (Request) Doraemon.getArtifact("REQUEST");
                request.addReqest2Group(name);
                request.pauseGroupRequset();
                mMainHandler.removeCallbacks(runnable);
                mTimestamp = current;
                mMainHandler.postDelayed(runnable, 100);
            }
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);
        }

    }

    /**
     * Carries one download's outcome from the receiver to the main thread: decoded drawables keyed
     * by display mode, raw bytes if the body was small enough, and an error code and description.
     */
    class DownloadResult {
        public String mImageUrl;
        public SparseArray<BitmapDrawable> mBitmapDrawables;
        public byte[] mBitmapBytes;
        public int mErrorCode;
        public String mErrorDescription;
    }

    /**
     * Runs on the main looper and performs every cache fill and view binding for finished
     * downloads.
     */
    class ImageDownloadListener implements Callback {

        @SuppressLint("NewApi")
        @Override
        public boolean handleMessage(Message msg) {
            // 填充内存缓存
            DownloadResult result = (DownloadResult) msg.obj;

            // Every decoded mode is offered to the cache, even after a failure message, unless an
            // entry for that URL and mode already exists; an existing entry wins.
            if (result.mBitmapDrawables != null) {
                int len = result.mBitmapDrawables.size();
                for (int i = 0; i < len; i++) {
                    BitmapDrawable drawable = result.mBitmapDrawables.valueAt(i);
                    int displayMode = result.mBitmapDrawables.keyAt(i);

                    if (!mMemoryCache.hasBitmap(result.mImageUrl, displayMode)) {
                        mMemoryCache.remandBitmap(result.mImageUrl, displayMode, drawable);
                    }
                }
            }

            if (msg.what == DOWNLOAD_SUCCESS) {
                Bitmap bitmap = null;
                if (result.mBitmapDrawables != null && result.mBitmapDrawables.size() != 0) {
                    bitmap = result.mBitmapDrawables.valueAt(0).getBitmap();
                }

                // The byte cache entry is tagged with the pixel count of the first decoded mode,
                // e.g. 200 x 100 gives 20000, or 0 when nothing decoded.
                int piexls = 0;
                if (bitmap != null) {
                    piexls = bitmap.getWidth() * bitmap.getHeight();
                }

                if (result.mBitmapBytes != null) {
                    mMemoryCache.fillBytes2Cache(result.mImageUrl, result.mBitmapBytes, piexls);
                }
            }

            // Pool entries are removed before binding, so the cancelBinded calls inside
            // bindDrawable/bindBackground find no waiting list and neither cancel the finished
            // request nor modify the list being iterated here.
            List<View> views = mDownloadingPool.get(result.mImageUrl);
            mDownloadingPool.remove(result.mImageUrl);
            mPreDownloadingRequests.remove(result.mImageUrl);
            if (views != null) {
                if (msg.what == DOWNLOAD_SUCCESS) {
                    // Error -3 means the body arrived but no mode decoded: listeners get the error
                    // and event 3, and the slot tags are cleared so the next setImage for the URL
                    // starts over.
                    if (result.mErrorCode == -3) {
                        notifyError(-3, result.mErrorDescription,
                                result.mImageUrl, views);
                        for (View view : views) {

                            List<ImageEventListener> listeners = mEventListeners;
                            for (ImageEventListener listener : listeners) {
                                if (listener != null) {
                                    listener.onImageProcessListener(
                                            3, view, result.mImageUrl,
                                            result.mBitmapBytes != null ? result.mBitmapBytes.length : 0);
                                }
                            }

                            // A view whose drawable key does not match is assumed to be waiting in
                            // its background slot.
                            if (result.mImageUrl.equals(view.getTag(TAG_DRAWABLE_KEY))) {
                                view.setTag(TAG_DRAWABLE_KEY, null);
                                view.setTag(TAG_DRAWABLE_REQ, null);
                                view.setTag(TAG_DISPLAY_MODE_DWB, null);
                            } else {
                                view.setTag(TAG_BACKGROUND_KEY, null);
                                view.setTag(TAG_BACKGROUND_REQ, null);
                                view.setTag(TAG_DISPLAY_MODE_BKG, null);
                            }
                        }
                    } else {
                        for (View view : views) {
                            if (result.mImageUrl.equals(view.getTag(TAG_DRAWABLE_KEY))) {
                                Integer displayMode = (Integer) view.getTag(TAG_DISPLAY_MODE_DWB);
                                // Only views of the foreground activity get the real bitmap now,
                                // and only if the cache has it for their mode; other views get a
                                // MagicianDrawable built with a null drawable.
                                if (view.getContext() == mForegroundActivity) {
                                    if (mMemoryCache.hasBitmap(result.mImageUrl, displayMode)) {
                                        Drawable drawable = mMemoryCache.hireBitmap(result.mImageUrl,
                                                displayMode != null ? displayMode : 0);
                                        bindDrawable(drawable, view, result.mImageUrl, displayMode != null ? displayMode
                                                : 0);
                                    }
                                } else {
                                    bindDrawable(null, view, result.mImageUrl, displayMode != null ? displayMode : 0);
                                }
                            } else {
                                Integer displayMode = (Integer) view.getTag(TAG_DISPLAY_MODE_BKG);
                                if (view.getContext() == mForegroundActivity) {
                                    if (mMemoryCache.hasBitmap(result.mImageUrl, displayMode)) {
                                        Drawable drawable = mMemoryCache.hireBitmap(result.mImageUrl,
                                                displayMode != null ? displayMode : 0);
                                        bindBackground(drawable, view, result.mImageUrl, displayMode != null ? displayMode
                                                : 0);
                                    }
                                } else {
                                    bindBackground(null, view, result.mImageUrl, displayMode != null ? displayMode : 0);
                                }

                            }
                            // Event 3 is sent per view after the binding attempt, with the byte
                            // length, or 0 when the body was not kept in memory.
                            List<ImageEventListener> listeners = mEventListeners;
                            for (ImageEventListener listener : listeners) {
                                if (listener != null) {
                                    listener.onImageProcessListener(
                                            3, view, result.mImageUrl,
                                            result.mBitmapBytes != null ? result.mBitmapBytes.length : 0);
                                }
                            }
                        }
                    }
                } else {
                    // On failure the slot tags are cleared so a later setImage retries; 401
                    // responses are reported as -4, and everything else as -2.
                    for (View view : views) {
                        if (result.mImageUrl.equals(view.getTag(TAG_DRAWABLE_KEY))) {
                            view.setTag(TAG_DRAWABLE_KEY, null);
                            view.setTag(TAG_DRAWABLE_REQ, null);
                            view.setTag(TAG_DISPLAY_MODE_DWB, null);
                        } else {
                            view.setTag(TAG_BACKGROUND_KEY, null);
                            view.setTag(TAG_BACKGROUND_REQ, null);
                            view.setTag(TAG_DISPLAY_MODE_BKG, null);
                        }
                    }

                    if (result.mErrorCode == -4) {
                        notifyError(-4, result.mErrorDescription,
                                result.mImageUrl, views);
                    } else {
                        notifyError(-2, result.mErrorDescription,
                                result.mImageUrl, views);
                    }
                }
            } else {
                // No waiting views, as with prefetches: success yields one event 3 with a null
                // view, and failures call notifyError with a null list, which gives one callback
                // with a null view.
                if (msg.what == DOWNLOAD_SUCCESS) {
                    List<ImageEventListener> listeners = mEventListeners;
                    for (ImageEventListener listener : listeners) {
                        if (listener != null) {
                            listener.onImageProcessListener(3, null,
                                    result.mImageUrl, result.mBitmapBytes != null ? result.mBitmapBytes.length : 0);
                        }
                    }
                } else {
                    if (result.mErrorCode == -4) {
                        notifyError(-4, result.mErrorDescription,
                                result.mImageUrl, views);
                    } else {
                        notifyError(-2, result.mErrorDescription,
                                result.mImageUrl, views);
                    }
                }
            }

            // Drops the drawable references from the message object once the caches and views hold
            // them.
            result.mBitmapDrawables = null;

            // Returning false lets the Handler's own handleMessage run too, which for a plain
            // Handler does nothing.
            return false;
        }

    }

    /**
     * Completion callbacks arrive from the request layer; decoding happens here, and every change
     * to shared state is handed to the main thread.
     */
    class ImageRequestReceiver implements ResponseReceiver {
        public ImageRequestReceiver() {
        }

        @Override
        public void onRequestFinsh(Request request, Response response) {
            // Captured as final for the OOM runnable posted to the main thread.
            final String url = request.getRequestUrl();
            Message msg = Message.obtain();

            int errorCode;
            String errorDescription;

            boolean isSuccess = false;

            DownloadResult result = new DownloadResult();

            if (response.isSuccess()) {
                isSuccess = true;

                byte[] bytes = null;
                SparseArray<BitmapDrawable> drawables = new SparseArray<BitmapDrawable>();

                // Checked before the body, so a null decoder throws on any successful response.
                if (mAppImageDecoder == null) {
                    throw new RuntimeException("image decoder is null");
                }

                if (response.getResponseBody() != null) {
                    RequestInputStream stream = null;
                    try {
                        stream = response.getResponseBody();
                        // Example: a 300 000-byte body is copied to bytes and later offered to the
                        // byte cache; a 600 000-byte body is decoded from the stream only.
                        if (stream.length() < LEVEL2_MEMORY_IMAGE_MAX_SIZE) {
                            bytes = stream.toBytes();
                        }

                        @SuppressWarnings("unchecked")
                        List<Integer> displayModes = (List<Integer>) request.getTag(TAG_DISPLAY_MODE);

                        // Null for prefetch requests no view has adopted, so those only fill the
                        // disk cache and possibly the byte cache.
                        if (displayModes != null) {
                            for (int displayMode : displayModes) {
                                BitmapDrawable drawable = null;

                                if (bytes != null && bytes.length > 0) {
                                    drawable = mAppImageDecoder.decode(new ImageInputStreamImpl(bytes),
                                            request.getRequestUrl(), displayMode);
                                } else {
                                    drawable = mAppImageDecoder.decode(new ImageInputStreamImpl(stream),
                                            request.getRequestUrl(), displayMode);
                                }

                                if (drawable != null && drawable.getBitmap() != null) {
                                    drawables.put(displayMode, drawable);
                                }

                                // Re-evaluated after each mode, so the last value depends on
                                // whether any mode so far decoded; modes [0, 1] with only mode 1
                                // decoding end with error code 0, and -3 remains only when every
                                // mode fails.
                                if (drawables.size() == 0) {
                                    errorCode = -3;
                                    errorDescription = "image decode error";

                                    result.mErrorCode = errorCode;
                                    result.mErrorDescription = errorDescription;

                                    DoraemonLog.e(TAG, "ImageMagician  url " + request.getRequestUrl() + " decode error !");
                                } else {
                                    result.mErrorCode = 0;
                                    result.mErrorDescription = null;
                                }
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyError(-1, "Decode OutOfMemoryError\t url: " + url
                                        + "\t\n", url, mDownloadingPool.get(url));
                            }
                        });
                        throw e;
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                result.mBitmapBytes = bytes;
                result.mBitmapDrawables = drawables;
            }

            if (isSuccess) {
                // A successful response without a body becomes DOWNLOAD_FAILED; its error code
                // stays 0, so the handler reports -2.
                if (response.getResponseBody() != null) {
                    msg.what = DOWNLOAD_SUCCESS;
                } else {
                    msg.what = DOWNLOAD_FAILED;
                    result.mBitmapDrawables = null;
                    result.mBitmapBytes = null;
                    result.mErrorDescription = "response body is null !";
                }
            } else {
                msg.what = DOWNLOAD_FAILED;
                result.mBitmapDrawables = null;
                result.mBitmapBytes = null;
                // Only status 401 gets a dedicated code (-4); other failures keep code 0, which
                // the handler reports as -2.
                if (response.getStatusCode() == 401) {
                    errorCode = -4;
                    result.mErrorCode = errorCode;
                }
                result.mErrorDescription = response.getErrorDescription();
            }

            // The request URL becomes the pool key, matching setImage, which uses the same id for
            // both the cache key and the request URL.
            result.mImageUrl = request.getRequestUrl();
            msg.obj = result;
            mMainHandler.sendMessage(msg);
        }

        @Override
        public void onRequestStarted(final Request request) {
            // Posted to the UI thread because notifyRequestState reads the downloading pool and
            // the listener list.
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyRequestState(request.getCacheKey(), 2, 0);
                }
            });
        }

        @Override
        public void onProgressChange(final Request request, final long total, final long downloaded) {
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Example: 300 of 1200 bytes gives (300 * 100) / 1200f = 25. With total 0 the
                    // float division gives Infinity, which casts to Integer.MAX_VALUE, or NaN when
                    // downloaded is also 0, which casts to 0.
                    int percent = (int) ((downloaded * 100) / (float) total);
                    notifyRequestProgress(request, percent);
                }
            });
        }
    }

    /**
     * The same memory lookup setImage tries first; protected so other classes in the package can
     * use it.
     */
    protected BitmapDrawable getDrawableInMem(String url, int displayMode) {
        return mMemoryCache.hireBitmap(url, displayMode);
    }

    @Override
    public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    /**
     * Marks the activity as foreground, redraws its hardware-accelerated pooled views, then
     * resumes the request groups of its lists and of the activity itself.
     */
    @Override
    public final void onActivityResumed(Activity activity) {
        mForegroundActivity = activity;
        String name = activity2String(activity);

        List<View> views = mViewPool.get(name);
        if (views != null) {
            for (View view : views) {
                // isHardwareAccelerated exists from API 11, hence the version check.
                if (Build.VERSION.SDK_INT >= 11 && view.isHardwareAccelerated()) {
                    view.invalidate();
                }
            }
        }

        List<String> listViews = mListPool.get(name);
        if (listViews != null) {
            for (String listViewName : listViews) {
                // A fresh Request artifact joined to a group serves only as a handle for
                // group-wide pause, resume and cancel calls.
                Request request = (Request) Doraemon.getArtifact("REQUEST");
                request.addReqest2Group(listViewName);
                request.resumeGroupRequest();
            }
        }

        Request request = (Request) Doraemon.getArtifact("REQUEST");
        request.addReqest2Group(name);
        request.resumeGroupRequest();

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    /**
     * Asks each MagicianDrawable shown by the activity's pooled views, background and ImageView
     * drawable alike, to flushImg2Cache, then pauses the activity's list groups and its own group;
     * onActivityResumed resumes them.
     */
    @Override
    public final void onActivityStopped(Activity activity) {
        String name = activity2String(activity);

        List<View> views = mViewPool.get(name);
        if (views != null) {
            for (View view : views) {
                Drawable drawable = view.getBackground();
                if (drawable != null && drawable instanceof MagicianDrawable) {
                    ((MagicianDrawable) drawable).flushImg2Cache();
                }

                if (view instanceof ImageView) {
                    drawable = ((ImageView) view).getDrawable();
                    if (drawable != null && drawable instanceof MagicianDrawable) {
                        ((MagicianDrawable) drawable).flushImg2Cache();
                    }
                }
            }
        }

        List<String> listViews = mListPool.get(name);
        if (listViews != null) {
            for (String listViewName : listViews) {
                Request request = (Request) Doraemon.getArtifact("REQUEST");
                request.addReqest2Group(listViewName);
                request.pauseGroupRequset();
            }
        }

        Request request = (Request) Doraemon.getArtifact("REQUEST");
        request.addReqest2Group(name);
        request.pauseGroupRequset();

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Tears down everything bound for the activity: releases drawables and requests, clears the
     * images and every tag key this class uses, cancels its groups with interrupt, and forgets its
     * pools and fast-scroll entries.
     */
    @SuppressLint("NewApi")
    @Override
    public final void onActivityDestroyed(Activity activity) {
        if (activity == mForegroundActivity) {
            mForegroundActivity = null;
        }

        String name = activity2String(activity);

        List<View> views = mViewPool.get(name);
        if (views != null) {
            for (View view : views) {
                cancelBinded(view.getTag(TAG_BACKGROUND), view);
                cancelBinded(view.getTag(TAG_BACKGROUND_REQ), view);
                // Backgrounds are cleared to null here, not restored to the saved original as in
                // unBindedImage.
                if (Build.VERSION.SDK_INT >= 16) {
                    view.setBackground(null);
                } else {
                    view.setBackgroundDrawable(null);
                }

                if (view instanceof ImageView) {
                    cancelBinded(view.getTag(TAG_DRAWABLE), view);
                    cancelBinded(view.getTag(TAG_DRAWABLE_REQ), view);
                    ((ImageView) view).setImageDrawable(null);
                }

                view.setTag(TAG_BACKGROUND, null);
                view.setTag(TAG_BACKGROUND_REQ, null);
                view.setTag(TAG_DRAWABLE, null);
                view.setTag(TAG_DRAWABLE_REQ, null);
                view.setTag(TAG_DRAWABLE_KEY, null);
                view.setTag(TAG_BACKGROUND_KEY, null);
                view.setTag(TAG_DRAWABLE_PRIMITIVE, null);
                view.setTag(TAG_BACKGROUND_PRIMITIVE, null);
                view.setTag(TAG_DISPLAY_MODE_DWB, null);
                view.setTag(TAG_DISPLAY_MODE_BKG, null);
                view.setTag(TAG_BACKGROUND_CACHED, null);
                view.setTag(TAG_DRAWABLE_CACHED, null);
                // Clearing TAG_PARENT means a reused view is registered again on its next setImage
                // call.
                view.setTag(TAG_PARENT, null);
            }
        }

        // 处理listview
        List<String> listViews = mListPool.get(name);
        if (listViews != null) {
            for (String listView : listViews) {
                Request request = (Request) Doraemon.getArtifact("REQUEST");
                request.addReqest2Group(listView);
                request.cancelGroupRequest(true);
            }
        }

        Request request = (Request) Doraemon.getArtifact("REQUEST");
        request.addReqest2Group(name);
        request.cancelGroupRequest(true);

        mListPool.remove(name);
        mViewPool.remove(name);
        if (listViews != null) {
            // Only lists recorded for this activity leave the fast-scroll set; lists never hooked
            // there keep their entries.
            mFastScrollListViews.removeAll(listViews);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onEnterBackground() {
        // 10000 ms delay; returning to foreground within that window removes the task before it
        // runs.
        mMainHandler.postDelayed(mEnterBackgourndTask, 10000);
    }

    @SuppressLint("NewApi")
    @Override
    public void onEnterForeground() {
        mMainHandler.removeCallbacks(mEnterBackgourndTask);
    }

    /**
     * Gives a drawable back to the memory cache under its URL and mode; protected for use by other
     * classes in the package.
     */
    protected void releaseDrawable(String url, int displayMode, BitmapDrawable drawable) {
        mMemoryCache.remandBitmap(url, displayMode, drawable);
    }

    /**
     * Scans the view pool: views that are gone, invisible or outside the foreground activity are
     * dropped from the pool, their TAG_PARENT cleared and their live drawables flushed. Live
     * drawables in non-foreground activity keys are logged and reported; the returned array holds
     * those activity names, or null when there are none.
     */
    protected String[] reportStates() {
        Set<Entry<String, List<View>>> activitys = mViewPool.entrySet();
        String activity;
        List<String> leakList = new ArrayList<String>();
        List<String> unUsedActInfos = new ArrayList<String>();
        boolean needUnbind;
        Object imageDrawable;
        Object backgroundDrawable;
        List<View> tmp = new ArrayList<View>();
        HashSet<String> leakActivitys = new HashSet<String>();
        for (Entry<String, List<View>> ac : activitys) {
            List<View> views = ac.getValue();
            for (View view : views) {
                needUnbind = false;
                // Once TAG_PARENT is cleared, the view is pooled again by setParentStateListener
                // on its next setImage call.
                if ((view.getVisibility() == View.GONE ||
                        view.getVisibility() == View.INVISIBLE) ||
                        view.getContext() != mForegroundActivity) {
                    // do cancel
                    needUnbind = true;
                    tmp.add(view);
                    view.setTag(TAG_PARENT, null);
                }

                imageDrawable = view.getTag(TAG_DRAWABLE);
                if (mForegroundActivity != null) {
                    activity = activity2String(mForegroundActivity);
                } else {
                    activity = null;
                }

                if (imageDrawable != null) {
                    if (imageDrawable instanceof MagicianDrawable && !((MagicianDrawable) imageDrawable).isRecycled()) {
                        // A live drawable counts as leaking only when its pool key differs from
                        // the foreground activity's key; with no foreground activity every live
                        // drawable counts.
                        if (!ac.getKey().equals(activity)) {
                            String tmpname = ac.getKey();
                            // Keeps the text after the last dot, e.g. "a.b.MainActivity12345"
                            // becomes "MainActivity12345"; the HashSet collapses duplicates.
                            int start = tmpname.lastIndexOf('.');
                            leakActivitys.add(tmpname.substring(start + 1));
                        }
                        leakList.add("leak drawable"

                                + ", memory size: " + ((MagicianDrawable) imageDrawable).getByteCount() + " url: "
                                + ((MagicianDrawable) imageDrawable).getBindedUrl() + " view: " + view.hashCode());

                        if (needUnbind) {
                            ((MagicianDrawable) imageDrawable).flushImg2Cache();
                        }
                    }
                }

                backgroundDrawable = view.getTag(TAG_BACKGROUND);

                if (backgroundDrawable != null) {
                    if (backgroundDrawable instanceof MagicianDrawable && !((MagicianDrawable) backgroundDrawable).isRecycled()) {
                        if (!ac.getKey().equals(activity)) {
                            String tmpname = ac.getKey();
                            int start = tmpname.lastIndexOf('.');
                            leakActivitys.add(tmpname.substring(start + 1));
                        }
                        leakList.add("leak background" + ", memory size: " + ((MagicianDrawable) backgroundDrawable).getByteCount()
                                + " url: " + ((MagicianDrawable) backgroundDrawable).getBindedUrl() + " view: " + view.hashCode());

                        if (needUnbind) {
                            ((MagicianDrawable) backgroundDrawable).flushImg2Cache();
                        }
                    }
                }
            }

            // tmp collects views across all activities, so removeAll also removes views already
            // dropped from earlier entries; this is harmless because each view sits under a single
            // key.
            views.removeAll(tmp);
            if (views.size() == 0) {
                unUsedActInfos.add(ac.getKey());
            }

            // Lines are logged and cleared per activity, so each block is printed under its own
            // activity heading.
            if (leakList.size() > 0) {
                DoraemonLog.w("image_memory_state", "Activity :" + ac.getKey());
                Iterator<String> it = leakList.iterator();
                String str;
                while (it.hasNext()) {
                    str = it.next();
                    DoraemonLog.w("image_memory_state", str);
                }

                leakList.clear();
            }
        }

        // Empty activity entries are removed after the loop, since removing during iteration of
        // entrySet would throw ConcurrentModificationException.
        for (String s : unUsedActInfos) {
            mViewPool.remove(s);
        }

        String[] result = null;

        if (leakActivitys.size() > 0) {
            result = new String[leakActivitys.size()];
            result = leakActivitys.toArray(result);
        }

        return result;
    }

    /**
     * Wraps realDrawable, which may be null, in a MagicianDrawable for the drawable slot. A
     * non-Magician drawable currently shown is passed to obtain along with it; an old
     * MagicianDrawable is not passed and is recycled after the new one is obtained.
     */
    private void bindDrawable(Drawable realDrawable, View view, String url, int displayMode) {
        Drawable oldDrawable = ((ImageView) view).getDrawable();
        if (oldDrawable instanceof MagicianDrawable) {
            oldDrawable = null;
        }

        // Animatable images are started before wrapping, so an animation runs as soon as it is
        // shown.
        if (realDrawable != null && realDrawable instanceof Animatable) {
            ((Animatable) realDrawable).start();
        }

        Drawable drawable = MagicianDrawable.obtain(realDrawable, url, this, oldDrawable, view, displayMode);

        // The old request is released too: this view leaves its waiting list, and the request is
        // cancelled if no other view waits.
        cancelBinded(view.getTag(TAG_DRAWABLE), view);
        cancelBinded(view.getTag(TAG_DRAWABLE_REQ), view);

        drawable.setVisible(true, false);
        view.setTag(TAG_DRAWABLE_KEY, url);
        view.setTag(TAG_DRAWABLE, drawable);
        // The REQ tag is cleared because the slot is now satisfied; a later setImage with the same
        // URL and mode takes the early branch.
        view.setTag(TAG_DRAWABLE_REQ, null);
        view.setTag(TAG_DISPLAY_MODE_DWB, displayMode);

        ((ImageView) view).setImageDrawable(drawable);
    }

    /**
     * Background counterpart of bindDrawable with the same order of steps; it sets the drawable on
     * the view before writing the tags, but the outcome is the same.
     */
    private void bindBackground(Drawable realDrawable, View view, String url, int displayMode) {
        Drawable oldDrawable = view.getBackground();
        if (oldDrawable instanceof MagicianDrawable) {
            oldDrawable = null;
        }

        if (realDrawable != null && realDrawable instanceof Animatable) {
            ((Animatable) realDrawable).start();
        }

        Drawable drawable = MagicianDrawable.obtain(realDrawable, url, this, oldDrawable, view, displayMode);

        cancelBinded(view.getTag(TAG_BACKGROUND), view);
        cancelBinded(view.getTag(TAG_BACKGROUND_REQ), view);
        drawable.setVisible(true, false);

        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }

        view.setTag(TAG_BACKGROUND_KEY, url);
        view.setTag(TAG_BACKGROUND, drawable);
        view.setTag(TAG_BACKGROUND_REQ, null);
        view.setTag(TAG_DISPLAY_MODE_BKG, displayMode);
    }

    @Override
    public void fillImage2Cache(Bitmap bitmap, byte[] bytes, String url) {
        // The three-argument form stores the bitmap under display mode 0.
        fillImage2Cache(bitmap, bytes, url, 0);
    }

    /**
     * Writes the disk cache on the calling thread, which the guard keeps off the main thread, then
     * posts the memory cache updates to the main thread, where the memory cache is otherwise used.
     */
    @Override
    public void fillImage2Cache(final Bitmap bitmap, final byte[] bytes, final String url, final int diaplayMode) {
        if(TextUtils.isEmpty(url)){
            return;
        }
        
        CommonUtils.throwExceptionIfInMainThread();

        // fillCache gets no local path here, so the given bytes are the source; its returned bytes
        // feed the byte cache below.
        final byte[] cacheBytes = mImageFileCache.fillCache(null, bytes, url);

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (bitmap != null) {
                    // An immutable copy is cached, so the caller's bitmap object is not held; if
                    // its config is null, ARGB_8888 is used on API 21+ and RGB_565 below.
                    if (!mMemoryCache.hasBitmap(url, diaplayMode)) {
                        Bitmap.Config config = bitmap.getConfig();
                        if (config == null) {
                            if (Build.VERSION.SDK_INT >= 21) {
                                config = Bitmap.Config.ARGB_8888;
                            } else {
                                config = Bitmap.Config.RGB_565;
                            }
                        }

                        mMemoryCache.remandBitmap(url, diaplayMode, new BitmapDrawable(mRes, bitmap.copy(config, false)));
                    }
                }
                
                // Only non-empty byte arrays below 102400 bytes (100 KiB) go to the byte cache,
                // with a pixel count of 0.
                if (cacheBytes != null && cacheBytes.length > 0 && cacheBytes.length < 102400) {
                    mMemoryCache.fillBytes2Cache(url, cacheBytes, 0);
                }
            }
        });
    }

    @Override
    public void fillImage2Cache(final String url, final String localUrl) {
        // Only local sources are accepted: the path must start with "file" or "/"; anything else
        // returns silently.
        if (TextUtils.isEmpty(localUrl) || !(localUrl.startsWith("file") || localUrl.startsWith("/"))) {
            return;
        }

        CommonUtils.throwExceptionIfInMainThread();

        // Here the disk entry for url is filled from the local file rather than from bytes.
        final byte[] cacheBytes = mImageFileCache.fillCache(localUrl, null, url);

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                // The memory entry is derived from whatever the memory cache holds under localUrl;
                // the byte cache gets the same size limit as above.
                mMemoryCache.cloneBitmap(url, localUrl);
                if (cacheBytes != null && cacheBytes.length > 0 && cacheBytes.length < 102400) {
                    mMemoryCache.fillBytes2Cache(url, cacheBytes, 0);
                }
            }
        });
    }

    @Override
    public void tmpFillImage2Cache(final String url, final String localUrl) {
        if (TextUtils.isEmpty(localUrl) || !(localUrl.startsWith("file") || localUrl.startsWith("/"))) {
            return;
        }

        CommonUtils.throwExceptionIfInMainThread();

        final byte[] cacheBytes = mImageFileCache.fillCache(localUrl, null, url);

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                // Same flow as fillImage2Cache(url, localUrl), but it uses the memory cache's
                // temporary clone.
                mMemoryCache.tmpCloneBitmap(url, localUrl);

                if (cacheBytes != null && cacheBytes.length > 0 && cacheBytes.length < 102400) {
                    mMemoryCache.fillBytes2Cache(url, cacheBytes, 0);
                }
            }
        });
    }

    /**
     * Turns memory cache callbacks into listener events: codes 4 to 7 for bitmap allocate and
     * release and bytes fill and release, all with a null view.
     */
    class MemoryStateReporter implements ImageMemoryStateListener {

        @Override
        public void onMemoryOverflow(long maxSize, long curSize) {
            // reportStates also prunes the view pool and flushes drawables, so each overflow
            // changes state; listeners hear of it only when some activity is reported as leaking.
            String[] activitys = reportStates();
            if (activitys != null && activitys.length > 0) {
                notifyMemoryOverflow(maxSize, curSize, activitys);
            }
        }

        @Override
        public void onAllocateBitmap(String url, long size) {
            notifyBitmapEvent(4, url, size);
        }

        @Override
        public void onReleaseBitmap(String url, long size) {
            notifyBitmapEvent(5, url, size);
        }

        @Override
        public void onImageBytesFilled(String url, long size) {
            notifyBitmapEvent(6, url, size);

        }

        @Override
        public void onImageBytesReleased(String url, long size) {
            notifyBitmapEvent(7, url, size);
        }

        /**
         * Sent to every non-null listener regardless of views, unlike the download notifiers.
         */
        private void notifyBitmapEvent(int event, String url, long size) {
            List<ImageEventListener> listeners = mEventListeners;
            for (ImageEventListener listener : listeners) {
                if (listener != null) {
                    listener.onImageProcessListener(event, null, url, size);
                }
            }
        }

        private void notifyMemoryOverflow(long maxSize, long curSize, String[] activitys) {
            List<ImageEventListener> listeners = mEventListeners;
            for (ImageEventListener listener : listeners) {
                if (listener != null) {
                    listener.onMemoryOverflow(maxSize, curSize, activitys);
                }
            }
        }
    }

}
