package com.selrovel.protocol.log;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class PerfLogger {

    static Logger logger = LogManager2.getDefaultLogger();
    static String netHead = null;
    static String remoteHead = null;
    static String realIp = null;
    static ConcurrentHashMap<String, byte[]> reportedKeys = new ConcurrentHashMap<String, byte[]>();
    static final byte[] EMPTY_BYTES = new byte[0];

    public static FileLogger createFileLogger(File root) {
        logger = new FileLogger(root, "stat", true, true, new FileLogger.OpenListener() {
            @Override
            public void onOpened() {
                if (logger instanceof FileLogger) {
                    reportedKeys.clear();
                    if (remoteHead != null) {
                        ((FileLogger) logger).prependWarn(remoteHead);
                    }
                    if (netHead != null) {
                        ((FileLogger) logger).prependWarn(netHead);
                    }
                }
            }
        }, 3);
        return (FileLogger) logger;
    }

    public static void logNetInfo(long start,
                                  String netType,
                                  String netName,
                                  String vhost,
                                  String sdkVersion) {
        String head = String.format("", start, netType, vhost, sdkVersion, netName);
        logDebug(head);
        netHead = head;
    }

    public static void logRemote(String uid,
                                 String realIp,
                                 String serverIp) {
        String remote = String.format("", uid, realIp, serverIp);
        logDebug(remote);
        remoteHead = remote;
        PerfLogger.realIp = realIp;
    }

    public static void logSession(long totalUsed,
                                  long startSocket,
                                  long socketUsed,
                                  boolean sessionReuse,
                                  long lwsUsed,
                                  boolean success) {
        logDebug("",
                totalUsed,
                startSocket,
                socketUsed,
                sessionReuse ? 1 : 0,
                lwsUsed,
                !success ? 1 : 0);
    }

    private static void logDebug(String msg, Object... args) {
        logger.logError(String.format(msg, args));
    }

    public static void logUriOnce(String uri,
                                  long rt,
                                  int total,
                                  int code) {
        String key = uri + realIp;
        byte[] old = reportedKeys.putIfAbsent(key, EMPTY_BYTES);
        if (old == null) {
            logDebug("",
                    uri,
                    rt,
                    total,
                    code);
        }
    }

    public static void logMediaDownload(int mediaType,
                                        long fileLen,
                                        long rt,
                                        boolean success) {
        logDebug("",
                mediaType,
                fileLen,
                rt,
                !success ? 1 : 0);
    }

    public static void logDownloader(int mediaType,
                                     long fileLen,
                                     long rt,
                                     boolean success) {
        logDebug("",
                mediaType,
                fileLen,
                rt,
                !success ? 1 : 0);
    }

    public static void logConnect(long connect,
                                  long total,
                                  boolean success) {
        logDebug("",
                connect,
                total,
                !success ? 1 : 0);
    }
}
