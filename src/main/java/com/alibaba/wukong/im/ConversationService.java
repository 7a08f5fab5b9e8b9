package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.util.List;
import java.util.Map;

/**
 * The conversations of the logged-in user, handed out by IMEngine.getIMService.
 */
public interface ConversationService {

    /** Creates a conversation (type 1 single, else group) with the given members besides oneself. */
    void createConversation(Callback<Conversation> callback, String title, String icon, Message message,
                            int type, long tag, Map<String, String> extension, Long... openIds);

    /** The visible conversations in list order, read from the server on the first call after login. */
    void listConversations(Callback<List<Conversation>> callback, int count);

    /** The group conversations kept here, hidden ones included. */
    void listLocalGroupConversations(Callback<List<Conversation>> callback, int count);

    /** The group conversations from the server, from cursor on. */
    void listGroupConversations(Callback<List<Conversation>> callback, long cursor, int count);

    void getConversation(Callback<Conversation> callback, String conversationId);

    void getConversations(Callback<List<Conversation>> callback, String... conversationIds);

    void hideConversations(Callback<Void> callback, String... conversationIds);

    void updateStatus(Callback<Void> callback, Conversation.ConversationStatus status, String... conversationIds);

    /** The conversation a QR code stands for. */
    void checkConversationCode(Callback<ConversationCard> callback, String code);

    void getTotalUnreadCount(Callback<Integer> callback, boolean includeNotificationOff);

    void clearAllUnreadCount(Callback<Void> callback);

    void addConversationListener(ConversationListener listener);

    void removeConversationListener(ConversationListener listener);

    void addConversationChangeListener(ConversationChangeListener listener);

    void removeConversationChangeListener(ConversationChangeListener listener);
}
