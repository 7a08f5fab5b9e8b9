/*
 * Rewrites image URLs on the configured host into resized, quality-tagged, sharpened or webp
 * variants by appending a suffix block to the URL. get() only touches http or https URLs whose
 * host segment equals host and whose file ends in ".jpg". Anything else comes back unchanged, and
 * null stays null. Requested sizes are checked against the shared static configMap. An unknown
 * size is dropped unless its type is fixed_zoom, in which case calcuateAdapterSize picks the
 * nearest configured size. host is static, so setHost affects every later call.
 */
package com.alibaba.doraemon.image;

import com.alibaba.doraemon.DoraemonLog;

import java.util.Collection;

public class TFSImageUrlStrategy {

    private static final String TAG_QUALITY = "q";
    private static final String CHAR_LINE = "_";
    private static final String LOWER_X = "x";
    private static final String TAG_HTTP = "http:";
    private static final String TAG_HTTPS = "https:";
    private static final String SELROVEL_IMAGE_HOST = "images.example";
    /**
     * get() compares this to the third "/" segment exactly, so a URL with a port or different
     * letter case does not match.
     */
    private static String host = SELROVEL_IMAGE_HOST;
    private static String TAG = "TFSImageUrlStrategy";
    private static String JPG_EXTENSION = ".jpg";
    private static String WEBP_EXTENSION = ".webp";
    private static String CHAR_DOT = ".";

    /**
     * The keys are TFSImageRect strings such as "w,h" or "w,h,xz"; its values serve as the
     * candidates when fitting a size.
     */
    private static TFSImageConfigMap configMap = new TFSImageConfigMap();

    /**
     * Copies the given string; a null host throws NullPointerException in the String constructor.
     */
    public static void setHost(String host) {
        TFSImageUrlStrategy.host = new String(host);
    }

    public static String get(String imageUrl, long quality, long exceptWidth, long exceptHeight, boolean bWebp,
                             boolean bSharpen, TFSScaleType scaleType) {
        if (imageUrl != null) {
            String[] segment = imageUrl.split("/");
            if (segment.length < 3 || !(segment[0].equals(TAG_HTTP) || segment[0].equals(TAG_HTTPS))
                    || !segment[2].equals(host)) {
                return imageUrl;
            }
            String filename = segment[segment.length - 1];
            // The suffix starts at the last dot, so "b.jpg" yields ".jpg". A name with no dot, or
            // with another extension, is returned as is.
            int index = filename.lastIndexOf(CHAR_DOT);
            if (index >= 0) {
                String suffix = filename.substring(index);
                if (suffix.equals(JPG_EXTENSION)) {
                    if (bWebp) {
                        // Only the trailing suffix becomes webp; the ".jpg" inside imageUrl stays
                        // in the prefix.
                        suffix = WEBP_EXTENSION;
                    }
                    // 传入的边长若不在TFS配置列表中，fixed_zoom时自动转为合适的TFS边长
                    Boolean bResize = false;// 判断是否需要拼接resize
                    // Null when both sides are 0, or when the size is not configured and the type
                    // is not fixed_zoom. In that case no size part is added. A fitted rect can
                    // also change the scale type.
                    TFSImageRect newImageRect = getValidTFSWidthAndHeight(exceptWidth, exceptHeight, scaleType);
                    if (newImageRect != null) {
                        exceptHeight = newImageRect.getHeight();
                        exceptWidth = newImageRect.getWidth();
                        scaleType = newImageRect.getScaleType();
                        bResize = true;
                    }
                    StringBuilder newImageUrl = new StringBuilder(imageUrl);
                    // With none of resize, webp or quality set, the URL is returned unchanged, and
                    // sharpen alone adds nothing. If "200,200" is configured, quality 90 with
                    // sharpen gives ".../b.jpg_200x200q90s150.jpg". Adding webp gives
                    // ".../b.jpg_200x200q90.jpg_.webp". Webp alone gives ".../b.jpg_.webp".
                    if (bResize || bWebp || quality != 0) {
                        newImageUrl.append(CHAR_LINE);
                        if (bResize) {
                            newImageUrl.append(exceptWidth);
                            newImageUrl.append(LOWER_X);
                            newImageUrl.append(exceptHeight);
                            newImageUrl.append(scaleType.toString());
                        }

                        if (quality != 0) {
                            newImageUrl.append(TAG_QUALITY);
                            newImageUrl.append(quality);
                        }
                        // Sharpening is added only for non-webp output.
                        if (bSharpen && (!bWebp)) {
                            newImageUrl.append("s150");
                        }

                        if (bWebp) {
                            if (bResize || quality != 0) {
                                suffix = JPG_EXTENSION + CHAR_LINE + suffix;
                            }
                        }
                        newImageUrl.append(suffix);
                    }
                    DoraemonLog.v(TAG, "get(), [NEW]=" + newImageUrl + "\n[OLD]=" + imageUrl);
                    return newImageUrl.toString();
                } else {
                    return imageUrl;
                }
            } else {
                return imageUrl;
            }
        } else {
            return null;
        }
    }

    /**
     * Picks a configured rect for a fixed_zoom size that is not in the map. crop_zoom entries are
     * ignored. Otherwise it keeps four candidates: the widest rect not wider than width, the
     * narrowest wider than width, the tallest not taller than height, and the shortest taller than
     * height. Ties are broken by the larger other side.
     */
    private static TFSImageRect calcuateAdapterSize(long width, long height) {
        Collection<TFSImageRect> rectSet = configMap.getValues();
        TFSImageRect xc_ret = null;
        // 10000 marks "nothing picked yet". Because it is above 1, the first candidate that covers
        // the request always replaces it.
        double min_sc = 10000.0;

        TFSImageRect rects[] = new TFSImageRect[4];
        for (TFSImageRect rect : rectSet) {
            if (rect.getScaleType() == TFSScaleType.crop_zoom) {
                continue;
            }

            /*
             * rects[0] left 离左边界很近，和左边界距离大于0的所有边长中最大的，且右边界到width的距离
             * rects[1] right 离右边界很近，和右边界距离大于0的所有边长中最小的，且带边界到width的距离
             * rects[2] down 离下边界很近，和下边界距离大于0的所有边长中最大的，且上边界到height的距离
             * rects[3] top 离上边界很近，和上边界距离大于0的所有边长中最小的，且下边界到height的距离
             */
            long rectWidth = rect.getWidth();
            long rectHeight = rect.getHeight();
            // && binds tighter than ||, so this accepts one side equal with the other at least as
            // large. For example, a 300x200 request returns a configured 300x250 immediately.
            if (rectWidth == width && rectHeight >= height || rectWidth >= width && rectHeight == height) {
                return rect;// 必定是最优解
            }

            if (rectWidth <= width) {
                if (rects[0] == null) {
                    rects[0] = rect;
                } else if (rectWidth > rects[0].getWidth()) {
                    rects[0] = rect;
                } else if (rectWidth == rects[0].getWidth() && rectHeight > rects[0].getHeight()) {
                    rects[0] = rect;
                }
            } else {
                if (rects[1] == null) {
                    rects[1] = rect;
                } else if (rectWidth < rects[1].getWidth()) {
                    rects[1] = rect;
                } else if (rectWidth == rects[1].getWidth() && rectHeight > rects[1].getHeight()) {
                    rects[1] = rect;
                }
            }

            if (rectHeight <= height) {
                if (rects[2] == null) {
                    rects[2] = rect;
                } else if (rectHeight > rects[2].getHeight()) {
                    rects[2] = rect;
                } else if (rectHeight == rects[2].getHeight() && rectWidth > rects[2].getWidth()) {
                    rects[2] = rect;
                }
            } else {
                if (rects[3] == null) {
                    rects[3] = rect;
                } else if (rectHeight < rects[3].getHeight()) {
                    rects[3] = rect;
                } else if (rectHeight == rects[3].getHeight() && rectWidth > rects[3].getWidth()) {
                    rects[3] = rect;
                }
            }
        }

        // A candidate's score is the larger of width/rectWidth and height/rectHeight; above 1
        // means the rect is smaller than the request on some side. Any covering candidate (score ≤
        // 1) beats any smaller one. Among covering candidates the highest score, the tightest fit,
        // wins; among the rest the lowest score wins. For a 300x200 request, 240x240 scores 1.25
        // and 400x300 scores 0.75, so 400x300 is chosen.
        for (TFSImageRect rect : rects) {
            // a side may have no candidate for very small or very large sizes
            if (rect == null) {
                continue;
            }
            double widthSc = ((double) width / rect.getWidth());
            double heightSc = ((double) height / rect.getHeight());
            double tmpSc = widthSc >= heightSc ? widthSc : heightSc;
            if (tmpSc > 1) {
                if (tmpSc < min_sc) {
                    min_sc = tmpSc;
                    xc_ret = rect;
                }
            } else {
                if (min_sc > 1 || tmpSc > min_sc) {
                    min_sc = tmpSc;
                    xc_ret = rect;
                }
            }
        }

        // Null when the map has no rect other than crop_zoom.
        return xc_ret;
    }

    /**
     * Returns the requested rect when its key is configured. An unconfigured fixed_zoom size gets
     * a fitted configured rect, and any other unconfigured size gets null. A 0x0 request also gets
     * null. fixed_zoom keys carry no tag, so a configured "300,200" matches both zoom and
     * fixed_zoom.
     */
    private static TFSImageRect getValidTFSWidthAndHeight(long width, long height, TFSScaleType origionType) {
        TFSImageRect ret = null;
        if (width != 0 || height != 0) {
            TFSImageRect rect = new TFSImageRect(width, height, origionType);
            ret = rect;
            String keysc = rect.toString();
            if (!configMap.containsKey(keysc)) {
                ret = null;
                // 传入的边长不在TFS的配置列表中
                if (origionType.ordinal() == TFSScaleType.fixed_zoom.ordinal()) {
                    ret = calcuateAdapterSize(width, height);
                }
            }
        }
        return ret;
    }
}
