package com.selrovel.protocol.upload;

/**
 * 上传结果监听（与 Uploader.OnFileUploadListener 相同）
 */
public interface OnFileUploadListener extends Uploader.OnFileUploadListener {
}
