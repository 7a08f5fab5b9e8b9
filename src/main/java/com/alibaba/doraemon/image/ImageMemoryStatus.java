/*
 * Plain data holder for an image memory dump. It keeps totals for image bytes and for decoded
 * bitmaps, plus per-entry lists. All fields are public and stay at their defaults until a caller
 * fills them.
 */
package com.alibaba.doraemon.image;

import android.view.View;

import java.util.List;

/**
 * 图片内存占用情况
 *
 */
public class ImageMemoryStatus {

    /**
     * 图片总共占用内存
     */
    public long mImageBytesSize;
    public long mBitmapsSize;

    /**
     * 每一张图片的大小信息
     */
    public List<ImageBytesStatus> mImageBytesStatus;

    public List<BitmapStatus> mBitmapStatus;

    /**
     * 图片信息
     */
    public static class ImageBytesStatus {
        public String mUrl;

        public long bytesSize;
    }

    /**
     * Bitmap信息
     */
    public static class BitmapStatus {
        /**
         * One bitmap can be listed against several urls and several target views.
         */
        public List<String> urls;
        public int mDisplayMode;

        /**
         * 目标展示view
         */
        public List<View> views;

        public long bitmapSize;

        public String mUrl;
    }
}
