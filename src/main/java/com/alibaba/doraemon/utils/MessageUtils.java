/*
 * Each message built by obtainMessage wraps its callback so the registered listeners hear
 * onMessageSend once when it is built. They then hear onMessageBeforeExe and onMessageAfterExe
 * around the callback, on the thread that handles the message.
 */
package com.alibaba.doraemon.utils;

import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds Handler messages whose run is told to the registered listeners: when the message is made,
 * before and after its callback runs.
 */
public class MessageUtils {

    /**
     * Copy-on-write, so a listener can register while another thread walks the list; each walk
     * sees the list as it was when the walk began.
     */
    private static final List<MessageLifeCycleListener> sListeners = new CopyOnWriteArrayList<MessageLifeCycleListener>();

    public static void regMessageExeListener(MessageLifeCycleListener listener) {
        sListeners.add(listener);
    }

    public static Message obtainMessage(final Runnable callback) {
        // A one-slot array lets the runnable refer to its own message, which exists only after
        // Message.obtain returns.
        final Message[] message = new Message[1];
        // The target handler is null here; sending the message through a Handler sets that handler
        // as its target.
        message[0] = Message.obtain(null, new Runnable() {
            @Override
            public void run() {
                for (MessageLifeCycleListener listener : sListeners) {
                    listener.onMessageBeforeExe(message[0]);
                }
                try {
                    callback.run();
                } finally {
                    for (MessageLifeCycleListener listener : sListeners) {
                        listener.onMessageAfterExe(message[0]);
                    }
                }
            }
        });
        for (MessageLifeCycleListener listener : sListeners) {
            listener.onMessageSend(message[0]);
        }
        return message[0];
    }

    public interface MessageLifeCycleListener {
        void onMessageSend(Message message);

        void onMessageBeforeExe(Message message);

        void onMessageAfterExe(Message message);

        void onMessageRecycled(Message message);
    }
}
