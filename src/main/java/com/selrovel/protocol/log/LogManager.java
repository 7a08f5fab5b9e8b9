/*
 * Keeps the FileLoggers registered with it. schedule queues a flush of every file logger and of
 * BizLogger's counts on the IoExecutor. At most once per 30 minutes it also queues a deletion of
 * files older than three days, plus an upload of the files from one hour earlier when
 * Config.ENABLE_SCHEDULE is set. UploadTask picks each logger's file for a given time and hands it
 * to LogUploader, then deletes it by rules that depend on whether that hour is still current. As a
 * command handler, it reads upload, toggle and level commands from a text body and replies through
 * the callback.
 */
package com.selrovel.protocol.log;

import android.annotation.TargetApi;
import android.os.SystemClock;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.ConnectionManager;
import com.selrovel.protocol.lang.Callback;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.thread.IoExecutor;
import com.selrovel.protocol.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@TargetApi(8)
public class LogManager implements CommandHandler.Command {

    ConnectionManager transmission;
    IoExecutor ioExecutor;
    Logger logger = LogManager2.getSdkLogger();

    /**
     * Minimum gap between rounds of upload and cleanup, in milliseconds. Since lastFlushTime
     * starts at 0, the first schedule call triggers them as soon as the device has been up for 30
     * minutes.
     */
    long uploadIntervalMs = 1800000L; //30分钟
    long lastFlushTime = 0L;

    public LogManager(IoExecutor ioExecutor, ConnectionManager transmission) {
        this.transmission = transmission;
        this.ioExecutor = ioExecutor;
    }

    class UploadTask extends IoExecutor.NamedTask {

        Date date;
        boolean deleteForce;
        Callback<String> callback;
        boolean uploadForce;

        UploadTask(final Date date, final boolean deleteForce,
                   final Callback<String> callback, final boolean uploadForce) {
            super("upload-log", true);
            this.date = date;
            this.deleteForce = deleteForce;
            this.callback = callback;
            this.uploadForce = uploadForce;
        }

        @Override
        public void run() {
            Calendar calendar = Calendar.getInstance();
            boolean delete = true;
            Date date = this.date;
            // With no date, the target is the current time minus one hour (14:20 becomes 13:20),
            // and delete stays true, so the file is deleted after a successful upload.
            if (this.date == null) {
                calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
                date = calendar.getTime();
            } else {
                Calendar d = Calendar.getInstance();
                d.setTime(this.date);
                // A date in the current month, day and hour is treated as a file still being
                // written, so a successful upload keeps it unless deleteForce is set. The year is
                // not compared.
                if (d.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                        && d.get(Calendar.DATE) == calendar.get(Calendar.DATE)
                        && d.get(Calendar.HOUR_OF_DAY) == calendar.get(Calendar.HOUR_OF_DAY)) {
                    delete = false;
                }
            }
            // Final copy so the anonymous upload callback can capture it.
            final boolean _delete = delete;
            StringBuilder sb = new StringBuilder("upload files:");
            for (final FileLogger _logger : fileLoggers) {
                // Unless the upload is forced, only loggers built with autoUpload take part.
                if (uploadForce || _logger.isAutoUpload()) {
                    final File file = _logger.fileFor(date);
                    if (file != null && file.exists()) {
                        LogUploader.UploadCallback cb = new LogUploader.UploadCallback() {
                            @Override
                            public void onSuccess() {
                                logger.infof("[Log] upload log success and delete %s %s", _delete || UploadTask.this.deleteForce, file.getName());
                                if (_delete || UploadTask.this.deleteForce) {
                                    file.delete();
                                }
                            }

                            @Override
                            public void onFailure() {
                                logger.infof("[Log] upload log failed and deleteForce %s %s", UploadTask.this.deleteForce, file.getName());
                                if (UploadTask.this.deleteForce) {
                                    file.delete();
                                }
                            }

                        };
                        sb.append(file.getName()).append(";");
                        // Loggers with prefix "stat" go through the performance upload path; all
                        // others use the plain log file upload.
                        if ("stat".equals(_logger.getPrefix())) {
                            LogUploader.uploadPerfLog(file, uploadForce, cb);
                        } else {
                            LogUploader.uploadLogFile(file, uploadForce, cb);
                        }

                    }
                }
            }
            // The reply lists the files passed to LogUploader, e.g. "upload files:a.log;b.log;",
            // and is built without waiting for upload results.
            if (callback != null) {
                callback.apply(sb.toString());
            }
        }
    }

    /**
     * Holds only FileLogger instances; addLogger ignores any other Logger type.
     */
    List<FileLogger> fileLoggers = new ArrayList<FileLogger>();


    public void addLogger(Logger logger) {
        if (logger instanceof FileLogger) {
            this.fileLoggers.add((FileLogger) logger);
        }
    }

    public void schedule() {
        // The flush is queued on every call; only upload and cleanup are limited by the interval,
        // and lastFlushTime is updated before those tasks run.
        ioExecutor.execute(flushTask);
        if (SystemClock.elapsedRealtime() - lastFlushTime >= uploadIntervalMs) {
            lastFlushTime = SystemClock.elapsedRealtime();
            if (Config.ENABLE_SCHEDULE) {
                ioExecutor.execute(periodicUpload);
            }
            ioExecutor.execute(cleanTask);
        }
    }

    /**
     * One shared instance is reused for every periodic upload: no date, no forced deletion, no
     * callback, and only autoUpload loggers.
     */
    UploadTask periodicUpload = new UploadTask(null, false, null, false);

    IoExecutor.NamedTask flushTask = new IoExecutor.NamedTask("flush-log") {
        @Override
        public void run() {
            logger.debug("[Log] flush log");
            for (final FileLogger logger : fileLoggers) {
                logger.flush();
            }
            // Also reports BizLogger's error counts even when they are below its own threshold.
            BizLogger.flush();
        }
    };

    IoExecutor.NamedTask cleanTask = new IoExecutor.NamedTask("clean-log") {
        @Override
        public void run() {
            try {
                cleanOldLogs();
            } catch (Exception e) {
                logger.infof("[Log] clean error", e);
            }
        }
    };

    private void cleanOldLogs() {
        Calendar calendar = Calendar.getInstance();
        // The cutoff is three days before now, compared with last-modified time. At noon on the
        // 10th, files last modified before noon on the 7th are deleted; the lenient Calendar rolls
        // back across month ends.
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 3);
        final long time = calendar.getTime().getTime();
        // Looping over a copy means loggers added while the cleanup runs do not affect the loop.
        List<FileLogger> localFileLoggers = new ArrayList<FileLogger>(fileLoggers);
        for (final FileLogger logger : localFileLoggers) {
            File file = logger.getRoot();
            if (file != null) {
                // Every entry in the root directory is checked, not just files with this logger's
                // prefix, so loggers sharing a root remove each other's old files.
                File[] deleteFiles = file.listFiles(new FileFilter() {
                    @Override // 3天前
                    public boolean accept(File pathname) {
                        return pathname.lastModified() < time;
                    }
                });
                if (deleteFiles != null) {
                    for (File deleteFile : deleteFiles) {
                        boolean success = deleteFile.delete();
                        logger.infof("", file.getName(), success);
                    }
                }
            }
        }
    }

    public void deleteAllLogs() {
        List<FileLogger> localFileLoggers = new ArrayList<FileLogger>(fileLoggers);
        for (final FileLogger logger : localFileLoggers) {
            File file = logger.getRoot();
            if (file != null) {
                // Removes every entry in each root, whatever its age.
                File[] deleteFiles = file.listFiles();
                if (deleteFiles != null) {
                    for (File deleteFile : deleteFiles) {
                        boolean success = deleteFile.delete();
                        logger.infof("[Log] delete all files %s %s", file.getName(), success);
                    }
                }
            }
        }
    }

    /**
     * Format of the hour argument in "upload <yyyy-MM-dd_HH>".
     */
    SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd_HH", Locale.getDefault());

    @Override
    public void doExecute(final String body, final Callback<String> callback) {
        try {
            // callback must be non-null, because every branch, including the error reply, calls
            // it.
            if (StringUtils.isEmpty(body)) {
                callback.apply("required body command");
            } else if (body.startsWith("upload")) {
                // A bare "upload" targets the time one hour ago; otherwise the second
                // space-separated word is parsed as an hour. Both forms force upload across all
                // loggers.
                String[] v = body.split(" ");
                if (v.length == 1) {
                    ioExecutor.execute(new UploadTask(null, false, callback, true));
                } else {
                    // An unparseable hour throws ParseException, which the catch turns into a "log
                    // command error" reply.
                    Date date = hourFormat.parse(v[1]);
                    ioExecutor.execute(new UploadTask(date, false, callback, true));
                }
            } else {
                // Unrecognised bodies change nothing but still get the "execute done" reply.
                if ("openUploadLog".equals(body)) {
                    Config.ENABLE_SCHEDULE = true;
                } else if ("closeUploadLog".equals(body)) {
                    Config.ENABLE_SCHEDULE = false;
                } else if ("openErrorStack".equals(body)) {
                    Config.FILE_LOG_PRINT_TRACE = true;
                } else if ("closeErrorStack".equals(body)) {
                    Config.FILE_LOG_PRINT_TRACE = false;
                } else if (body.startsWith("setLevel ")) {
                    // The rest must match an enum name exactly, as in "setLevel WARN"; otherwise
                    // valueOf throws IllegalArgumentException and the catch replies with an error.
                    String level = body.replace("setLevel ", "");
                    Config.FILE_LOG_LEVEL = FileLogger.Level.valueOf(level);
                }
                callback.apply(body + " execute done");
            }
        } catch (Exception e) {
            callback.apply("log command error " + e.getMessage());
            logger.logException("[Log] command error", e);
        }
    }
}
