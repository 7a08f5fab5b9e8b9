/*
 * Broadcasts conversation events to two static listener registries: ConversationListener for
 * additions and removals, and ConversationChangeListener for attribute changes, typing events and
 * message clearing. Each notify method checks its input and wraps a single conversation in a
 * one-element list. It then hands a Runnable to CallbackUtils.runOnUiThread, and that Runnable
 * walks a copy of the matching registry and calls each listener in turn. The copy is taken only
 * when the Runnable runs, so the listeners called are the ones registered at that moment, not when
 * the notify method was called. Typing events differ: they look up each conversation in the
 * IMModule conversation cache before dispatching.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.idl.typing.models.DeliveryTypingModel;
import com.alibaba.wukong.idl.typing.models.TypingModel;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Conversation Change Notification
 */
public class ConversationNotifier {
    /**
     * The constructor is private and every member is static, so all callers share one pair of
     * registries.
     */
    private ConversationNotifier() {
    }

    // change listeners
    private static final List<ConversationChangeListener> changeListeners =
            Collections.synchronizedList(new ArrayList<ConversationChangeListener>());

    /**
     * Register a conversation change listener implemented by caller
     *
     * @param listener Conversation change listener
     */
    public static void addConversationChangeListener(ConversationChangeListener listener) {
        // A null listener is ignored. Duplicates are not checked, so a listener added twice is
        // called twice for each event.
        if (listener != null) {
            changeListeners.add(listener);
        }
    }

    /**
     * Unregister a conversation change listener
     *
     * @param listener Conversation change listener
     */
    public static void removeConversationChangeListener(ConversationChangeListener listener) {
        if (listener != null) {
            // List.remove(Object) matches by equals and drops only the first match, so a listener
            // added twice needs two removals.
            changeListeners.remove(listener);
        }
    }

    // listeners
    private static final List<ConversationListener> listeners =
            Collections.synchronizedList(new ArrayList<ConversationListener>());

    /**
     * The list is already synchronized, and this method also takes the ConversationNotifier class
     * lock. The same null and duplicate rules apply as for change listeners.
     */
    public static synchronized void addConversationListener(ConversationListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * This removes only the first equal entry, so a listener registered twice needs two removals.
     */
    public static synchronized void removeConversationListener(ConversationListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Notify to add Conversations
     *
     * @param conversation conversation added
     */
    public static void notifyConversationAdded(Conversation conversation) {
        if (conversation != null) {
            // The single conversation is wrapped so listeners receive the same list shape as the
            // batch overload gives them.
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Iterating over a fresh copy lets a listener add or remove listeners inside
                    // its callback without disturbing this loop. The copy is made when the
                    // Runnable runs, not at the notify call.
                    for (ConversationListener listener : new ArrayList<>(listeners)) {
                        // Every listener receives the same list instance, so a listener that
                        // changes the list changes what later listeners see.
                        listener.onAdded(list);
                    }
                }
            });
        }
    }

    /**
     * Notify to add Conversations
     *
     * @param list list of conversations added
     */
    public static void notifyConversationAdded(final ArrayList<Conversation> list) {
        // A null or empty list posts nothing. A non-empty list is captured by reference, not
        // copied, so changes the caller makes before the Runnable runs are visible to listeners.
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationListener listener : new ArrayList<>(listeners)) {
                        // As with the single-conversation overload, all listeners share this one
                        // list instance.
                        listener.onAdded(list);
                    }
                }
            });
        }
    }

    /**
     * Notify to remove Conversations
     *
     * @param conversation conversations removed
     */
    public static void notifyConversationRemoved(Conversation conversation) {
        if (conversation != null) {
            // A new one-element list is built per call, so separate removal notifications never
            // share a list.
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removals go to the same ConversationListener registry as additions, but
                    // through onRemoved.
                    for (ConversationListener listener : new ArrayList<>(listeners)) {
                        listener.onRemoved(list);
                    }
                }
            });
        }
    }

    /**
     * Notify to remove Conversations
     *
     * @param list list of conversations removed
     */
    public static void notifyConversationRemoved(final ArrayList<Conversation> list) {
        // The same null/empty guard applies as for batch additions. Passing an empty list is a
        // silent no-op, not an error.
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationListener listener : new ArrayList<>(listeners)) {
                        listener.onRemoved(list);
                    }
                }
            });
        }
    }

    /**
     * Notify conversation title changed
     *
     * @param conversation changed conversation
     */
    public static void notifyTitleChanged(Conversation conversation) {
        // From here on, notifications go to changeListeners rather than the add/remove listeners,
        // so an object registered only as a ConversationListener never sees them.
        if (conversation != null) {
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The copy is taken at run time, so a change listener removed after this call
                    // but before the Runnable runs is not called.
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onTitleChanged(list);
                    }
                }
            });
        }
    }

    /**
     * Notify conversation icon changed
     *
     * @param conversation changed conversation
     */
    public static void notifyIconChanged(Conversation conversation) {
        // Each attribute-change method below repeats the same steps. It ignores null, wraps the
        // conversation in a list, posts a Runnable, and calls one callback on each registered
        // change listener.
        if (conversation != null) {
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onIconChanged(list);
                    }
                }
            });
        }
    }

    /**
     * Notify conversation status changed
     *
     * @param conversation changed conversation
     */
    public static void notifyStatusChanged(Conversation conversation) {
        // A null conversation produces no notification and no posted Runnable.
        if (conversation != null) {
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onStatusChanged(list);
                    }
                }
            });
        }
    }

    /**
     * Notify conversation latest message changed
     *
     * @param conversation changed conversation
     */
    public static void notifyLatestMessageChanged(Conversation conversation) {
        // This single-conversation form and the list form both end in onLatestMessageChanged, so
        // listeners cannot tell which one was used.
        if (conversation != null) {
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onLatestMessageChanged(list);
                    }
                }
            });
        }
    }

    /**
     * Notify conversation latest message changed
     *
     * @param list list of conversations
     */
    public static void notifyLatestMessageChanged(final ArrayList<Conversation> list) {
        // A null or empty list is skipped. Otherwise the caller's list is passed to every listener
        // as is, and is not copied.
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onLatestMessageChanged(list);
                    }
                }
            });
        }

    }

    /**
     * Notify conversation unread count changed
     *
     * @param conversation changed conversation
     */
    public static void notifyUnreadCountChanged(Conversation conversation) {
        // A single conversation becomes a one-element list, for example [c], so
        // onUnreadCountChanged always receives a list even for one change.
        if (conversation != null) {
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onUnreadCountChanged(list);
                    }
                }
            });
        }
    }

    /**
     * Notify conversation unread count changed
     *
     * @param list changed conversations
     */
    public static void notifyUnreadCountChanged(final ArrayList<Conversation> list) {
        // The batch form lets one callback per listener cover several conversations. Three
        // conversations give one onUnreadCountChanged call per listener, not three.
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onUnreadCountChanged(list);
                    }
                }
            });
        }

    }

    /**
     * Notify conversation draft changed
     *
     * @param conversation changed conversation
     */
    public static void notifyDraftChanged(Conversation conversation) {
        // Draft changes use the same single-conversation flow and have no batch overload.
        if (conversation != null) {
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onDraftChanged(list);
                    }
                }
            });
        }
    }

    /**
     * Notify conversation authority changed
     *
     * @param conversation changed conversation
     */
    public static void notifyAuthorityChanged(Conversation conversation) {
        // A null conversation returns without any callback being scheduled.
        if (conversation != null) {
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onAuthorityChanged(list);
                    }
                }
            });
        }
    }

    /**
     * Notify conversation tag changed
     *
     * @param conversation changed conversation
     */
    public static void notifyTagChanged(Conversation conversation) {
        // Tag changes are delivered as a one-element list, like every other single-conversation
        // change here.
        if (conversation != null) {
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onTagChanged(list);
                    }
                }
            });
        }
    }

    /**
     * Notify conversation extension information changed
     *
     * @param conversation changed conversation
     */
    public static void notifyExtensionChanged(Conversation conversation) {
        // The shared list is built before posting, so the Runnable reads only the captured list
        // and the registry.
        if (conversation != null) {
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onExtensionChanged(list);
                    }
                }
            });
        }
    }

    /**
     * Notify conversation at-me status changed
     *
     * @param conversation changed conversation
     */
    public static void notifyAtMeStatusChanged(Conversation conversation) {
        // At-me status changes follow the same null check and wrapping as the other attribute
        // notifications.
        if (conversation != null) {
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onAtMeStatusChanged(list);
                    }
                }
            });
        }
    }

    /**
     * Notify local extras changed
     *
     * @param conversation changed conversation
     */
    public static void notifyLocalExtrasChanged(Conversation conversation) {
        // Local extras changes go to onLocalExtrasChanged on each change listener registered when
        // the Runnable runs.
        if (conversation != null) {
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onLocalExtrasChanged(list);
                    }
                }
            });
        }
    }

    /**
     * Notify conversation notification setting changed
     *
     * @param conversation changed conversation
     */
    public static void notifyNotificationChanged(Conversation conversation) {
        // Notification setting changes are delivered with the same copy-then-iterate dispatch.
        if (conversation != null) {
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onNotificationChanged(list);
                    }
                }
            });
        }
    }

    /**
     * Notification sound changed
     *
     * @param conversation changed conversation
     */
    public static void notifyNotificationSoundChanged(Conversation conversation) {
        // Sound changes use their own callback, onNotificationSoundChanged, separate from
        // onNotificationChanged, so listeners must handle each one.
        if (conversation != null) {
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onNotificationSoundChanged(list);
                    }
                }
            });
        }
    }

    /**
     * Notify conversation top status changed
     *
     * @param conversation changed conversation
     */
    public static void notifyTopChanged(Conversation conversation) {
        // Top status changes are sent as a one-element list to every registered change listener.
        if (conversation != null) {
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onTopChanged(list);
                    }
                }
            });
        }
    }

    /**
     * Notify group member count changed
     *
     * @param conversation changed conversation
     */
    public static void notifyMemberCountChanged(Conversation conversation) {
        // Member count changes follow the same single-conversation pattern and have no batch
        // overload.
        if (conversation != null) {
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onMemberCountChanged(list);
                    }
                }
            });
        }
    }

    /**
     * Returns a fresh, mutable ArrayList holding exactly the given conversation. Callers have
     * already rejected null, so the list never contains a null element.
     */
    private static ArrayList<Conversation> wrapInList(Conversation conversation) {
        ArrayList<Conversation> list = new ArrayList<>();
        list.add(conversation);

        return list;
    }

    /**
     * Notify user typing events
     * @param deliveryTypingModel typing events delivered
     */
    public static void notifyTypingEvents(final DeliveryTypingModel deliveryTypingModel) {
        // Returns before posting anything when the model or its typingModels list is null. An
        // empty list still posts a Runnable whose loop does nothing.
        if (deliveryTypingModel == null || deliveryTypingModel.typingModels == null) {
            return;
        }

        CallbackUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Models are handled in list order, and each one produces its own set of callbacks
                // instead of one combined list.
                for (TypingModel typingModel : deliveryTypingModel.typingModels) {
                    // The cache lookup runs inside the Runnable, so it reflects the cache when the
                    // Runnable runs. A model whose conversation the cache returns null for is
                    // skipped without any callback.
                    Conversation conversation = IMModule.getInstance().getConversationCache().peekConversation(typingModel.conversationId);
                    if (conversation != null) {
                        // The command and type are converted separately for each model through
                        // Utils.intValue with -1 as the fallback argument, then mapped by the
                        // enums' fromValue.
                        Conversation.TypingCommand command = Conversation.TypingCommand.fromValue(Utils.intValue(typingModel.command, -1));
                        Conversation.TypingType type = Conversation.TypingType.fromValue(Utils.intValue(typingModel.type, -1));
                        // Each listener gets one onTypingEvent call per resolved model, with the
                        // conversation passed directly rather than in a list. For example, three
                        // cached conversations and two listeners give six calls.
                        for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                            listener.onTypingEvent(conversation, command, type);
                        }
                    }
                }
            }
        });
    }

    /**
     * Member limit changes use the same flow: null is ignored, the conversation is wrapped, and
     * onMemberLimitChanged is called on each change listener.
     */
    public static void notifyMemberLimitChanged(Conversation conversation) {
        if (conversation != null) {
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onMemberLimitChanged(list);
                    }
                }
            });
        }
    }

    /**
     * Group level changes use the same flow, ending in onGroupLevelChanged on each change
     * listener.
     */
    public static void notifyGroupLevelChanged(Conversation conversation) {
        if (conversation != null) {
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onGroupLevelChanged(list);
                    }
                }
            });
        }
    }

    /**
     * Notify conversation messages cleared
     * @param conversation changed conversation
     */
    public static void notifyClearMessage(Conversation conversation) {
        // Clearing a conversation's messages is reported to change listeners through
        // onClearMessage, not to the ConversationListener registry. A null conversation is
        // ignored.
        if (conversation != null) {
            final ArrayList<Conversation> list = wrapInList(conversation);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The registry is copied first, so a listener that unregisters itself in
                    // onClearMessage does not affect this iteration.
                    for (ConversationChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onClearMessage(list);
                    }
                }
            });
        }
    }
}
