package com.alibaba.wukong.im;

import java.util.List;

/**
 * Told of messages added, removed and changed, on the main thread.
 */
public interface MessageListener {

    enum DataType {
        NORMAL, RECONNECT
    }

    void onAdded(List<Message> messages, DataType type);

    void onRemoved(List<Message> messages);

    void onChanged(List<Message> messages);
}
