package com.alibaba.wukong.im;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.trace.PerfLog;
import com.alibaba.doraemon.trace.Trace;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class TraceLog {

    private static final char[] ALPHABET = "_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /** Where uploadLog posts the day's logs; a setting, so a run can point it at its own server. */
    public static String uploadUrl = "http://log.upload.example/log";

    public static TraceWrapper beginTrace(String type) {
        Trace trace = (Trace) Doraemon.getArtifact("TRACE");
        if (trace != null) {
            trace.startTrace(type, ImContext.getInstance().getUid() + "");
        }
        return new TraceWrapper(trace);
    }

    /**
     * 记录有关联事物的日志
     */
    public static void logTrace(String mid, String type, String msg) {
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace(type);
            trace.infoLinked(msg, mid);
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    public static void upload(final Date date, final int level, final String type) {
        uploadLog("1", date, level, type);
    }

    public static void uploadLog(final String source, final Date date, final int level, final String type) {
        ImContext.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(uploadUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setReadTimeout(10 * 1000);
                    conn.setConnectTimeout(20 * 1000);
                    conn.setUseCaches(false);
                    String boundary = randomBoundary();
                    final String _boundary_line = "\r\n--" + boundary;
                    conn.setRequestProperty("Content-Type",
                            "multipart/form-data;boundary=" + boundary);
                    conn.connect();

                    DataOutputStream ds = new DataOutputStream(
                            new BufferedOutputStream(conn.getOutputStream()));
                    ds.writeBytes(_boundary_line);
                    ds.writeBytes("\r\n");
                    String filename = date.getTime() + "";
                    ds.writeBytes("Content-Disposition:form-data;"
                            + "name=\"file\";" + "filename=\"" + filename + "\"\r\n");
                    ds.writeBytes("Content-Type:application/octet-stream\r\n");
                    ds.writeBytes("Content-Transfer-Encoding:binary\r\n\r\n");
                    // --------------------- 以下为file数据 ---------------------

                    // 获取当天结束的时间
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    c.set(Calendar.HOUR_OF_DAY, 24);

                    if("_perflog_".equals(type)){
                        PerfLog perfLog = (PerfLog) Doraemon.getArtifact("PERFLOG");
                        perfLog.fill2OutputStream(ds,ImContext.getInstance().getUid() + "", date, c.getTime());
                    }
                    else {
                        Trace trace = (Trace) Doraemon.getArtifact("TRACE");
                        trace.fill2OutputStream(ds, type, level, date, c.getTime());
                    }

                    // --------------------- file数据 ---------------------
                    ds.writeBytes(_boundary_line);
                    ds.writeBytes("\r\n");
                    ds.writeBytes("Content-Disposition:form-data;name=\"m\"\r\n");
                    ds.writeBytes("Content-Type:text/plain\r\n");
                    ds.writeBytes("Content-Transfer-Encoding:8bit\r\n\r\n");
                    // --------------------- 以下为参数 m 的数据 ---------------------
                    ds.writeBytes(buildHeader(
                            source,
                            level,
                            ImContext.getInstance().getUid() + "@" + ImContext.getInstance().getDomain()
                    ));
                    // --------------------- m数据 ---------------------
                    // 请求结束标志
                    ds.writeBytes(_boundary_line);
                    ds.writeBytes("--\r\n");
                    ds.flush();
                    ds.close();

                    InputStream is = conn.getInputStream();
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    private static String buildHeader(String src, int level, String uid) {
        final char DELIMITER = '\u0001';
        StringBuilder sb = new StringBuilder();
        // source
        sb.append(src).append(DELIMITER);
        // uid@domain
        sb.append(uid).append(DELIMITER);
        // Application
        sb.append("wk").append(DELIMITER);
        // AppVersion
        sb.append("1.3.4.9").append(DELIMITER);
        // Platform
        sb.append('a').append(DELIMITER);
        // Os
        sb.append(android.os.Build.VERSION.RELEASE).append(DELIMITER);
        // Manufacturer
        sb.append(android.os.Build.MANUFACTURER).append(DELIMITER);
        // Model
        sb.append(android.os.Build.MODEL).append(DELIMITER);
        // Level
        sb.append(level).append(DELIMITER);
        return sb.toString();
    }

    private static String randomBoundary() {
        StringBuilder buffer = new StringBuilder();
        Random rand = new Random();
        int count = rand.nextInt(11) + 20; // 20 - 30 length
        for (int i = 0; i < count; ++i) {
            buffer.append(ALPHABET[rand.nextInt(ALPHABET.length)]);
        }
        return buffer.toString();
    }

    public static void closeTrace(TraceWrapper trace) {
        if (trace != null) {
            trace.endTrace();
        }
    }

    public static void logInfo(String type, String msg){
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace(type);
            trace.info(msg);
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    public static void logError(String type, String msg) {
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace(type);
            trace.error(msg);
        } finally {
            TraceLog.closeTrace(trace);
        }
    }
}
