package com.alibaba.wukong.im;

/**
 * A member as the server lists it and the conversation table keeps it: open id, profile tag, role.
 */
public class MemberInfo implements java.io.Serializable {

    public long mOpenId;
    public long mTag;
    public int roleType;

    public MemberInfo() {
    }
}
