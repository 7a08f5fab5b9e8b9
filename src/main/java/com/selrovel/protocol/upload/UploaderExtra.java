/*
 * Mutable settings bag that a caller fills in before an upload. Uploader validates the file path,
 * reads the webp flag, and passes the whole object to UpFileItem.loadFromExtra. Apart from the
 * defaults, no setter checks or transforms its value. Strings start null and numbers start 0.
 * isPrivate starts false and isWebpToJpg starts true. The extra parameter map is created per
 * instance, never reassigned, and handed out directly.
 */
package com.selrovel.protocol.upload;

import java.util.HashMap;
import java.util.Map;

/**
 * 文件上传扩展信息
 */

public class UploaderExtra {

    private String userAgent;//用户身份标示

    private String token;//用户空间token

    private String filePath;//文件地址

    private String upId;//文件对应的upid

    private int upIdx;//文件对应的upidx

    private int upFrag;//文件第几片或多少片

    private boolean isPrivate = false;//是否存放私有空间

    private long uip;//文件上传指定的ip 默认0

    private String mimeType;//mime类型

    private boolean isAvatar = false;

    private boolean isHd = false;

    private boolean isMediaId = false;

    /**
     * Never null, because it is initialised here and never reassigned.
     */
    private Map<String, String> paras = new HashMap<String, String>();

    // 是否将webp转码成jpg。默认转码。
    private boolean isWebpToJpg = true;

    /**
     * Only stored and returned; toString leaves it out.
     */
    private long pointsSet;


    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Uploader's V2 path rejects a null or empty value with UPLOAD_PARAMETER_EMPTY.
     */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUpId() {
        return upId;
    }

    public void setUpId(String upId) {
        this.upId = upId;
    }

    public int getUpIdx() {
        return upIdx;
    }

    public void setUpIdx(int upIdx) {
        this.upIdx = upIdx;
    }

    public int getUpFrag() {
        return upFrag;
    }

    public void setUpFrag(int upFrag) {
        this.upFrag = upFrag;
    }

    public long getUip() {
        return uip;
    }

    public void setUip(long uip) {
        this.uip = uip;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public boolean isAvatar() {
        return isAvatar;
    }

    public void setAvatar(boolean avatar) {
        isAvatar = avatar;
    }

    public boolean isHd() {
        return isHd;
    }

    public void setHd(boolean hd) {
        isHd = hd;
    }

    public boolean isMediaId() {
        return isMediaId;
    }

    public void setMediaId(boolean mediaId) {
        isMediaId = mediaId;
    }

    /**
     * Uploader copies this onto the queued item's isWebpToJpg.
     */
    public boolean isWebpToJpg() {
        return isWebpToJpg;
    }

    public void setWebpToJpg(boolean webpToJpg) {
        isWebpToJpg = webpToJpg;
    }

    /**
     * Follows Map.put: a duplicate key overwrites its entry and returns the old value, otherwise
     * the result is null.
     */
    public String putParameter(String key, String value) {
        return paras.put(key, value);
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter this object.
     */
    public Map<String, String> getParameters() {
        return paras;
    }

    public long getPointsSet() {
        return pointsSet;
    }

    public void setPointsSet(long pointsSet) {
        this.pointsSet = pointsSet;
    }

    /**
     * Lists every field except isWebpToJpg and pointsSet, including the token and the full
     * parameter map.
     */
    @Override
    public String toString() {
        return "UploaderExtra{" +
                "userAgent='" + userAgent + '\'' +
                ", token='" + token + '\'' +
                ", filePath='" + filePath + '\'' +
                ", upId='" + upId + '\'' +
                ", upIdx=" + upIdx +
                ", upFrag=" + upFrag +
                ", uip=" + uip +
                ", mimeType='" + mimeType + '\'' +
                ", isPrivate=" + isPrivate +
                ", isAvatar=" + isAvatar +
                ", isHd=" + isHd +
                ", isMediaId" + isMediaId +
                ", paras=" + paras +
                '}';
    }
}
