package com.alibaba.wukong.sync;

import java.util.Map;

/**
 * The outcome of a resent request: the call's arguments and extras, and its result or error.
 */
public class SyncResult<T> {
    public boolean mSuccess;
    public Object[] args;
    public T mData;
    public Map<String, String> mExtras;
    public String mErrorCode;
    public String mErrorDesc;
}
