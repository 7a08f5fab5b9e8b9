/*
 * Declares a conversation member as a user plus a role, with RoleType mapping the integer role
 * code to an enum.
 */
package com.alibaba.wukong.im;

/**
 * A member of a conversation: the user and the role held.
 */
public interface Member {

    enum RoleType {
        MEMBER(0), OWNER(1), ADMIN(2);

        private final int value;

        RoleType(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /**
         * Unknown codes become MEMBER, so fromValue never returns null; for example, 5 reads as
         * MEMBER.
         */
        public static RoleType fromValue(int value) {
            for (RoleType r : values()) {
                if (r.value == value) {
                    return r;
                }
            }
            return MEMBER;
        }
    }

    User user();

    RoleType roleType();
}
