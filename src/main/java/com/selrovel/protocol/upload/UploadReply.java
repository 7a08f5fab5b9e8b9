/*
 * Base reply for upload requests that reports a response's status to the UploaderV1 listener as a
 * failure.
 */
package com.selrovel.protocol.upload;

import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Response;

/**
 * 上传请求的回复：子类处理成功，其它状态在这里按超时或服务器错误报给监听
 */
public abstract class UploadReply implements Reply<Response> {

    protected UploaderV1.UploadListener callback;

    public UploadReply(UploaderV1.UploadListener callback) {
        this.callback = callback;
    }

    @Override
    public void on(Response response) {
        int code = response.status().code;
        // 408 and 600 count as timeouts; every other code is a server error.
        if (code == 408 || code == 600) {
            callback.onFailed(ErrorMsg.UPLOAD_TIMEOUT);
        } else {
            callback.onFailed(ErrorMsg.UPLOAD_SERVER_ERROR);
        }
    }
}
