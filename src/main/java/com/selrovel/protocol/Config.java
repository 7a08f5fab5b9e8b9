/*
 * Process-wide settings kept in public static fields that other classes read and may overwrite;
 * most are limits and intervals for the connection, logging and scheduling. The Chinese notes name
 * heartbeat, connect timeout, ack expiry, ping, reconnect, statistics, log level, scheduling and
 * keepalive.
 */
package com.selrovel.protocol;

import com.selrovel.protocol.connection.Connection;
import com.selrovel.protocol.log.FileLogger;
import com.selrovel.protocol.version.VersionInfo;

//配置文件
public class Config {

    /**
     * Fixed once, when the class is initialized.
     */
    public static final String VERSION = VersionInfo.getVersion();

    /**
     * Read in milliseconds when the keep-alive alarm starts. 300000 gives a tick every five
     * minutes, and a later change does not reschedule the alarm.
     */
    public static long KEEP_ALIVE_INTERVAL   = 300000; // 心跳间隔时间
    public static long SOCKET_TIMEOUT        = 120000;
    public static long REQUEST_TIMEOUT       = 10000;
    public static int  CONNECT_TIMEOUT       = 20000;  // 链接超时时间
    public static long ACK_TIMEOUT           = 120000; // ack失效时间
    public static long HEARTBEAT_INTERVAL    = 300000;
    public static long RETRY_INTERVAL        = 10000;
    public static int  IDLE_TIMEOUT          = 600000; // IO idle timeout
    public static int  WRITE_TIMEOUT         = 10000;  // IO write timeout
    public static long PING_INTERVAL         = 5000;   // ping 间隔
    public static int  READ_TIMEOUT          = 20000;  // IO read timeout
    public static Connection.IoType CONNECTION_MODE = Connection.IoType.BIO; // Bio
    public static boolean AUTO_RECONNECT     = true;   // 自动重连
    public static boolean ENABLE_STATS       = true;   // 数据统计功能
    public static FileLogger.Level FILE_LOG_LEVEL = FileLogger.Level.INFO;    // 日志级别
    public static boolean FILE_LOG_PRINT_TRACE = false;
    public static boolean ENABLE_SCHEDULE    = true;    // 开启调度功能
    public static boolean ENABLE_KEEP_ALIVE  = true;    // 开启长连接keepalive

    public static String HOST                = ""; // lwp host address
    public static String _UID                = ""; // 登录 _id
    public static String ACCESS_KEY          = "";
    /**
     * Overwritten at start with the extension's vhost when an extension is present.
     */
    public static String VHOST               = ""; // 虚拟 vhost

    public static int SOCKET_BUFFER_SIZE     = 40000;
    public static int MAX_QUEUE_SIZE         = 100000;
    public static boolean ENABLE_HEARTBEAT   = true;
    public static int MAX_RETRY_COUNT        = 2;

    /**
     * 5 * 1024 * 1024 evaluates to 5,242,880.
     */
    public static int MAX_LOG_FILE_SIZE      = 5 * 1024 * 1024;
}
