/*
 * Ignores url and displayMode and decodes the image at full size. A null bitmap from
 * BitmapFactory, meaning the data did not decode, gives a null result. The drawable takes the
 * resources of Doraemon's context, so Doraemon.init must have run first.
 */
package com.alibaba.doraemon.impl.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.image.ImageDecoder;
import com.alibaba.doraemon.image.ImageInputStream;

/**
 * Decodes the data with BitmapFactory, the same way for every display mode.
 */
public class DefaultImageDecoder implements ImageDecoder {

    @Override
    public BitmapDrawable decode(ImageInputStream in, String url, int displayMode) {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        return bitmap == null ? null : new BitmapDrawable(Doraemon.getContext().getResources(), bitmap);
    }
}
