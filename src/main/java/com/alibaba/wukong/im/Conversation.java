/*
 * Declares a conversation's values, its remote operations, each reporting to a Callback, and three
 * local updates (draft, local extras and unread reset) that take none. The three enums map the
 * server's integer codes to constants by scanning values(). ConversationStatus falls back to
 * NORMAL for an unknown code, while the typing enums return null.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A single or group conversation as the app sees it: its values, and the operations on it. Each
 * remote operation reports to its Callback on the main thread; the local copy and the listeners
 * follow the server's answer.
 */
public interface Conversation extends Serializable, Comparable<Conversation> {

    enum ConversationStatus {
        NORMAL(0), HIDE(1), QUIT(2), KICKOUT(3), DISBAND(4), OFFLINE(5);

        /**
         * Holds the same number that typeValue() returns; it is the code fromValue matches
         * against.
         */
        public final int value;

        ConversationStatus(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        public static ConversationStatus fromValue(int value) {
            for (ConversationStatus s : values()) {
                if (s.value == value) {
                    return s;
                }
            }
            // An unknown code, such as 9, reads as NORMAL, so the conversation is shown as an
            // ordinary one.
            return NORMAL;
        }
    }

    enum TypingCommand {
        /**
         * TYPING is sent as 1 and CANCEL as 2, through typeValue().
         */
        TYPING(1), CANCEL(2);

        private final int value;

        TypingCommand(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /** null for an absent (-1) or unknown value. */
        public static TypingCommand fromValue(int value) {
            for (TypingCommand c : values()) {
                if (c.value == value) {
                    return c;
                }
            }
            return null;
        }
    }

    enum TypingType {
        /**
         * TEXT is coded 1 and AUDIO 2, through typeValue().
         */
        TEXT(1), AUDIO(2);

        private final int value;

        TypingType(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /** null for an absent (-1) or unknown value. */
        public static TypingType fromValue(int value) {
            for (TypingType t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            return null;
        }
    }

    String conversationId();

    /** 1 single chat, 2 group. */
    int type();

    String title();

    String icon();

    Message latestMessage();

    int unreadMessageCount();

    String draftMessage();

    ConversationStatus status();

    int totalMembers();

    long tag();

    Map<String, String> extension();

    Map<String, String> privateExtension();

    long createdAt();

    boolean isNotificationEnabled();

    String notificationSound();

    boolean hasUnreadAtMeMessage();

    Map<String, String> localExtras();

    /** The top (sort) value; 0 when not on top. */
    long getTop();

    int authority();

    int memberLimit();

    int groupLevel();

    void updateTitle(String title, Message message, Callback<Void> callback);

    void updateIcon(String icon, Message message, Callback<Void> callback);

    void updateTag(long tag, Callback<Void> callback);

    void updateExtension(Map<String, String> extension, Callback<Void> callback);

    void updateNotification(boolean enabled, Callback<Void> callback);

    void updateNotificationSound(String sound, Callback<Void> callback);

    /**
     * The callback receives the top value the server assigned, which ConversationImpl stores and
     * sorts by.
     */
    void stayOnTop(boolean top, Callback<Long> callback);

    void updateAuthority(int authority, Callback<Void> callback);

    void updateMemberLimit(int limit, Callback<Void> callback);

    void updateSuperGroup(int superGroup, Callback<Void> callback);

    /**
     * The optional message is a notice sent along with the change.
     */
    void updateOwner(long openId, Message message, Callback<Void> callback);

    void listMembers(int offset, int count, Callback<List<Member>> callback);

    /**
     * The callback gets the ids the server reports as added, and their count adjusts the local
     * member count.
     */
    void addMembers(List<Long> openIds, Message message, Callback<List<Long>> callback);

    /**
     * isCleanUp is passed to the server as given. The callback gets the ids actually removed, and
     * their count is taken off the local member count.
     */
    void removeMembers(List<Long> openIds, boolean isCleanUp, Message message, Callback<List<Long>> callback);

    void quit(boolean isCleanUp, Message message, Callback<Void> callback);

    void quitSilently(boolean isCleanUp, Message message, Callback<Void> callback);

    void disband(Callback<Void> callback);

    void hideAndClear(Callback<Void> callback);

    void clearMessages(Callback<Void> callback);

    void sendTypingEvent(TypingCommand command, TypingType type, Callback<Void> callback);

    void getConversationCode(Callback<CodeInfo> callback);

    /**
     * These three change only local state, so they take no Callback.
     */
    void updateDraft(String draft);

    void updateLocalExtras(Map<String, String> extras);

    void resetUnreadCount();
}
