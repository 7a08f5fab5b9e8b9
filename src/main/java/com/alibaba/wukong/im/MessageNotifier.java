/*
 * Fans out message events to a single static list of MessageListener objects shared by the whole
 * process. Each notify method first builds the list it will deliver; toList wraps a single message
 * in a one-element list. A null or empty input returns at once. Otherwise the method posts one
 * Runnable that calls the matching listener method on every registered listener, in the order they
 * were added. Listeners are read when the Runnable runs, not when notify is called.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.CallbackUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Notifies the registered MessageListeners about added, removed and changed messages.
 * All callbacks are posted through CallbackUtils.runOnUiThread.
 */
public class MessageNotifier {
	/**
	 * A listener added twice is kept twice and so is called twice for each event.
	 */
	private static final List<MessageListener> listeners =
	        Collections.synchronizedList(new ArrayList<MessageListener>());

	private MessageNotifier() {}

	/**
	 * Null listeners are dropped here, so the delivery loops never see a null element.
	 */
	public synchronized static void addListener(MessageListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * List.remove drops only the first equal entry, so each add needs its own remove.
	 */
	public synchronized static void removeListener(MessageListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}


	public static void notifyAdded(final Message message) {
		if (message != null) {
			final ArrayList<Message> list = toList(message);
			CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		            for (MessageListener l : new ArrayList<MessageListener>(listeners)) {
		            	l.onAdded(list, MessageListener.DataType.NORMAL);
		            }
				}

			});
		}
	}

	public static void notifyAddedList(final ArrayList<Message> list, final MessageListener.DataType dataType) {
		if (list != null && !list.isEmpty()) {
			CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		            for (MessageListener l : new ArrayList<MessageListener>(listeners)) {
		            	l.onAdded(list, dataType);
		            }
				}

			});
		}
	}

	public static void notifyRemoved(final Message message) {
		if (message != null) {
			final ArrayList<Message> list = toList(message);
			CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		            for (MessageListener l : new ArrayList<MessageListener>(listeners)) {
		                l.onRemoved(list);
		            }
				}

			});
		}
	}

	public static void notifyRemovedList(final ArrayList<Message> list) {
		if (list != null && !list.isEmpty()) {
			CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		            for (MessageListener l : new ArrayList<MessageListener>(listeners)) {
		                l.onRemoved(list);
		            }
				}

			});
		}
	}

	public static void notifyChanged(final Message message) {
		if (message != null) {
			final ArrayList<Message> list = toList(message);
			CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		            for (MessageListener l : new ArrayList<MessageListener>(listeners)) {
		                l.onChanged(list);
		            }
				}

			});
		}
	}

	/**
	 * List counterpart of notifyChanged; like the other list methods, it posts nothing for a null
	 * or empty list.
	 */
	public static void onChanged(final ArrayList<Message> list) {
		if (list != null && !list.isEmpty()) {
			CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		            for (MessageListener l : new ArrayList<MessageListener>(listeners)) {
		                l.onChanged(list);
		            }
				}

			});
		}
	}

	private static ArrayList<Message> toList(Message m) {
		ArrayList<Message> list = new ArrayList<Message>();
		list.add(m);
		return list;
	}
}
