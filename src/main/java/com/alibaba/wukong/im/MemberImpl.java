/*
 * Holds a member's user and role in public fields that the getters return unchanged.
 */
package com.alibaba.wukong.im;

public class MemberImpl implements Member {

    public User user;
    public RoleType roleType;

    @Override
    public User user() {
        return user;
    }

    @Override
    public RoleType roleType() {
        return roleType;
    }
}
