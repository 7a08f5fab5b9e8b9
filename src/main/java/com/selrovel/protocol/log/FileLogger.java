/*
 * Buffers log entries in memory and appends them as UTF-8 text to a file under a root directory,
 * named from the prefix and the current date. Each log call adds an entry under the lock and then
 * calls flush, which writes only once the buffer holds at least flushThreshold entries. The file
 * for the date is created and opened on demand, and its stream is reused between writes. Entries
 * below Config.FILE_LOG_LEVEL are skipped, and each message is also passed to an optional delegate
 * Logger. The logger switches itself off if the root was missing at construction or a file cannot
 * be created or opened.
 */
package com.selrovel.protocol.log;

import android.os.Process;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.util.TimeFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class FileLogger implements Logger {

    private final String separator = " ";
    private final String lineSeparator = System.getProperty("line.separator");
    File root;
    String prefix;
    /**
     * True only when the constructor got an existing root. disable clears it and nothing here sets
     * it again, after which log and prependWarn drop every message.
     */
    boolean enabled = false;
    /**
     * When true, an entry is written as the bare message plus a line break, with no time, pid,
     * level or throwable.
     */
    boolean customFormat = false;
    boolean autoUpload = false;
    OpenListener listener;
    Logger delegate;
    FileOutputStream stream;
    List<LogEntry> buffer = new ArrayList<LogEntry>();
    /**
     * Number of buffered entries that must build up before flush writes anything; the two-argument
     * constructor uses 20.
     */
    int flushThreshold;
    ReentrantLock lock = new ReentrantLock();

    public enum Level {
        DEBUG,
        INFO,
        WARN,
        ERROR;
    }

    public interface OpenListener {
        void onOpened();
    }

    /**
     * Uses the timestamped format, no auto-upload, no open listener and a flush threshold of 20.
     */
    public FileLogger(File root,
                      String prefix) {
        this(root, prefix, false, false, null, 20);
    }

    public FileLogger(File root,
                      String prefix,
                      boolean customFormat,
                      boolean autoUpload,
                      OpenListener listener,
                      int flushThreshold) {
        this.prefix = prefix;
        this.listener = listener;
        this.customFormat = customFormat;
        this.autoUpload = autoUpload;
        this.flushThreshold = flushThreshold;
        // A root that is null or does not exist leaves the logger disabled with root null, so
        // every later log call returns at once.
        if (root != null && root.exists()) {
            this.enabled = true;
            this.root = root;
        }
    }

    public File getRoot() {
        return root;
    }

    public void setDelegate(Logger logger) {
        this.delegate = logger;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public boolean isAutoUpload() {
        return this.autoUpload;
    }

    @Override
    public void debug(String msg) {
        // The delegate is called even when this logger is disabled or the level is filtered out.
        log(Level.DEBUG, msg, null);
        if(delegate != null) {
            delegate.debug(msg);
        }
    }

    @Override
    public void debugf(String msg, Object... args) {
        // msg is a java.util.Formatter pattern; if it does not match args, String.format throws
        // before anything is logged.
        debug(String.format(msg, args));
    }

    @Override
    public void warnf(String msg, Object... args) {
        warn(String.format(msg, args));
    }

    @Override
    public void infof(String msg, Object... args) {
        info(String.format(msg, args));
    }

    @Override
    public void warn(String msg) {
        log(Level.WARN, msg, null);
        if(delegate != null) {
            delegate.warn(msg);
        }
    }

    @Override
    public void info(String msg) {
        log(Level.INFO, msg, null);
        if(delegate != null) {
            delegate.info(msg);
        }
    }

    @Override
    public void logError(String msg) {
        log(Level.ERROR, msg, null);
        if(delegate != null) {
            delegate.logError(msg);
        }
    }

    @Override
    public void logException(String msg, Throwable e) {
        log(Level.ERROR, msg, e);
        if(delegate != null) {
            delegate.logException(msg, e);
        }
    }

    /**
     * 前置一个warning log，地位和其他的log一样
     * 用于日志开头置一些日志
     */
    public void prependWarn(String msg) {
        if (!enabled) {
            return;
        }
        lock.lock();
        try {
            // Inserting at index 0 puts this entry ahead of everything still buffered, so it is
            // written first in the next batch; the level filter is not applied here.
            buffer.add(0, new LogEntry(Level.WARN, msg, null));
        } finally {
            lock.unlock();
        }
        flush();
    }

    private void log(Level level, String msg, Throwable e) {
        // Filtering follows enum order DEBUG < INFO < WARN < ERROR. For example, with
        // FILE_LOG_LEVEL set to WARN, debug and info entries are dropped.
        if (!enabled || level.ordinal() < Config.FILE_LOG_LEVEL.ordinal()) {
            return;
        }
        lock.lock();
        try {
            buffer.add(new LogEntry(level, msg, e));
        } finally {
            lock.unlock();
        }
        flush();
    }

    public void flush() {
        // Below the threshold nothing is written. With a threshold of 20, the first 19 entries
        // stay in memory and the 20th triggers a write of all of them.
        if (buffer.size() < flushThreshold) {
            return;
        }
        lock.lock();
        try {
            // The file is chosen from the current time, not from the entries' own times, so one
            // batch always goes to a single file.
            File file = fileFor(new Date());
            // openFile runs before the buffer is swapped, so entries the open listener prepends
            // end up at the head of this same batch. Because the lock is reentrant, the nested
            // flush inside prependWarn does not block.
            openFile(file);
            List<LogEntry> list = buffer;
            // The buffer is replaced before writing, so if opening or writing fails, the taken
            // entries are dropped rather than retried.
            buffer = new ArrayList<LogEntry>();
            if (this.stream == null) {
                disable();
            } else if (file.length() <= Config.MAX_LOG_FILE_SIZE) {
                for (LogEntry data : list) {
                    if(data != null) {
                        this.stream.write(data.format().toString().getBytes("utf-8"));
                    }
                }
                this.stream.flush();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            lock.unlock();
        }
    }

    public File fileFor(Date date) {
        // For example, prefix "stat" gives stat_<formatted date>.log inside root.
        return new File(root, String.format("%s_%s.log", prefix, TimeFormat.formatFileDate(date)));
    }

    private boolean openFile(File file) {
        // When the file for this date does not exist yet, it is created along with any missing
        // parent directories. The old stream is then closed so the block below opens a stream on
        // the new file.
        if (!file.exists()) {
            try {
                if (!file.getParentFile().exists()) {
                    boolean r = file.getParentFile().mkdirs();
                    if (!r) {
                        disable();
                        return false;
                    }
                }
                boolean r = file.createNewFile();
                if (!r) {
                    disable();
                    return false;
                }
                if (this.stream != null) {
                    this.stream.close();
                    this.stream = null;
                }
            } catch (IOException e) {
                disable();
                return false;
            }
        }
        // If the file already exists and a stream is open, that stream is kept as it is.
        if (this.stream == null) {
            try {
                this.stream = new FileOutputStream(file, true);
                // The listener runs while flush holds the lock and before the batch is written.
                if (listener != null) {
                    listener.onOpened();
                }
                return true;
            } catch (FileNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    private void disable() {
        this.enabled = false;
    }

    /**
     * An inner class, so format can read the enclosing customFormat and separators. The time is
     * captured at creation, so it shows when the message was logged, not when it was written.
     */
    class LogEntry {

        Level level;
        String message;
        Date time;
        Throwable throwable;

        LogEntry(Level level, String message, Throwable throwable) {
            this.level = level;
            this.time = new Date();
            this.message = message;
            this.throwable = throwable;
        }

        /**
         * The default layout is "time pid LEVEL message", then, for a throwable, its message, a
         * line break and its stack trace, and finally a line break.
         */
        public StringBuilder format() {
            StringBuilder sb = new StringBuilder();
            if (customFormat) {
                sb.append(message).append(lineSeparator);
            } else {
                sb.append(TimeFormat.formatLogTime(time)).append(separator);
                sb.append(Process.myPid()).append(separator);
                sb.append(level.name()).append(separator);
                sb.append(message);
                if (throwable != null) {
                    sb.append(separator);
                    // A throwable with no message is shown by its class name.
                    if (throwable.getMessage() == null) {
                        sb.append(throwable.getClass().getName());
                    } else {
                        sb.append(throwable.getMessage());
                    }
                }
                if (throwable != null) {
                    sb.append(lineSeparator);
                    PrintWriter pw = null;
                    try {
                        StringWriter sw = new StringWriter();
                        pw = new PrintWriter(sw);
                        throwable.printStackTrace(pw);
                        sb.append(sw.toString());
                    } catch (Throwable ignore) {
                    } finally {
                        if (pw != null) {
                            try {
                                pw.close();
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
                sb.append(lineSeparator);
            }
            return sb;
        }
    }
}
