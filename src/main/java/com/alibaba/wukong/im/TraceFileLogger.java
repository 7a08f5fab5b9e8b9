package com.alibaba.wukong.im;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.crash.CrashHandler;
import com.alibaba.doraemon.crash.CrashMonitor;
import com.alibaba.doraemon.utils.ByteArrayPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 基于追踪ID打日志 支持并行写文件 日志持久化
 *
 */
public class TraceFileLogger implements Handler.Callback{
	/*
	 * trace log mark
	 */
	public static final String[] LOG_FILE_NAMES = {"trace_info.log", "trace_error.log"};
	
	private static final String TAG = TraceFileLogger.class.getSimpleName();
	
	private static final Map<String, TraceFileLogger> INSTANCES = new HashMap<String, TraceFileLogger>();
	
	//文件存储位置: 0表示外部存储，1表示内部存储
	private int storageType = 0;
	
	private String logDir = null;
	
	private String category = null;
	
	private Handler mMainHandler = null;
	
	//缓冲时间（毫秒）
	private final long WRITE_DELAY = 3000;
	
	private final long WORKING_THREAD_IDLE_TIME = 10000;
	
	//文件名日期格式
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH");
	
	private FileHandle[] fileHandles = new FileHandle[2];
	
	private StringBuilder[] buffers = new StringBuilder[2];
	
	private CrashHandler crashHandler = new CrashHandler() {
		
		@Override
		public void onCaughtCrash(Thread thread,
				final Throwable throwable) {
			com.alibaba.doraemon.threadpool.Thread t = (com.alibaba.doraemon.threadpool.Thread)Doraemon.getArtifact("THREAD");
			t.addThread2Group(TAG);
			t.start(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < buffers.length; i++) {
						String pending;
						synchronized (buffers[i]) {
							pending = buffers[i].toString();
							buffers[i].setLength(0);
						}
						writeToFile(pending, i);
					}
					
					StringBuilder builder = new StringBuilder();

					String timestamp = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
					builder.append(timestamp);
					builder.append('\u0001').append("-1"); // trace id
					builder.append('\u0001').append("[E]"); // level
					builder.append('\u0001').append(""); // component
					builder.append('\u0001').append(throwable.getMessage()).append(" ");
					
					int length = throwable.getStackTrace().length;
					for(int i = 0; i < length; i++) {
						builder.append('\u0001')
						.append(throwable.getStackTrace()[i].toString()).append(" ");
					}
					
					
					builder.append("\n");
					
					writeToFile(builder.toString(), 1);
					writeToFile(builder.toString(), 0);
				}
			});
		}
	};
	
	public static TraceFileLogger getInstance(String category) {
		if(TextUtils.isEmpty(category)) {
			category = "_default";
		}
		
		TraceFileLogger instance = null;
		if (instance == null) {
			synchronized(INSTANCES) {
				instance = INSTANCES.get(category);
				if (instance == null) {
					instance = new TraceFileLogger(category);
					INSTANCES.put(category, instance);
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * 私有构造方法
	 * @param category
	 */
	private TraceFileLogger(String category) {
		this.category = category;
		mMainHandler = new Handler(Looper.getMainLooper(), this);
		prepareLogDir();
		com.alibaba.doraemon.threadpool.Thread t = (com.alibaba.doraemon.threadpool.Thread)Doraemon.getArtifact("THREAD");
		if (null != t) {
			t.addThread2Group(TAG);
			t.setGroupConcurrents(1);
			t.start(new Runnable() {
				@Override
				public void run() {
					try {
						File file = new File(logDir);
						if (file.isDirectory()) {
							File[] files = file.listFiles();
							if (null != files) {
								for (File f : files) {
									String fileName = f.getName();
									String timeStr = fileName.substring(0, fileName.indexOf("."));
									if (isExpired(timeStr)) {
										f.delete();
									}
								}
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		buffers[0] = new StringBuilder(11 * 1024);
		buffers[1] = new StringBuilder(11 * 1024);
		
		CrashMonitor crashMonitor = (CrashMonitor)Doraemon.getArtifact("CRASHMONITOR");
		if(crashMonitor != null) {
			crashMonitor.registerCrashHandler(crashHandler);
		}
	}
	
	/**
	 * 写文件(使用channel)
	 * @param content
	 */
	public void writeToFile(String content, int type) {
		if(null != content) {
			FileChannel channel = getFileChannel(type);
			if(null != channel) {
				try {
					ByteBuffer byteBuffer = ByteBuffer.wrap(content.getBytes());
					channel.write(byteBuffer);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 取当前时间获取对应文件名 如果正在使用的文件，直接返回 否则关闭之前的文件channel，重新打开
	 * @param type
	 * @return
	 */
	private FileChannel getFileChannel(int type) {
		
		String fileName = dateFormat.format(new Date()) + "." + LOG_FILE_NAMES[type];
		if(fileHandles[type] != null && fileHandles[type].file != null
				&& fileHandles[type].file.getAbsolutePath().endsWith(fileName)
				&& fileHandles[type].channel != null && fileHandles[type].channel.isOpen() && fileHandles[type].file.exists()) {
			return fileHandles[type].channel;
		} else {
			if(fileHandles[type] == null) {
				fileHandles[type] = new FileHandle();
			}
			
			if(fileHandles[type] != null && fileHandles[type].channel != null) {
				try {
					fileHandles[type].channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			fileHandles[type].file = new File(logDir + File.separator + fileName);

			try {
				fileHandles[type].file.getParentFile().mkdirs();
				fileHandles[type].channel = new FileOutputStream(fileHandles[type].file.getAbsolutePath(), true).getChannel();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return fileHandles[type].channel;
		}
	}
	
	class FileHandle {
		public File file;
		public FileChannel channel;
	}
	
	/**
	 * 准备日志文件目录：优先外部存储，否则内部存储
	 */
	private File prepareLogDir() {

		File logFileDir = null;

		// 判断外存是否存在
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

				logDir = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/Android/data/"
						+ Doraemon.getContext().getPackageName()
						+ "/files/trace/" + category;
				
				logFileDir = new File(logDir);
				if (logFileDir.isDirectory() || logFileDir.mkdirs()) {
					// 外部存储
					storageType = 0;
					return logFileDir;
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// 内部存储
		logDir = Doraemon.getContext().getFilesDir().getPath() + File.separator
				+ "data" + File.separator + "trace" + File.separator + category;
		logFileDir = new File(logDir);
		if (!logFileDir.isDirectory() && !logFileDir.mkdirs()) {
			logFileDir = null;
		} else {
			storageType = 1;
		}

		return logFileDir;
	}
	
	/**
	 * 检查日志文件是否过期
	 * 
	 * @return true:过期；false:未过期
	 */
	private boolean isExpired(String timeStr) {
		// 获取过期时间轴
		Calendar cal = Calendar.getInstance();
		int expiredDayCount = 10;
		// 如果是内部存储，则只保留5天记录
		if (storageType == 1) {
			expiredDayCount = 5;
		}
		cal.add(Calendar.DATE, -1 * expiredDayCount);
		Date expiredDate = cal.getTime();

		//计算时间差
		boolean isOverdue = true;
		try {
			Date createDate = dateFormat.parse(timeStr);
			isOverdue = createDate.before(expiredDate);
		} catch (ParseException e) {
		}
		
		return isOverdue;
	}	
	
	class LogWriteTask implements Runnable {
		
		private String logContent;
		
		private int fileType;
		
		private boolean needNotify;
		
		public LogWriteTask(String content, int fileType, boolean needNotify) {
			logContent = content;
			this.fileType = fileType;
			this.needNotify = needNotify;
		}

		@Override
		public void run() {
			writeToFile(logContent, fileType);
			if(needNotify) {
				synchronized(TAG) {
					TAG.notify();
				}
			}
		}
	}
	
	protected void submitWrite(int fileType, String content, boolean needNotify) {
		if(content != null) {
			com.alibaba.doraemon.threadpool.Thread t = (com.alibaba.doraemon.threadpool.Thread)Doraemon.getArtifact("THREAD");
			if(t != null) {
				t.addThread2Group(TAG);
				t.setPriority(Priority.LOW);
				t.start(new LogWriteTask(content, fileType, needNotify));;
			}
		}
	}
	

	public synchronized void appendLog(String content, int logType) {
		synchronized(buffers[logType]) {
			if(!mMainHandler.hasMessages(logType)) {
				mMainHandler.sendEmptyMessageDelayed(logType, WRITE_DELAY);
			}
			buffers[logType].append(content);
			if(buffers[logType].length() >= 10 * 1024) {
				String content2write = buffers[logType].toString();
				buffers[logType].setLength(0);
				submitWrite(logType, content2write, false);
			}
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		String content2write = null;
		synchronized(buffers[msg.what]) {
			if(buffers[msg.what].length() > 0) {
				content2write = buffers[msg.what].toString();
				buffers[msg.what].setLength(0);
			} else {
				return true;
			}
		}
		
		submitWrite(msg.what, content2write, false);
		
		return true;
	}
	
	/*
	 * 刷新全部日志缓冲
	 */
	public void flushBuffers() {
		boolean bToWait = false;
		synchronized(TAG) {
			synchronized(buffers[0]) {
				if(buffers[0].length() > 0) {
					String content2write = buffers[0].toString();
					submitWrite(0, content2write, buffers[1].length() > 0 ? false : true);
					bToWait = true;
					buffers[0].setLength(0);
				}
			}

			synchronized(buffers[1]) {
				if(buffers[1].length() > 0) {
					String content2write = buffers[1].toString();
					submitWrite(1, content2write, true);
					bToWait = true;
					buffers[1].setLength(0);
				}
			}
			
			if(bToWait) {
				try {
					TAG.wait(WORKING_THREAD_IDLE_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/*
	 * 获取指定时间的日志，并输出到流中 
	 */
	public void exportLogs(Date from, Date to, int logType, OutputStream os) {
		if(!TextUtils.isEmpty(category) && from != null && to != null && !from.after(to)) {
			flushBuffers();
			File file = prepareLogDir();
			if(file != null) {
				byte[] cache = ByteArrayPool.getBuf(10 * 1024);
				FileInputStream is = null;
				Calendar fromCal = Calendar.getInstance();
				fromCal.setTime(from);
				fromCal.set(Calendar.MINUTE, 0);
				fromCal.set(Calendar.SECOND, 0);
				fromCal.set(Calendar.MILLISECOND, 0);
				long fromTime = fromCal.getTimeInMillis();
				long toTime = to.getTime();
				do {
					try {
						String tmpFileName = logDir + File.separator + new SimpleDateFormat("yyyy-MM-dd-HH").format(new Date(fromTime)) + "." + LOG_FILE_NAMES[logType];
						if(new File(tmpFileName).exists()) {
							is = new FileInputStream(tmpFileName);
							while(true) {
								int len = is.read(cache);
								if(-1 == len)
									break;
								
								os.write(cache, 0, len);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						fromTime += 60 * 60 * 1000;
						if(is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} while(fromTime < toTime);
				ByteArrayPool.returnBuf(cache);
			}
		}
	}
}
