/*
 * Holds a target width, height and TFSScaleType, and converts to and from the comma text
 * "width,height[,tag]". TFSImageUrlStrategy uses that text as its size-config key.
 */
package com.alibaba.doraemon.image;

import java.security.InvalidParameterException;

public class TFSImageRect {
    private long width = 0;
    private long height = 0;
    private TFSScaleType type;

    public long getWidth() {
        return width;
    }

    public void setWidth(long width) {
        this.width = width;
    }

    public long getHeight() {
        return height;
    }

    public void setHeight(long height) {
        this.height = height;
    }

    public TFSScaleType getScaleType() {
        return type;
    }

    public void setScaleType(TFSScaleType type) {
        this.type = type;
    }

    public TFSImageRect(long w, long h, TFSScaleType type) {
        this.width = w;
        this.height = h;
        this.type = type;
    }

    public TFSImageRect(long w, long h) {
        this.width = w;
        this.height = h;
        this.type = TFSScaleType.zoom;
    }

    /**
     * Parses "w,h" or "w,h,tag". Only the tag "xz" gives crop_zoom; any other third part, or none,
     * gives zoom, so "120,80,xz" becomes 120, 80, crop_zoom. A single part throws
     * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
     */
    public TFSImageRect(String config) {
        if (config == null) {
            throw new InvalidParameterException();
        }

        String[] configs = config.split(",");
        width = Long.valueOf(configs[0]);
        height = Long.valueOf(configs[1]);

        if (configs.length == 3) {
            type = TFSScaleType.buildScaleType(configs[2]);
        } else {
            type = TFSScaleType.zoom;
        }
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append(width);
        str.append(",");
        str.append(height);
        // Only crop_zoom has a non-empty tag, so 120x80 crop_zoom prints "120,80,xz" and every
        // other type prints "120,80".
        if (!type.toString().equals("")) {
            str.append(",");
            str.append(type.toString());
        }
        return str.toString();
    }
}
