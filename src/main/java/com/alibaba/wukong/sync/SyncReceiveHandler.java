/*
 * Base for receivers of synced data of one numeric data type. Each instance registers itself with
 * SyncService while it is being constructed. It records its element model type, either from the
 * subclass's generic argument or from an explicit class, so that received data can be delivered to
 * onReceived as typed lists.
 */
package com.alibaba.wukong.sync;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 *
 * 业务申明序列模型并注册到 {@link com.alibaba.wukong.sync.SyncService} 模块后，需要监听对应的数据获取信息
 * 在监听中能够获取到序列数据以及对应的序列类型
 */
public abstract class SyncReceiveHandler<T> {

    // Type to listen
    private Type mType;
    private int mDataType;

    /**
     * Registration happens inside the constructor, so SyncService can see this handler before any
     * subclass fields are initialised. Result-type inference needs a subclass that fixes T.
     */
    public SyncReceiveHandler(int type) {
        Type superClass = getClass().getGenericSuperclass();
        ParameterizedType parameterizedType = (ParameterizedType) superClass;
        mType = parameterizedType.getActualTypeArguments()[0];
        mDataType = type;
        SyncService.registerHandler((SyncReceiveHandler<Object>) this);
    }

    public SyncReceiveHandler(int type, Class<T> modelClass) {
        mType = modelClass;
        mDataType = type;
        SyncService.registerHandler((SyncReceiveHandler<Object>) this);
    }

    public int getType() {
        return mDataType;
    }

    public Type getModelType() {
        return mType;
    }

    /**
     * 收到某个数组级别的数据回调
     */
    public abstract void onReceived(List<T> datas);
}
