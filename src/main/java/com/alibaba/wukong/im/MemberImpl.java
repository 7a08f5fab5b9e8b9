/*
 * Holds a member's user and role in public fields that the getters return unchanged.
 */
package com.alibaba.wukong.im;

public class MemberImpl implements Member {

    public User currentUser;
    public RoleType role;

    @Override
    public User user() {
        return currentUser;
    }

    @Override
    public RoleType roleType() {
        return role;
    }
}
