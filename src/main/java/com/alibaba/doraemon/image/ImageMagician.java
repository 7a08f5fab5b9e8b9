package com.alibaba.doraemon.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.util.Map;

/**
 * 
 * 图片相关的全部方法<br/>
 *
 */
public interface ImageMagician {
    public static final String IMAGE_ARTIFACT = "IMAGE";

    /**
     * 为ImageView设置本地Drawable
     * @param image ImageView
     * @param localPicPath 必选。本地地址
     * @param lazyloadAbsListView 可选。如果需要支持滑动中停止下载功能，需要该参数。配置AbsListView，该ImageView在选中并非首次时会延迟加载，延迟加载在滑动中不会加载
     * @param defaultImgResId 可选。显示过程中的默认drawable的id
     * @param isRounded 可选。是否为该图片设置圆角
     */
    void setLocalImageDrawalbe(ImageView image, String localPicPath, AbsListView lazyloadAbsListView, int defaultImgResId, boolean isRounded);

    /**
     * 为Background设置本地背景图片
     * @param view 一般为ImageView，如果需要支持滑动中停止下载功能，需要该参数。也可以直接是其他控件，但不建议
     * @param localPicPath 必选。本地地址
     * @param lazyloadAbsListView 可选。如果需要支持滑动中停止下载功能，需要该参数。配置AbsListView，该ImageView在选中并非首次时会延迟加载，延迟加载在滑动中不会加载
     * @param defaultImgResId 可选。显示过程中的默认drawable的id
     * @param isRounded 可选。是否为该图片设置圆角
     */
    void setLocalImageBackground(View view, String localPicPath, AbsListView lazyloadAbsListView, int defaultImgResId, boolean isRounded);

    /**
     * 为ImageView设置真正的Drawable
     * @param image ImageView
     * @param picPath 必选。网络或本地地址
     * @param lazyloadAbsListView 可选。如果需要支持滑动中停止下载功能，需要该参数。配置AbsListView，该ImageView在选中并非首次时会延迟加载，延迟加载在滑动中不会加载
     */
    void setImageDrawable(ImageView image, String picPath, AbsListView lazyloadAbsListView);

    /**
     * 为ImageView设置真正的Drawable
     * @param image ImageView
     * @param picPath 必选。网络或本地地址
     * @param lazyloadAbsListView 可选。如果需要支持滑动中停止下载功能，需要该参数。配置AbsListView，该ImageView在选中并非首次时会延迟加载，延迟加载在滑动中不会加载
     * @param defaultImgResId 可选。显示过程中的默认drawable的id
     * @param isRounded 可选。是否为该图片设置圆角
     * @param optionMap 可选。
     */
    void setImageDrawable(final ImageView image, String picPath, AbsListView lazyloadAbsListView,
                          int defaultImgResId, boolean isRounded, boolean bCIMType, Map<String, String> optionMap);

    /**
     * 为Background设置背景图片
     * @param view 一般为ImageView，如果需要支持滑动中停止下载功能，需要该参数。也可以直接是其他控件，但不建议
     * @param picPath 必选。网络或本地地址
     * @param lazyloadAbsListView 可选。如果需要支持滑动中停止下载功能，需要该参数。配置AbsListView，该ImageView在选中并非首次时会延迟加载，延迟加载在滑动中不会加载
     */
    void setImageBackground(View view, String picPath, AbsListView lazyloadAbsListView);

    /**
     * 为Background设置背景图片
     * @param view view
     * @param picPath 必选。网络或本地地址
     * @param lazyloadAbsListView 可选。如果需要支持滑动中停止下载功能，需要该参数。配置AbsListView，该ImageView在选中并非首次时会延迟加载，延迟加载在滑动中不会加载
     * @param defaultImgResId 可选。显示过程中的默认drawable的id
     * @param isRounded 可选。是否为该图片设置圆角
     */
    void setImageBackground(View view, String picPath, AbsListView lazyloadAbsListView, int defaultImgResId, boolean isRounded,
            boolean bCIMType, Map<String, String> optionMap);

    /**
     * 注册本地缓存监听器
     *
     * @param listener ImageEventListener
     */
    void registerEventListener(ImageEventListener listener);

    /**
     * 取消本地缓存监听器
     *
     * @param listener ImageEventListener
     */
    void unregisterEventListener(ImageEventListener listener);

    /**
     * 从本地缓存移除
     *
     * @param url 图片地址
     */
    void removeImageCache(String url);

    /**
     * 填充图片到本地缓存
     *
     * @param bmp bitmap数据
     * @param bytes byte数据
     */
    void fillImage2Cache(Bitmap bmp, byte[] bytes, String url);

    /**
     * 填充图片到本地缓存
     *
     * @param bmp bitmap数据
     * @param bytes byte数据
     * @param url 图片地址
     * @param orientationRotateDegree 旋转角度
     */
    void fillImage2Cache(Bitmap bmp, byte[] bytes, String url, int orientationRotateDegree);

    /**
     * 填充图片到本地缓存
     *
     * @param url 图片地址
     * @param localPicPath 本地图片路径
     */
    void fillImage2Cache(String url, final String localPicPath);

    /**
     * 临时填充一张图片到缓存中
     *
     * @param url 图片地址
     * @param localPicPath 本地图片路径
     */
    void tmpFillImage2Cache(String url, final String localPicPath);

    /**
     * 判断本地缓存是否存在对应的地址
     *
     * @param url 图片地址
     * @return 存在则true，不存在返回false
     */
    boolean hasImageCache(String url);

    ImageInputStream getImageCache(String url);

    /**
     * 预下载图片
     *
     * @param url 图片地址
     * @param isHigh true高优先级 false 低优先级
     */
    public void preDownloadImage(String url, boolean isHigh, Map<String, String> optionMap);

    /**
     * 取消预下载
     *
     * @param url 图片地址
     * @param force true强制取消 false非强制取消（如果已有用户进行读取，不取消）
     */
    public void cancelPreDownloadImage(String url, boolean force);

    /**
     * 得到图片缓存大小
     */
    long getImageMaxMemSize();

    /**
     * 得到最新的占用内存 当前值
     */
    long getImageMemorySize();

    /**
     * 清空所有内存中缓存图片
     */
    void clearMemoryCache(float ratio);

    /**
     * 清空限定的ImageDownload对象的内存图片
     *
     * @param needReleaseSize 清除指定大小的图片
     */
    void clearMemoryCache(long needReleaseSize);

    /**
     * 清空能够清空的所有磁盘缓存图片
     */
    boolean clearDiskCache();

    /**
     * 设置是否允许惯性时不加载图片
     *
     * @param enabled 开启开关?true:false
     * @param view fling中希望停止加载ImageView从此engine
     */
    void setFastScrollEnabled(AbsListView view, boolean enabled);

    /**
     * Dump出内存
     */
    public ImageMemoryStatus dumpImageMemory();

    void setDecoder(ImageDecoder decoder);
}
