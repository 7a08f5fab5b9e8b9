/*
 * Mutable holder for one parsed upload response, with one getter and setter per field; it parses
 * and checks nothing, so an unset number stays 0 and an unset string null.
 */
package com.selrovel.protocol.upload;

/**
 * 上传响应：up-resp 头 "taskId&idx[&fragSize]" 与 JSON 体
 */
public class UpResponse {
    private String taskId;
    /**
     * Fragment index as the response gives it, not checked against the file's fragment count.
     */
    private int upIdx;
    /**
     * 0 when never set; UpFileItem.setFragSize ignores such a value.
     */
    private int upFrag;
    private String uri;
    private String thumb;
    private String hd;
    private String mediaId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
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

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getHd() {
        return hd;
    }

    public void setHd(String hd) {
        this.hd = hd;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }
}
