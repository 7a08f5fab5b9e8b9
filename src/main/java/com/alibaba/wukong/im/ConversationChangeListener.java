/*
 * Receives batched change events. Every callback except onTypingEvent gets the list of
 * conversations whose named value changed, so one event can cover many conversations.
 */
package com.alibaba.wukong.im;

import java.util.List;

/**
 * Told on the main thread when a value of visible conversations changes, and of typing events.
 */
public interface ConversationChangeListener {

    void onTitleChanged(List<Conversation> conversations);

    void onIconChanged(List<Conversation> conversations);

    void onStatusChanged(List<Conversation> conversations);

    void onLatestMessageChanged(List<Conversation> conversations);

    void onUnreadCountChanged(List<Conversation> conversations);

    void onDraftChanged(List<Conversation> conversations);

    void onAuthorityChanged(List<Conversation> conversations);

    void onTagChanged(List<Conversation> conversations);

    void onExtensionChanged(List<Conversation> conversations);

    void onAtMeStatusChanged(List<Conversation> conversations);

    void onLocalExtrasChanged(List<Conversation> conversations);

    void onNotificationChanged(List<Conversation> conversations);

    void onNotificationSoundChanged(List<Conversation> conversations);

    void onTopChanged(List<Conversation> conversations);

    void onMemberCountChanged(List<Conversation> conversations);

    void onMemberLimitChanged(List<Conversation> conversations);

    void onGroupLevelChanged(List<Conversation> conversations);

    void onClearMessage(List<Conversation> conversations);

    /**
     * Unlike the other callbacks, reports a single conversation and carries no changed value, only
     * the typing command and kind.
     */
    void onTypingEvent(Conversation conversation, Conversation.TypingCommand command, Conversation.TypingType type);
}
