package com.alibaba.doraemon.image;

import android.graphics.drawable.BitmapDrawable;

/**
 * Turns image data into a drawable for one display mode; null when the data is no image.
 */
public interface ImageDecoder {

    BitmapDrawable decode(ImageInputStream in, String url, int displayMode);
}
