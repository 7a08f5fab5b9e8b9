/*
 * Reports errors and uploads log files. reportError builds a JSON record, suppresses a repeat of
 * the same message within two minutes, and hands a UdpSendTask to the IoExecutor that frames the
 * bytes and sends one UDP datagram. uploadLogFile uploads a file through Uploader, then
 * sendFileInfo posts its name and storage key over LWP. uploadPerfLog posts a small file's bytes
 * directly. setExecutor must be called first, or reportError drops everything.
 */
package com.selrovel.protocol.log;

import android.os.SystemClock;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.thread.IoExecutor;
import com.selrovel.protocol.upload.ErrorMsg;
import com.selrovel.protocol.upload.Uploader;
import com.selrovel.protocol.upload.UploaderExtra;
import com.selrovel.protocol.util.DeviceInfo;
import com.selrovel.protocol.util.IOUtils;
import com.selrovel.protocol.util.StringUtils;
import com.selrovel.protocol.version.VersionInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LogUploader {
    /**
     * Read once when the class loads, so it is the default logger if LogManager2.init has not run
     * by then.
     */
    static Logger logger = LogManager2.getSdkLogger();

    /**
     * Cached by getServerAddress; it stays null after a failed lookup, so the next send looks the
     * host up again.
     */
    static InetAddress serverAddress;
    /**
     * Together with lastMessage, this holds the state reportError uses to drop duplicates; both
     * are shared static fields with no locking.
     */
    static long lastSendTime = 0;
    static String lastMessage = null;
    /**
     * Each packet starts with protocolHeader, then zipHeader when the body is compressed, then a
     * length line and a blank line.
     */
    final static byte[] protocolHeader = "LWP /lwpsdk\n".getBytes();
    final static byte[] zipHeader = "zip:true\n".getBytes();
    private static String versionInfo = "commit=" + VersionInfo.getCommit() + " time=" + VersionInfo.getBuildTime();

    private static String uidKey = "uid";
    private static String versionKey = "version";
    private static String fileNameKey = "fileName";
    private static String messageKey = "message";
    private static String codeKey = "code";
    private static String charsetName = "utf-8";
    private static String tfsKeyName = "tfsKey";

    private static String statPath = "/r/LwpLog/stat";
    private static String fileInfoPath = "/r/LwpLog/fileInfo";

    private static IoExecutor ioExecutor;

    public static String host = "log.example";
    public static int port = 5000;

    public static void setExecutor(IoExecutor executor) {
        ioExecutor = executor;
    }

    /**
     * Uses the exception's message, or its simple class name when the message is null, so the text
     * passed on is never null.
     */
    public static void reportException(String code, Throwable e) {
        reportError(code, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
    }

    /**
     * Returns without sending when no executor is set, msg is null, or the device uid is empty.
     */
    public static void reportError(String code, String msg) {
        if (ioExecutor == null) {
            return;
        }

        if (msg == null) {
            return;
        }

        String uid = DeviceInfo.getUid();
        if (StringUtils.isEmpty(uid)) {
            return;
        }

        //过滤掉前面两分钟的重复的log
        if (lastSendTime > 0 && SystemClock.elapsedRealtime() - lastSendTime < 2 * 60 * 1000 && msg.equals(lastMessage)) {
            // Reached when this msg equals the last one sent under 2 * 60 * 1000 = 120000 ms ago,
            // so the same text is sent at most once per two minutes. The code is ignored in this
            // comparison.
            logger.infof("[UDP] cancel send %s %s", code, msg);
            return;
        }

        // Updated only when a message goes out, so dropped repeats do not extend the two-minute
        // window.
        lastMessage = msg;
        lastSendTime = SystemClock.elapsedRealtime();

        Map data = new HashMap();
        data.put(codeKey, code);
        data.put(uidKey, uid);
        data.put(messageKey, msg);
        data.put(versionKey, Config.VERSION);
        data.put("vhost", Config.VHOST);
        JSONObject jsonObject = new JSONObject(data);
        String json = jsonObject.toString();
        // The send runs on the executor, so this method returns before the datagram leaves. It
        // uses getBytes with the platform charset, unlike sendFileInfo, which uses utf-8.
        ioExecutor.execute(new UdpSendTask(json.getBytes()));
    }

    // payloads larger than 50 bytes are zipped and flagged in the header
    private static byte[] encodePacket(byte[] bytes) throws Exception {
        // The 50-byte check uses the uncompressed size, and the len line gives the size of the
        // bytes actually written.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(protocolHeader);

        if (bytes.length > 50) {
            bytes = IOUtils.zip(bytes);
            baos.write(zipHeader);
        }

        // A 30-byte payload, for example, is written as the protocol header, "len:30\n\n" and the
        // 30 raw bytes. A 60-byte payload is zipped, so the len line gives the zipped size.
        baos.write(String.format("len:%s\n\n", bytes.length).getBytes());
        baos.write(bytes);
        return baos.toByteArray();
    }


    /**
     * The file is uploaded first, and then sendFileInfo reports the returned key. The callback
     * fires through sendFileInfo on success, or directly when the upload fails or no "up-uri"
     * comes back.
     */
    public static void uploadLogFile(File file, final boolean noWifi, final UploadCallback callback) {
        UploaderExtra extra = new UploaderExtra();
        extra.setFilePath(file.getPath());
        extra.setMediaId(false);
        extra.setPrivate(true);

        Uploader.uploadFileWifiOnly(false, extra, new Uploader.OnFileUploadListener() {
            @Override
            public void onSuccess(Map<String, String> resMapping) {
                // Only the last path segment is kept. For example, "a/b/c" becomes "c". When the
                // slash is at index 0 or is the last character, or there is no slash, the whole
                // uri is sent.
                String uri = resMapping.get("up-uri");
                if (uri != null) {
                    int idx = uri.lastIndexOf("/");
                    if (idx > 0 && idx + 1 < uri.length()) {
                        sendFileInfo(file, uri.substring(idx + 1), callback);
                    } else {
                        sendFileInfo(file, uri, callback);
                    }
                    logger.debug("[Log] upload log file result success " + file.getName());
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailed(UploaderExtra extra, ErrorMsg.EStatus errorStatus) {
                logger.debug("[Log] upload log file failed");
                callback.onFailure();
            }

            @Override
            public void onUploadProcess(UploaderExtra extra, int totalSize, int byteArrayPosition) {

            }
        }, !noWifi);
    }

    /**
     * Sends the file's bytes as the payload of a request to statPath. noWifi false marks the
     * request WIFI_ONLY.
     */
    public static void uploadPerfLog(File file, boolean noWifi, final UploadCallback callback) {
        try {
            Request request = Request.newRequest(statPath);
            if (!noWifi) {
                request.attr(Attributes.WIFI_ONLY).set(true);
            }

            long len = file.length();

            //500k
            if (len > 500 * 1024) {
                // Anything over 500 * 1024 = 512000 bytes fails at once, without a request, which
                // also keeps the (int) cast on the buffer size safe.
                logger.info("[Log] perf log file too large, " + len + " bytes");
                callback.onFailure();
                return;
            }

            InputStream in = new FileInputStream(file);
            byte[] payload = new byte[(int) len];
            try {
                in.read(payload);
            } finally {
                in.close();
            }
            request.payload(payload);

            Reply<Response> cb = new Reply<Response>() {
                @Override
                public void on(Response response) {
                    logger.infof("[Log] upload perf log file info result %s", response.status());
                    if (response.status() == Constants.Status.OK) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
            };

            // The reply callback maps only Status.OK to onSuccess and any other status to
            // onFailure. Exceptions thrown while building the request reach onFailure through the
            // catch below.
            LWP.ask(request, cb);
        } catch (Exception e) {
            logger.logException("[Log] upload error", e);
            callback.onFailure();
        }
    }

    /**
     * Posts the file name, SDK version, build commit and time, and the storage key as a UTF-8 JSON
     * body to fileInfoPath. The response status picks the callback.
     */
    private static void sendFileInfo(File file, String uri, final UploadCallback callback) {
        try {
            Request request = Request.newRequest(fileInfoPath);

            Map data = new HashMap();
            data.put(fileNameKey, file.getName());
            data.put(versionKey, Config.VERSION);
            data.put(messageKey, versionInfo);
            data.put(tfsKeyName, uri);

            JSONObject jsonObject = new JSONObject(data);
            byte[] payload = jsonObject.toString().getBytes(charsetName);
            request.payload(payload);

            Reply<Response> cb = new Reply<Response>() {
                @Override
                public void on(Response response) {
                    logger.debugf("[Log] upload log file info result %s", response.status());
                    if (response.status() == Constants.Status.OK) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
            };

            LWP.ask(request, cb);
        } catch (Exception e) {
            logger.logException("[Log] upload error", e);
        }
    }

    /**
     * Resolves host lazily. Changing host after the first successful lookup has no effect because
     * the cached address is reused.
     */
    static InetAddress getServerAddress() {
        if (serverAddress == null) {
            try {
                serverAddress = InetAddress.getByName(host);
            } catch (Throwable e) {
                logger.logException("[UDP] InetAddress.getByName error", e);
            }
        }
        return serverAddress;
    }

    /**
     * Each task opens its own socket for a single datagram to host:port and closes it in finally.
     * Errors are only logged, and nothing is retried.
     */
    static class UdpSendTask extends IoExecutor.NamedTask {
        byte[] payload;

        UdpSendTask(byte[] payload) {
            super("udp");
            this.payload = payload;
        }

        @Override
        public void run() {
            InetAddress inetAddress = getServerAddress();
            if (inetAddress == null) {
                return;
            }

            DatagramSocket socket = null;
            try {
                byte[] data = encodePacket(payload);
                socket = new DatagramSocket();
                socket.setSoTimeout(1000);
                DatagramPacket packet = new DatagramPacket(data, data.length, inetAddress, port);
                socket.send(packet);
            } catch (Exception e) {
                logger.logException("[UDP] send error", e);
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }
    }

    /**
     * Each upload method calls one of these to report how it ended.
     */
    public interface UploadCallback {
        public void onSuccess();
        public void onFailure();
    }
}
