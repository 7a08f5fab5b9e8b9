/*
 * Puts a listener in front of an AbsListView's current scroll listener, which it reads by
 * reflection from the view's private mOnScrollListener field. hookScrollListener stores the old
 * listener inside the hook and then installs the hook, so both scroll callbacks reach the old
 * listener. examHookedbyClass tells whether the installed listener is already of a given class,
 * which a caller can check before hooking again. When the field can't be read, the current
 * listener counts as null.
 */
package com.alibaba.doraemon.utils;

import android.widget.AbsListView;

/**
 * Puts a listener in front of a list view's own scroll listener; the hook hands every event on to
 * the listener it replaced.
 */
public class ScrollListenerHooker {

    public static boolean examHookedbyClass(AbsListView listView, Class<?> hookClass) {
        return hookClass.isInstance(currentListener(listView));
    }

    /**
     * The old listener must be read before setOnScrollListener replaces it; read afterwards, it
     * would be the hook itself, and every event would forward to itself without end.
     */
    public static void hookScrollListener(AbsListView listView, OnScrollHookListener hook) {
        hook.mOriginal = currentListener(listView);
        listView.setOnScrollListener(hook);
    }

    private static AbsListView.OnScrollListener currentListener(AbsListView listView) {
        try {
            return (AbsListView.OnScrollListener) ReflectUtils.getProperty(listView, "mOnScrollListener");
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // A missing or inaccessible field counts as no listener, so examHookedbyClass gives
            // false and a new hook forwards nothing.
            return null;
        }
    }

    public static class OnScrollHookListener implements AbsListView.OnScrollListener {

        /**
         * The listener the hook replaced; only hookScrollListener sets it, and it stays null when
         * the view had none.
         */
        private AbsListView.OnScrollListener mOriginal;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mOriginal != null) {
                mOriginal.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mOriginal != null) {
                mOriginal.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }
}
