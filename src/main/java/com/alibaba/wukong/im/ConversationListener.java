package com.alibaba.wukong.im;

import java.util.List;

/**
 * Told on the main thread when conversations join or leave the visible list.
 */
public interface ConversationListener {

    void onAdded(List<Conversation> conversations);

    void onRemoved(List<Conversation> conversations);
}
