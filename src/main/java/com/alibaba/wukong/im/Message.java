/*
 * Defines the message contract apps work with: accessors, asynchronous operations that report
 * through a Callback, and local updates such as private tags and extras. Four nested enums turn
 * stored integer codes into types, and each has its own fallback for unknown codes.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A chat message: what it holds, and the operations an app runs on it. Messages are ordered by
 * their creation time.
 */
public interface Message extends Serializable, Comparable<Message> {

    /**
     * Each constant carries the integer code it is stored under; typeValue returns that code and
     * fromValue maps it back.
     */
    enum MessageStatus {
        OFFLINE(0), SENDING(1), SENT(2), DELETED(3);

        private final int value;

        MessageStatus(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /**
         * Unknown codes fall back to OFFLINE, which is also what a zero code means.
         */
        public static MessageStatus fromValue(int value) {
            for (MessageStatus s : values()) {
                if (s.value == value) {
                    return s;
                }
            }
            return OFFLINE;
        }
    }

    enum MessageType {
        NORMAL(1), SILENT(2);

        private final int value;

        MessageType(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        public static MessageType fromValue(int value) {
            // Only 2 is SILENT; 0, 1 and every other code read as NORMAL.
            return value == 2 ? SILENT : NORMAL;
        }
    }

    enum CreatorType {
        SELF(1), SYSTEM(2);

        private final int value;

        CreatorType(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        public static CreatorType fromValue(int value) {
            // Only 2 is SYSTEM; every other code, 0 included, reads as SELF.
            return value == 2 ? SYSTEM : SELF;
        }
    }

    enum ReadStatus {
        UNDELIVERED(0), UNREAD(1), READ(2);

        private final int value;

        ReadStatus(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /**
         * Unknown codes fall back to UNDELIVERED, code 0; for example, 3 reads as UNDELIVERED, not
         * READ.
         */
        public static ReadStatus fromValue(int value) {
            for (ReadStatus s : values()) {
                if (s.value == value) {
                    return s;
                }
            }
            return UNDELIVERED;
        }
    }

    Conversation conversation();

    long messageId();

    String localId();

    /**
     * Sending is asynchronous, and its outcome arrives through the handler rather than a return
     * value.
     */
    void sendTo(Conversation conversation, Callback<Message> handler);

    int sendProgress();

    long senderId();

    MessageType messageType();

    CreatorType creatorType();

    long createdAt();

    int unReadCount();

    int receiverCount();

    void read();

    boolean allReceiversRead();

    boolean iHaveRead();

    int recallStatus();

    /**
     * Deletion is asynchronous too, and it reports only success or failure through the handler.
     */
    void delete(Callback<Void> handler);

    MessageStatus status();

    long tag();

    String extension(String key);

    long privateTag();

    void updatePrivateTag(long tag);

    String privateExtension(String key);

    void updatePrivateExtension(String key, String value);

    void updateExtension(Map<String, String> extension);

    void unreadMembers(Callback<List<MessageReceiver>> handler);

    MessageContent messageContent();

    AudioStreamController getAudioStreamController();

    boolean isAt();

    Map<Long, String> atOpenIds();

    void updateLocalExtras(Map<String, String> extras);

    Map<String, String> localExtras();

    void messageReceivers(Callback<List<MessageReceiver>> handler);

    void compareOffset(Message message, CreatorType type, Callback<Integer> handler);

    void getOffsetMessage(int offset, CreatorType type, boolean isContinued, Callback<Message> handler);

    void recallMessage(Callback<Void> callback);

    void updateLocalRecallStatus(int recallStatus);

    boolean canRecall();
}
