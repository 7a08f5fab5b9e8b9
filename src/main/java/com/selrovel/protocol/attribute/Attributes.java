/*
 * Declares the shared attribute keys that tag connections and messages with flags, scheduled
 * tasks, sizes and the connect type. Interface fields are implicitly public static final, so each
 * key is made once through AttributeKey.valueOf when the interface is first initialized, and every
 * user reads and writes through the same key instance.
 */
package com.selrovel.protocol.attribute;

import com.selrovel.protocol.ConnectionManager;
import com.selrovel.protocol.connection.Connection;
import com.selrovel.protocol.thread.IoExecutor;

/**
 * 连接属性管理
 */
public interface Attributes {

    AttributeKey<Connection> SEND_BY = AttributeKey.valueOf("sendBy");
    AttributeKey<Boolean> MAY_DIE_SCHEDULED = AttributeKey.valueOf("may-die");
    AttributeKey<Boolean> SLAVER = AttributeKey.valueOf("slaver");
    AttributeKey<Boolean> PRE_SLAVER = AttributeKey.valueOf("pre-slaver");
    AttributeKey<Boolean> REMOTE =AttributeKey.valueOf("remote");
    AttributeKey<Boolean> HEART_BEAT = AttributeKey.valueOf("heart-beat"); //心跳标识
    AttributeKey<Boolean> WIFI_ONLY =AttributeKey.valueOf("wifi-only");           //只使用wifi通道，不使用蜂窝网络
    AttributeKey<Boolean> TRY_OTHER =AttributeKey.valueOf("try-other");
    AttributeKey<Boolean> RETRY = AttributeKey.valueOf("retry");
    /**
     * Set on a message once encode has run the compression step on it, so a message encoded again,
     * for example after being put back in its queue, is not compressed a second time.
     */
    AttributeKey<Boolean> ENCODE = AttributeKey.valueOf("encode");
    AttributeKey<Boolean> ZIP = AttributeKey.valueOf("zip");
    /**
     * Each blocking connection's read and write loop tasks are kept under these two keys so that
     * unregister and destroy can find and stop them later.
     */
    AttributeKey<IoExecutor.NamedTask> CONNECTION_READ_TASK = AttributeKey.valueOf("conn-read");
    AttributeKey<IoExecutor.NamedTask> CONNECTION_WRITE_TASK = AttributeKey.valueOf("conn-write");
    AttributeKey<IoExecutor.NamedTask> TIMEOUT_TASK = AttributeKey.valueOf("task-timeout");
    AttributeKey<Integer> SIZE_OF_HEADER = AttributeKey.valueOf("header-size");
    AttributeKey<Integer> SIZE_OF_BODY = AttributeKey.valueOf("body-size");
    AttributeKey<Boolean> NO_AUTH = AttributeKey.valueOf("no-auth");
    AttributeKey<ConnectionManager.ConnectType> CONNECT_TYPE = AttributeKey.valueOf("connect-type");
    AttributeKey<Boolean> NO_ACK = AttributeKey.valueOf("no-ack");
    AttributeKey<Boolean> ABANDON_NETWORK_FAILED = AttributeKey.valueOf("abandon-network-failed");

}
