/*
 * Base for callbacks that receive sync results. Each listener records the parameter types it
 * expects and its Result type, which is read from the generic superclass or given as a class.
 */
package com.alibaba.wukong.sync;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 监听同步请求结果
 */
public abstract class SyncListener<Result> {

    private Type mResultType;
    private Type[] mParamsType;

    /**
     * The subclass must fix Result to a concrete type, as in new SyncListener<Foo>(types){...}. A
     * subclass declared without a type argument makes the cast to ParameterizedType fail.
     */
    public SyncListener(Type[] paramsType) {
        Type superClass = getClass().getGenericSuperclass();
        ParameterizedType parameterizedType = (ParameterizedType) superClass;
        mParamsType = paramsType;
        mResultType = parameterizedType.getActualTypeArguments()[0];
    }

    public SyncListener(Type[] paramsType, Class<Result> resultClass) {
        mParamsType = paramsType;
        mResultType = resultClass;
    }

    public Type getResultType() {
        return mResultType;
    }

    public Type[] getParamsType() {
        return mParamsType;

    }

    public abstract void onResult(SyncResult<Result> result);
}
