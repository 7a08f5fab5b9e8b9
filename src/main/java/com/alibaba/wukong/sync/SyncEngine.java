/*
 * Static entry point for the sync subsystem. start initialises ConnectionManager, stores the group
 * id, and starts SyncDispatcher; stop clears the id and stops the dispatcher. The other methods
 * look up service proxies, register result listeners with the dispatcher under a service-path key,
 * and set the executor used for connections.
 */
package com.alibaba.wukong.sync;

import android.text.TextUtils;
import android.util.Log;

import com.selrovel.idl.client.ServiceFactory;

import java.util.concurrent.Executor;

/**
 * 同步引擎，处理同步数据
 */
public class SyncEngine {

    /**
     * 启动同步引擎，groupId 为空时抛出异常
     */
    public static void start(String groupId) {
        Log.v("SyncEngine", "start " + groupId);
        // Initialisation and setGroupId run before the emptiness check, so an empty id is already
        // stored when the exception is thrown and the dispatcher is not started.
        ConnectionManager.getInstance().init();
        ConnectionManager.getInstance().setGroupId(groupId);
        if (TextUtils.isEmpty(groupId)) {
            throw new NullPointerException("SyncEngine launch error, invalid key.");
        }
        SyncDispatcher.getInstance().start();
    }

    /**
     * 停止同步引擎
     */
    public static void stop() {
        Log.v("SyncEngine", "stop");
        ConnectionManager.getInstance().setGroupId(null);
        SyncDispatcher.getInstance().stop();
    }

    /**
     * 获取同步服务
     * Example:
     * get(SyncService.class);
     */
    public static <T> T get(Class<T> aClazz) {
        return ServiceFactory.get(aClazz);
    }

    /**
     * 监听同步请求在内存对象的结果
     */
    @SuppressWarnings("unchecked")
    public static void addSyncListener(Class<?> serviceClazz, String methodName, SyncListener<?> listener) {
        // Listeners are keyed by the path built from the service class and method name; the cast
        // lets one registry hold listeners of any result type.
        String key = SyncUtils.buildServicePath(serviceClazz, methodName);
        SyncDispatcher.getInstance().registerListener(key, (SyncListener<Object>) listener);
    }

    /**
     * 设置同步线程池
     */
    public static void setThreadPool(Executor executor) {
        ConnectionManager.getInstance().setExecutor(executor);
    }

}
