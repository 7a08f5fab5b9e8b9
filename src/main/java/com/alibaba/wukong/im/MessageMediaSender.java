/*
 * Sends a chat message, uploading its local media first when needed. send rejects a message
 * without content, routes media content through uploadOne and sends everything else straight to
 * the message RPC. uploadStream does the same for a message that carries an audio stream
 * controller, but uses a synchronous upload whose handle is stored on that controller. In both
 * upload paths the listener writes progress into the message and reports progress below 100 to the
 * caller. When the upload finishes, the listener turns the returned media id into an HTTP URL and
 * only then hands the message to MessageRpc.sendMessage, which reports the final result through
 * the same callback.
 */
package com.alibaba.wukong.im;

import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.protocol.media.MediaIdEncodingException;
import com.selrovel.protocol.media.MediaIdManager;

/**
 * Media message sender
 */
public class MessageMediaSender {
    /**
     * transfer media file to link and send transferred message
     */
    public static void send(final MessageImpl message, final Callback<MessageImpl> callback) {

        // Checked first because both the media test and the trace log below read the content; a
        // null content ends here with the parameter-error code and nothing is sent.
        if (message.mMessageContent == null) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR messageContent is null");
            }
            return;
        }

        // Media content may still point at a remote link; uploadOne decides whether an upload is
        // needed at all.
        if (message.mMessageContent instanceof MessageContentImpl.MediaContent) {
            // upload media
            MessageContentImpl.MediaContent mediaContent = (MessageContentImpl.MediaContent) message.mMessageContent;
            uploadOne(mediaContent, message, callback);
        } else {
            // send non-media message directly
            IMModule.getInstance().getMessageRpc().sendMessage(message, callback);
        }
        // Logged after dispatch; this line does not wait for the upload or the send, which report
        // through the callback.
        TraceLog.logInfo("[TAG] MsgSender execute", "start upload type=" + message.mMessageContent.type());
    }

    public static void uploadStream(final MessageImpl message, final Callback<MessageImpl> callback) {
        TraceLog.logInfo("[TAG] MsgSender uploadStream", "start uploadStream");
        final AudioStreamControllerImpl controller = message.mController;
        // Streams go through this path only when the content is media and an
        // AudioStreamControllerImpl is attached; the controller is asked for its state later to
        // detect cancellation.
        if (message.mMessageContent instanceof MessageContentImpl.MediaContent && controller != null) {
            final MessageContentImpl.MediaContent mediaContent = (MessageContentImpl.MediaContent) message.mMessageContent;
            if (Utils.isLocalUrl(mediaContent.url)) {
                UploadListener streamUploadListener = new UploadListener() {
                    @Override
                    public void onProgress(String id, int totalSize, int uploaded, int percent) {
                        // Progress is stored on the message even when no callback is given; 100 is
                        // not forwarded here because onFinished reports it just before sending.
                        message.mSendProgress = percent;
                        if (percent < 100 && callback != null) {
                            callback.onProgress(message, percent);
                        }
                    }

                    @Override
                    public void onFinished(String id, String url) {
                        TraceLog.logInfo("[TAG] MsgSender uploadStream finish", "Upload suc");
                        try {
                            // If the media id cannot be turned into a URL, the error is logged,
                            // the caller gets UPLOAD_ERR and the message is not sent.
                            mediaContent.url = MediaIdManager.transferToHttpUrl(url);
                        } catch (MediaIdEncodingException e) {
                            Log.e("MessageMediaSender", "transfer mediaid to url failed");
                            if (callback != null) {
                                callback.onException("101005", "UPLOAD_ERR");
                            }
                            return;
                        }
                        // State 2 is the value the code treats as cancelled: the upload finished,
                        // but the message is not sent and the caller gets CANCELED_ERR instead.
                        if (controller.getState() == 2) {
                            // cancelled
                            if (callback != null) {
                                callback.onException("101008", "CANCELED_ERR");
                            }
                        } else {
                            if (callback != null) {
                                callback.onProgress(message, 100);
                            }
                            IMModule.getInstance().getMessageRpc().sendMessage(message, callback);
                        }
                    }

                    @Override
                    public void onError(String id, int code, String info) {
                        TraceLog.logError("[TAG] MsgSender uploadStream fail", "Upload err " + code + " " + info);
                        if (callback != null) {
                            // An upload error after cancellation is reported as CANCELED_ERR, so
                            // the caller sees the cancel rather than a generic upload failure.
                            if (controller.getState() == 2) {
                                callback.onException("101008", "CANCELED_ERR");
                            } else {
                                callback.onException("101005", "UPLOAD_ERR");
                            }
                        }
                    }
                };
                // uploadSync returns a handle that is handed to the controller, tying the running
                // upload to the stream controller the caller holds.
                controller.setController(MediaUploader.getInstance().uploadSync(mediaContent.url, streamUploadListener));
            } else {
                // A non-local url needs no upload, so the message is sent as it is.
                IMModule.getInstance().getMessageRpc().sendMessage(message, callback);
            }
        }
    }

    /**
     * Uploads a local media file through MediaUploader.upload, then rewrites mediaContent.url to
     * the HTTP link and sends. The message object is shared with the listener, which mutates it as
     * the upload progresses. There is no controller here, so no cancellation state is checked.
     */
    private static void uploadOne(final MessageContentImpl.MediaContent mediaContent, final MessageImpl message, final Callback<MessageImpl> callback) {

        // only local files are uploaded, remote links are sent directly
        if (Utils.isLocalUrl(mediaContent.url)) {
            UploadListener uploadListener = new UploadListener() {
                @Override
                public void onProgress(String id, int totalSize, int uploaded, int percent) {
                    message.mSendProgress = percent;
                    if (percent < 100) {
                        if (callback != null) {
                            callback.onProgress(message, percent);
                        }
                    }
                }

                @Override
                public void onFinished(String id, String url) {
                    TraceLog.logInfo("[TAG] MsgSender uploadOne finish", "Upload suc");
                    try {
                        mediaContent.url = MediaIdManager.transferToHttpUrl(url);
                    } catch (MediaIdEncodingException e) {
                        Log.e("MessageMediaSender", "transfer mediaid to url failed");
                        if (callback != null) {
                            callback.onException("101005", "UPLOAD_ERR");
                        }
                        return;
                    }
                    if (callback != null) {
                        callback.onProgress(message, 100);
                    }
                    // Sending happens only after the url is rewritten, so the sent message carries
                    // the uploaded link rather than the local path.
                    IMModule.getInstance().getMessageRpc().sendMessage(message, callback);
                }

                @Override
                public void onError(String id, int code, String info) {
                    TraceLog.logError("[TAG] MsgSender uploadOne fail", "Upload err " + code + " " + info);
                    if (callback != null) {
                        // After an upload error the message is not sent; only the callback hears
                        // about it.
                        callback.onException("101005", "UPLOAD_ERR");
                    }
                }
            };

            MediaUploader.getInstance().upload(mediaContent.url, uploadListener);
        } else {
            IMModule.getInstance().getMessageRpc().sendMessage(message, callback);
        }
    }
}
