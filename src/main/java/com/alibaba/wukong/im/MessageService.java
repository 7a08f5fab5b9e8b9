package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.util.List;

/**
 * Messages for an app: build one of each kind to send with Message.sendTo, list a conversation's
 * messages, remove them, and hear of changes.
 */
public interface MessageService {

    void addMessageListener(MessageListener listener);

    void removeMessageListener(MessageListener listener);

    void removeMessages(Callback<Void> callback, String cid, Long... messageIds);

    void removeLocalMessages(Callback<Void> callback, String cid, Long... messageIds);

    void setMessageProxy(MessageProxy proxy);

    Message buildTextMessage(String text);

    /** url: a local file path (uploaded on send) or a media URL. */
    Message buildImageMessage(String url, long size, int picType);

    Message buildAudioMessage(String url, long duration, List<Integer> volumns);

    /** streaming: sent while url's recording still grows; getAudioStreamController() then finishes or cancels it. */
    Message buildAudioMessage(String url, long duration, List<Integer> volumns, boolean streaming);

    Message buildFileMessage(String url, long size, String fileName, String fileType);

    /** count messages older than from (the newest when null), from the local database. */
    void listMessages(Callback<List<Message>> callback, String cid, Message from, int count);

    /** count messages older than from (the newest when null), from the server; they are kept locally. */
    void listRemoteMessages(Callback<List<Message>> callback, String cid, Message from, int count);
}
