package com.alibaba.doraemon.image;

/**
 * Scale modes whose tag is appended to URLs and config keys. Only crop_zoom has a tag, "xz", and
 * only "xz" parses back to a type.
 */
public enum  TFSScaleType {
    zoom,
    fixed_zoom,
    crop_only,
    crop_zoom;

    final static String CROP_ONLY = "xc";
    final static String CROP_ZOOM = "xz";

    @Override
    public String toString() {
        return super.ordinal() == crop_zoom.ordinal() ? CROP_ZOOM : "";
    }

    public static TFSScaleType buildScaleType(String str) {
        return str.equals(CROP_ZOOM) ? crop_zoom
                : zoom;
    }
}
