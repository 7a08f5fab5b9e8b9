/*
 * Shared guards for IM calls that report a failure through the callback with a fixed code and
 * return false so the caller can stop. It also holds local id generators and ListCallback, which
 * delivers a List of subtype T to a callback that expects a List of R.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.auth.AuthService;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestUtils {

    private static final Random random = new Random(System.currentTimeMillis());
    private static AtomicInteger sequence = new AtomicInteger();

    /**
     * Reports 101004 NOT_LOGIN_ERR when not signed in; the callback receives the error and the
     * caller gets false.
     */
    public static boolean checkLogin(Callback<?> callback) {
        boolean login = AuthService.getInstance().isLogin();
        if (!login) {
            TraceLog.logError("[TAG] Check login", "not login");
            CallbackUtils.onException(callback, "101004", "NOT_LOGIN_ERR");
        }
        return login;
    }

    public static boolean checkOpenIds(Callback<?> callback, List<Long> openIds) {
        // A null or empty list reports 101002.
        boolean ok = (openIds != null && !openIds.isEmpty());
        if (!ok) {
            CallbackUtils.onException(callback, "101002",
                                      "PARAMETER_ERR openid is empty");
        }
        return ok;
    }

    public static boolean checkMessage(Callback<?> callback, Message message) {
        boolean ok = true;
        // A null message passes this check; only a non-null message that is not a MessageImpl is
        // rejected.
        if (message != null && !(message instanceof MessageImpl)) {
            CallbackUtils.onException(callback, "101002",
                                      "PARAMETER_ERR message must build from Conversation");
            ok = false;
        }
        return ok;
    }

    /**
     * Synchronized so the reset and increment happen as one step. Trace: at 238327 the call
     * returns 238328; the next call resets to 0 and returns 1, so the suffix cycles from 1 to
     * 238328.
     */
    public synchronized static String generateId() {
        sequence.compareAndSet(238328, 0);

        return IdEncoder.encode(System.currentTimeMillis()) + IdEncoder.encode(sequence.incrementAndGet());
    }

    public static long generateNegativeId() {
        // Example: a millisecond value of 5 with a random draw of 7 gives -5007. For positive
        // times the result is always negative, so isInvalidMid rejects it.
        return -(System.currentTimeMillis() * 1000 + random.nextInt(1000));
    }

    public static boolean isInvalidMid(long mid) {
        // Zero and every negative id count as invalid, including those made by generateNegativeId.
        return mid <= 0;
    }

    public static class ListCallback<T extends R, R> implements Callback<List<T>> {

        private Callback<List<R>> mCallback;
        /**
         * The one list is reused and cleared on every call, so a receiver that keeps it will see
         * its contents replaced by the next delivery.
         */
        private List<R> resultList;

        public ListCallback(Callback<List<R>> callback) {
            this.mCallback = callback;
        }

        @Override
        public void onProgress(List<T> data, int progress) {
            if (mCallback != null) {
                if(resultList == null) {
                    resultList = new ArrayList<>();
                }
                resultList.clear();
                if (data != null) {
                    resultList.addAll(data);
                }
                mCallback.onProgress(resultList, progress);
            }
        }

        @Override
        public void onSuccess(List<T> data) {
            if (mCallback != null) {
                if(resultList == null) {
                    resultList = new ArrayList<>();
                }
                resultList.clear();
                if (data != null) {
                    resultList.addAll(data);
                }
                mCallback.onSuccess(resultList);
            }
        }

        @Override
        public void onException(String code, String reason) {
            if (mCallback != null) {
                mCallback.onException(code, reason);
            }
        }
    }
}
