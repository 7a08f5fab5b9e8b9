/*
 * Wraps a drawable that is fetched lazily from ImageMagicianImpl's memory cache by url and display
 * mode. Drawing, bounds, opacity and intrinsic size go to it, or to the placeholder while it is
 * absent. Alpha and color filter are stored here, so a drawable fetched after a flush gets the
 * same state as one held from the start. flushImg2Cache drops the held drawable but allows a later
 * fetch; recycle drops it for good.
 */
package com.alibaba.doraemon.impl.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * What the image pipeline sets on a view: it draws the bitmap of its url, hired from the memory
 * cache, or the view's former drawable while there is none. Flushing gives the bitmap back to the
 * cache, and the next draw hires it again; a recycled drawable draws nothing more.
 */
public class MagicianDrawable extends Drawable {
    /**
     * The drawable currently fetched from the cache. It is null after a flush, and until shown()
     * finds one in memory.
     */
    private Drawable mReal;
    private final String mUrl;
    private final ImageMagicianImpl mOwner;
    private final Drawable mPlaceholder;
    /**
     * Held weakly so this drawable does not keep its view alive; a flush invalidates the view only
     * if it still exists.
     */
    private final WeakReference<View> mView;
    private final int mDisplayMode;
    /**
     * Once set it stays set: shown() stops fetching and draw() returns at once.
     */
    private boolean mRecycled;
    /**
     * 255 is fully opaque on Drawable's 0 to 255 scale.
     */
    private int mAlpha = 255;
    private ColorFilter mColorFilter;

    private MagicianDrawable(Drawable real, String url, ImageMagicianImpl owner, Drawable placeholder, View view,
            int displayMode) {
        mReal = real;
        mUrl = url;
        mOwner = owner;
        mPlaceholder = placeholder;
        mView = new WeakReference<View>(view);
        mDisplayMode = displayMode;
    }

    /**
     * Builds a new instance on each call.
     */
    public static Drawable obtain(Drawable real, String url, ImageMagicianImpl owner, Drawable placeholder, View view,
            int displayMode) {
        return new MagicianDrawable(real, url, owner, placeholder, view, displayMode);
    }

    /**
     * Fetches from the cache only when nothing is held and the drawable is not recycled. A miss
     * returns the placeholder, which may itself be null, and the cache is asked again on the next
     * call.
     */
    private Drawable shown() {
        if (mReal == null && !mRecycled) {
            mReal = mOwner.getDrawableInMem(mUrl, mDisplayMode);
            if (mReal != null) {
                // A cached drawable keeps whatever bounds, alpha and filter it last had, so this
                // object's state is copied onto it.
                applyState(mReal);
            }
        }
        return mReal != null ? mReal : mPlaceholder;
    }

    private void applyState(Drawable drawable) {
        drawable.setBounds(getBounds());
        drawable.setAlpha(mAlpha);
        drawable.setColorFilter(mColorFilter);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mRecycled) {
            return;
        }
        Drawable drawable = shown();
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (mReal != null) {
            mReal.setBounds(bounds);
        }
        if (mPlaceholder != null) {
            mPlaceholder.setBounds(bounds);
        }
    }

    @Override
    public Drawable getCurrent() {
        // Returns this, not the placeholder, while nothing is held.
        return mReal != null ? mReal : this;
    }

    @Override
    public int getIntrinsicWidth() {
        Drawable drawable = mReal != null ? mReal : mPlaceholder;
        // -1 is Drawable's value for having no intrinsic size.
        return drawable != null ? drawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        Drawable drawable = mReal != null ? mReal : mPlaceholder;
        return drawable != null ? drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        if (mReal != null) {
            mReal.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mColorFilter = colorFilter;
        if (mReal != null) {
            mReal.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return mReal != null ? mReal.getOpacity() : PixelFormat.TRANSLUCENT;
    }

    /**
     * Gives the bitmap back to the memory cache; the view keeps this drawable.
     */
    public void flushImg2Cache() {
        // Only a BitmapDrawable goes back to the cache; any other drawable is just dropped.
        if (mReal instanceof BitmapDrawable) {
            mOwner.releaseDrawable(mUrl, mDisplayMode, (BitmapDrawable) mReal);
        }
        mReal = null;
        View view = mView.get();
        // Skipped after recycle, since a recycled drawable draws nothing. Otherwise the redraw
        // fetches the bitmap again through shown().
        if (view != null && !mRecycled) {
            view.invalidate();
        }
    }

    public void recycle() {
        if (!mRecycled) {
            // The flag is set before the flush, so flushImg2Cache skips the invalidate; a second
            // call does nothing.
            mRecycled = true;
            flushImg2Cache();
        }
    }

    public boolean isRecycled() {
        return mRecycled;
    }

    public long getByteCount() {
        if (mReal instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) mReal).getBitmap();
            // Counts only a held bitmap: it is 0 after a flush, for a non-bitmap drawable, or
            // while the placeholder shows.
            return bitmap == null ? 0 : bitmap.getByteCount();
        }
        return 0;
    }

    public String getBindedUrl() {
        return mUrl;
    }
}
