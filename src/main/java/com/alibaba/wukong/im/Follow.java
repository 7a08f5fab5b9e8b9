/*
 * Declares a follow relation that is comparable with other relations, with FollowStatus mapping a
 * long code to an enum.
 */
package com.alibaba.wukong.im;

/**
 * A follow relation between the current user and another one.
 */
public interface Follow extends Comparable<Follow> {

    enum FollowStatus {
        NONE(0),
        FOLLOWING(1),
        FOLLOWER(2),
        BOTHWAY_FOLLOW(3);

        private final long status;

        FollowStatus(long status) {
            this.status = status;
        }

        public long getStatus() {
            return status;
        }

        /**
         * Unknown codes fall back to NONE; for example, 3 gives BOTHWAY_FOLLOW and 5 gives NONE.
         */
        public static FollowStatus fromValue(long value) {
            for (FollowStatus s : values()) {
                if (s.status == value) {
                    return s;
                }
            }
            return NONE;
        }
    }
}
