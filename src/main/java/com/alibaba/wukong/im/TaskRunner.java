/*
 * Runs caller tasks on a shared scheduled thread pool, sorting them into named groups, each with a
 * concurrency cap, a pause flag, a priority-ordered waiting queue and a running list. Tasks
 * without a group go to the "NonGroup" entry, which runs them uncapped. addTask records each task
 * in a map keyed by its Callable and either submits or queues it. CallableWrapper runs it on a
 * pool thread and posts itself to the main looper, where handleMessage delivers the result, drops
 * the bookkeeping and starts queued tasks that now fit. ThreadMonitorTask listeners hear of adds,
 * starts, finishes and cancels.
 */
package com.alibaba.wukong.im;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Looper;
import android.os.Message;
import android.os.Trace;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.threadpool.ThreadMonitorTask;
import com.alibaba.doraemon.utils.CPUUtil;
import com.alibaba.doraemon.utils.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多线程控制类
 * 
 * <p>
 * 对多线程相关接口进行建模，提供统一管理，基于{@link ScheduledExecutorService}实现。
 */
public class TaskRunner implements Callback {

    private static final String TAG = "TaskRunner";
    
    /**
     * Lazily created by getInstance under the class lock, so every caller shares one pool and one
     * set of groups.
     */
    private static TaskRunner instance;

    /**
     * Bound to the main looper with this object as callback, so completion, freeze and crash
     * messages are all handled on the main thread by handleMessage.
     */
    private Handler mMainHandler;
    
    private ScheduledExecutorService executor;

    /**
     * Group name to group state, created with capacity 1000; entries appear on first use by
     * addTask, pauseGroup or setGroupConcurrency and leave only through cancelGroup.
     */
    private LruCache<String, GroupInfo> groups = new LruCache<String, GroupInfo>(1000);

    /**
     * Keyed by the caller's own Callable, not the wrapper, so cancelTask and isCancelled can find
     * a task from what the caller holds; adding the same Callable twice replaces the earlier
     * TaskInfo.
     */
    private Map<Callable<?>, TaskInfo> tasks = new HashMap<Callable<?>, TaskInfo>();
    
    /**
     * Message codes kept apart from 0, the what of the completion and wake-up messages, so
     * handleMessage can tell them apart.
     */
    private final int freezeMessageWhat = 2097510;
    
    private final int crashMessageWhat = 2101555;
    
    /**
     * Copy-on-write because notifyMonitors reads it from pool threads without holding the instance
     * lock.
     */
    private List<ThreadMonitorTask> monitors = new CopyOnWriteArrayList<ThreadMonitorTask>();
    
    /**
     * Set only on the main thread after the delayed freeze message arrives; while true, queued
     * tasks start only if isTaskAllowed accepts their name.
     */
    private boolean frozen = false;

    protected TaskRunner() {
        // Pool size is cores times three, e.g. 4 cores give 12 threads; a core count of zero or
        // less falls back to 2, giving 6.
        int coreNum = CPUUtil.getNumCores();
        if (coreNum <= 0) {
            coreNum = 2; //默认两核
        }
        //总线程数量为核数的N倍
        int DEFAULT_MAX_THREADNUM = 3; 
        executor = Executors.newScheduledThreadPool(coreNum * DEFAULT_MAX_THREADNUM, new ThreadFactory() {
            private AtomicInteger threadCount = new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable runnable) {
                Thread t = new Thread(runnable);
                // Threads are numbered from 1 in creation order, e.g. Doraemon-Thread-1, so they
                // can be told apart in traces.
                t.setName("Doraemon-Thread-" + threadCount.getAndIncrement());
                return t;
            }
        });
        mMainHandler = new Handler(Looper.getMainLooper(), this);
    }

    /**
     * 获取实例对象
     * 
     * @return 线程管理对象
     */
    public static synchronized TaskRunner getInstance() {
        if (instance == null) {
            instance = new TaskRunner();
        }
        return instance;
    }
    
    /**
     * Returns false for any Callable not currently registered in tasks.
     */
    public synchronized boolean isCancelled(Callable<?> task) {
        TaskInfo taskInfo = tasks.get(task);
        if (taskInfo != null) {
            return taskInfo.canceled;
        }
        return false;
    }

    /**
     * 添加新任务
     * 
     * @param name 任务名
     * @param callable 提交执行的Callable对象
     * @param callback 消息通知实例
     * @param group 新任务所属的任务组
     * @param priority 新任务的优先级
     */
    public synchronized void addTask(String name, Callable<?> callable, Callback callback, String group, Priority priority) {
        // A ThreadMonitorTask passed as a task is never run; it is only registered as a listener,
        // and only if not already cancelled.
        if (callable instanceof ThreadMonitorTask) {
            ThreadMonitorTask monitor = (ThreadMonitorTask)callable;
            if (!monitor.isCancel()) {
                monitors.add(monitor); //用于扩展监控Doraemon中所有task的状态能力(执行前/后)
            }
            return;
        }
        if (callable != null) {
            // Monitors hear of the add (code 1) before the task can be submitted, so onThreadStart
            // always precedes onBeforeThreadExecute.
            notifyMonitors(callable, group, 1);
            TaskInfo taskInfo = new TaskInfo();
            taskInfo.mName = name;
            taskInfo.callableWrapper = new CallableWrapper(callable);
            taskInfo.callback = callback;
            taskInfo.groupName = group;
            taskInfo.priority = priority;
            taskInfo.canceled = false;
            tasks.put(callable, taskInfo);
            // Ungrouped tasks ignore concurrents and paused and are submitted at once unless
            // frozen.
            if (TextUtils.isEmpty(taskInfo.groupName)) {
                //无组添加到公共组
                GroupInfo groupInfo = groups.get("NonGroup");
                if (groupInfo == null) {
                    groupInfo = new GroupInfo();
                    groups.put("NonGroup", groupInfo);
                }
                // In debug mode a disallowed task while frozen logs a crash record and throws to
                // the caller; otherwise it waits until unfrozen.
                if (frozen && !isTaskAllowed(name)) { //限定只能执行核心任务
                    if (Doraemon.getDebugMode()) {   //debug模式下完全要用Doraemon线程池
                        dumpCrashLog(name);
                        throw new RuntimeException("add task " + name + " to doraemon thread pool in background!");
                    } else {
                        groupInfo.waitingTasks.add(taskInfo);
                    }
                } else {
                    taskInfo.future = executor.submit(taskInfo.callableWrapper);
                    groupInfo.runningTasks.add(taskInfo);
                }
            } else {
                GroupInfo groupInfo = groups.get(taskInfo.groupName);
                if (groupInfo == null) {
                    groupInfo = new GroupInfo();
                    groups.put(taskInfo.groupName, groupInfo);
                }
                if (frozen && !isTaskAllowed(name)) { //限定只能执行核心任务
                    if (Doraemon.getDebugMode()) {   //debug模式下完全要用Doraemon线程池
                        dumpCrashLog(name);
                        throw new RuntimeException("add task " + name + " to doraemon thread pool in background!");
                    } else {
                        groupInfo.waitingTasks.add(taskInfo);
                    }
                } else if (groupInfo.runningTasks.size() >= groupInfo.concurrents || groupInfo.paused) {
                    groupInfo.waitingTasks.add(taskInfo);
                } else {
                    taskInfo.future = executor.submit(taskInfo.callableWrapper);
                    groupInfo.runningTasks.add(taskInfo);
                }
            }
        }
    }

    /**
     * 取消给定的任务
     * 
     * @param callable 提交执行的Callable对象
     * @param abort 是否同时中断正在执行的任务
     */
    public synchronized void cancelTask(Callable<?> callable, boolean abort) {
        // Unknown or already removed callables are ignored.
        TaskInfo taskInfo = tasks.get(callable);
        if (taskInfo != null) {
            notifyMonitors(callable, taskInfo.groupName, 4);
            taskInfo.canceled = true;
            if (taskInfo.future != null) {
                // With abort true a running task is interrupted; with false only a task that has
                // not begun is stopped.
                taskInfo.future.cancel(abort);
            }
            if (!TextUtils.isEmpty(taskInfo.groupName)) {
                GroupInfo groupInfo = groups.get(taskInfo.groupName);
                if (groupInfo != null) {
                    // A non-null future marks a submitted task, so it sits in runningTasks;
                    // otherwise it is still in waitingTasks.
                    if (taskInfo.future != null) {
                        groupInfo.runningTasks.remove(taskInfo);
                    } else {
                        groupInfo.waitingTasks.remove(taskInfo);
                    }
                }
            } else {
                GroupInfo groupInfo = groups.get("NonGroup");
                if (groupInfo != null) {
                    if (taskInfo.future != null) {
                        groupInfo.runningTasks.remove(taskInfo);
                    }  else {
                        groupInfo.waitingTasks.remove(taskInfo);
                    }
                }
            }
            tasks.remove(callable);
        }
    }

    /**
     * 取消给定组的所有任务
     * 
     * @param group 指定的任务组名
     * @param abort 是否同时中断正在执行的任务
     */
    public synchronized void cancelGroup(String group, boolean abort) {
        // An empty name does nothing, so ungrouped tasks can only be cancelled as a group through
        // the literal "NonGroup" key.
        if (!TextUtils.isEmpty(group)) {
            GroupInfo groupInfo = groups.get(group);
            if (groupInfo != null) {
                while (groupInfo.waitingTasks.size() > 0) {
                    TaskInfo waitingTask = groupInfo.waitingTasks.poll();
                    waitingTask.canceled = true;
                    // Dropping the map entry makes CallableWrapper.call return null without
                    // running, and makes handleMessage skip the callback for a task already
                    // started.
                    tasks.remove(waitingTask.callableWrapper.callable);
                }
                while (groupInfo.runningTasks.size() > 0) {
                    // Removes from the end so each removal of the last element needs no shifting.
                    TaskInfo runningTask = groupInfo.runningTasks.get(groupInfo.runningTasks.size() - 1);
                    runningTask.canceled = true;
                    if (runningTask.future != null) {
                        runningTask.future.cancel(abort);
                    }
                    tasks.remove(runningTask.callableWrapper.callable);
                    groupInfo.runningTasks.remove(groupInfo.runningTasks.size() - 1);
                }
                // The group's pause flag and concurrency cap are lost; a later addTask with this
                // name creates a fresh uncapped group.
                groups.remove(group);
            }
        }
    }

    /**
     * 暂停给定组的所有任务
     * 
     * @param group 指定的任务组名
     */
    public synchronized void pauseGroup(String group) {
        // Pausing an unknown group creates it paused, so tasks added later queue until
        // resumeGroup.
        if (!TextUtils.isEmpty(group)) {
            GroupInfo groupInfo = groups.get(group);
            if (groupInfo != null) {
                groupInfo.paused = true;
            } else {
                groupInfo = new GroupInfo();
                groupInfo.paused = true;
                groups.put(group, groupInfo);
            }
        }
    }

    /**
     * 恢复给定组的所有任务
     * 
     * @param group 指定的任务组名
     */
    public synchronized void resumeGroup(String group) {
        // Clears the pause and submits queued tasks in priority order until the running count
        // reaches the cap or the queue is empty.
        if (!TextUtils.isEmpty(group)) {
            GroupInfo groupinfo = groups.get(group);
            if (groupinfo != null) {
                groupinfo.paused = false;
                Iterator<TaskInfo> iterator = groupinfo.waitingTasks.iterator();
                while (iterator.hasNext()
                        && groupinfo.runningTasks.size() < groupinfo.concurrents
                        && groupinfo.waitingTasks.size() > 0) {
                    TaskInfo toRun = groupinfo.waitingTasks.poll();
                    if (frozen && !isTaskAllowed(toRun.mName)) {
                        continue;
                    }
                    toRun.future = executor.submit(toRun.callableWrapper);
                    groupinfo.runningTasks.add(toRun);
                }
            }
        }
    }

    /**
     * 设置给定组的并发数
     * 
     * @param group 指定的任务组名
     * @param concurrents the max number of running concurrent tasks count
     */
    public synchronized void setGroupConcurrency(String group, int concurrents) {
        if (!TextUtils.isEmpty(group)) {
            GroupInfo groupInfo = groups.get(group);
            if (groupInfo != null) {
                groupInfo.concurrents = concurrents;
            } else {
                groupInfo = new GroupInfo();
                groupInfo.concurrents = concurrents;
                groups.put(group, groupInfo);
            }
        }
    }

    /**
     * Runs on the main thread for four kinds of message: the freeze code, the crash code, a
     * completion carrying a CallableWrapper, and the empty wake-up sent by setFrozen(false).
     */
    @Override
    public boolean handleMessage(Message msg) {
        synchronized (this) {
            if (msg.what == freezeMessageWhat) {
                frozen = true;
                return true;
            } else if (msg.what == crashMessageWhat) { //在debug或者gray模式下，监控线程是否有crash
                // In debug or gray mode a task's Throwable, caught on the pool thread, is rethrown
                // here so the app fails on the main thread.
                int mode = Doraemon.getRunningMode();
                if (Doraemon.MODE_DEBUG == mode || Doraemon.MODE_GRAY == mode) {
                    throw new RuntimeException("Doraemon Thread Crash !!!", (Throwable)msg.obj);
                }
            }
            // notify callback and removed finished task if possible
            CallableWrapper callableWrapper = (CallableWrapper) msg.obj;
            if (callableWrapper != null) {
                TaskInfo taskInfo = tasks.get(callableWrapper.callable);
                if (taskInfo != null) {
                    if (!taskInfo.canceled) {
                        Callback callback = taskInfo.callback;
                        if (callback != null) {
                            // The result goes out as a separate main-looper message with what 0,
                            // so the caller's callback runs after this handler returns.
                            Handler handler = new Handler(Looper.getMainLooper(), new CallbackWrapper(callback));
                            Message mmsg = Message.obtain();
                            try {
                                // The wrapper posts itself just before returning from call, so get
                                // may wait briefly for that return; a Throwable result reaches the
                                // callback as null.
                                Object ret = taskInfo.future.get();
                                mmsg.obj = ret;
                                if (ret instanceof Throwable) {
                                    mmsg.obj = null;
                                }
                            } catch (InterruptedException e) {
                                DoraemonLog.w(TAG, "future get result failed:" + e.getMessage());
                            } catch (ExecutionException e) {
                                DoraemonLog.w(TAG, "future get result failed:" + e.getMessage());
                            }
                            handler.sendMessage(mmsg);
                        }
                    }
                    // Done for cancelled tasks too, so a finished task leaves both the map and its
                    // group's running list.
                    tasks.remove(callableWrapper.callable);
                    if (!TextUtils.isEmpty(taskInfo.groupName)) {
                        GroupInfo groupinfo = groups.get(taskInfo.groupName);
                        if (groupinfo != null) {
                            groupinfo.runningTasks.remove(taskInfo);
                        }
                    } else {
                        GroupInfo groupinfo = groups.get("NonGroup");
                        if (groupinfo != null) {
                            groupinfo.runningTasks.remove(taskInfo);
                        }
                    }
                } else {
                    DoraemonLog.i(TAG, "An removed task has finished !");
                }
            }
            // start new tasks if possible
            for (Entry<String, GroupInfo> entry : groups.snapshot().entrySet()) {
                String groupName = entry.getKey();
                GroupInfo groupinfo = entry.getValue();
                Iterator<TaskInfo> iterator = groupinfo.waitingTasks.iterator();
                if ("NonGroup".equals(groupName)) {
                    // Ungrouped waiting tasks have no cap, so all of them are submitted in one
                    // pass.
                    while (iterator.hasNext()) {
                        TaskInfo toRun = iterator.next();
                        if (frozen && !isTaskAllowed(toRun.mName)) {
                            continue; //can't run, frozened
                        }
                        toRun.future = executor.submit(toRun.callableWrapper);
                        iterator.remove();
                        groupinfo.waitingTasks.remove(toRun);
                        groupinfo.runningTasks.add(toRun);
                    }
                } else {
                    while (iterator.hasNext() && groupinfo.runningTasks.size() < groupinfo.concurrents && !groupinfo.paused) {
                        TaskInfo toRun = iterator.next();
                        if (frozen && !isTaskAllowed(toRun.mName)) {
                            continue; //can't run, frozened
                        }
                        toRun.future = executor.submit(toRun.callableWrapper);
                        iterator.remove();
                        groupinfo.waitingTasks.remove(toRun);
                        groupinfo.runningTasks.add(toRun);
                    }
                }
            }
            return true;
        }
    }

    /**
     * 冻结请求延迟60秒生效；解冻立即生效，并触发等待任务的调度
     */
    public synchronized void setFrozen(boolean freezed) {
        if (freezed) {
            Message msg = Message.obtain();
            msg.what = freezeMessageWhat;
            mMainHandler.removeMessages(freezeMessageWhat);
            mMainHandler.sendMessageDelayed(msg, 60 * 1000);
        } else {
            mMainHandler.removeMessages(freezeMessageWhat);
            Message msg = Message.obtain();
            // An empty message has what 0 and no payload, so handleMessage skips the completion
            // step and runs only the scan that starts waiting tasks.
            mMainHandler.sendMessage(msg);
            frozen = false;
        }
    }

    /**
     * Returns true for every name, so a frozen runner still starts every task.
     */
    private boolean isTaskAllowed(String className) {
        // 目前允许所有任务
        return true;
    }

    /**
     * Appends one record to files/doraemon/crash.log under external storage when mounted: a
     * timestamp, a tab, the task name, then each stack frame of the calling thread run together,
     * then a newline.
     */
    private synchronized void dumpCrashLog(String className) {
        String crashFile = "/files/doraemon/crash.log";
        String timeFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat logSdf = new SimpleDateFormat(timeFormat, Locale.getDefault());
        String rootdir = "";
        String mStatus = Environment.getExternalStorageState();
        if (mStatus != null && mStatus.equals(Environment.MEDIA_MOUNTED)) {
            rootdir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        File crashlog = new File(rootdir, crashFile);
        FileOutputStream mWriter = null;
        FileChannel writerChannel = null;
        try {
            // Opened in append mode so earlier records are kept; a missing directory ends in an
            // IOException that is only printed.
            mWriter = new FileOutputStream(crashlog, true);
            writerChannel = mWriter.getChannel();
            StringBuilder sb = new StringBuilder(logSdf.format(new Date()));
            sb.append("\t").append(className).append("\n");
            StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
            for (StackTraceElement ele : stElements) {
                sb.append(ele.toString());
            }
            sb.append("\n");
            byte[] bytes = sb.toString().getBytes();
            ByteBuffer bb = ByteBuffer.allocate(bytes.length);
            bb.clear();
            bb.put(bytes);
            bb.flip();
            // A channel write may store fewer bytes than remain, so writing repeats until the
            // buffer is drained.
            while (bb.hasRemaining()) {
                writerChannel.write(bb);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (mWriter != null) {
                    mWriter.close();
                }
                if (writerChannel != null) {
                    writerChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Event codes: 1 on add, 2 before run, 3 after run, 4 on cancel. A RunnableCallable is
     * reported as its inner Runnable, so listeners see the object the caller passed.
     */
    private void notifyMonitors(Callable callable, String groupName, int type) {
        // Works on an array copy so cancelled monitors can be removed during the loop without
        // disturbing it.
        ThreadMonitorTask[] snapshot = monitors.toArray(new ThreadMonitorTask[0]);
        for (int i = snapshot.length - 1; i >= 0; i--) {
            ThreadMonitorTask monitor = snapshot[i];
            if (monitor.isCancel()) {
                monitors.remove(monitor);
            } else {
                if (type == 2/*before*/) {
                    if (callable instanceof RunnableCallable) {
                        monitor.onBeforeThreadExecute(((RunnableCallable) callable).getTask(), groupName);
                    } else {
                        monitor.onBeforeThreadExecute(callable, groupName);
                    }
                } else if (type == 3/*after*/) {
                    if (callable instanceof RunnableCallable) {
                        monitor.onAfterThreadExecute(((RunnableCallable) callable).getTask(), groupName);
                    } else {
                        monitor.onAfterThreadExecute(callable, groupName);
                    }
                } else if (type == 1) {
                    if (callable instanceof RunnableCallable) {
                        monitor.onThreadStart(((RunnableCallable) callable).getTask(), groupName);
                    } else {
                        monitor.onThreadStart(callable, groupName);
                    }
                } else if (type == 4) {
                    if (callable instanceof RunnableCallable) {
                        monitor.onThreadCanceled(((RunnableCallable) callable).getTask(), groupName);
                    } else {
                        monitor.onThreadCanceled(callable, groupName);
                    }
                }
            }
        }
    } 
    
    /**
     * dump线程池状态，按照分组和任务类型分类显示
     * 
     * @return 线程池状态json字符串
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public synchronized String dumpStatus() {
        // Builds one JSON object per group, keyed by its name, holding the cap and the task names
        // of the running and waiting lists, each name followed by a colon, e.g. tasks a and b give
        // "a:b:".
        Set<Entry<String, GroupInfo>> entrys = groups.snapshot().entrySet();
        JSONObject jsonObject = new JSONObject();
        if (entrys != null && entrys.size() > 0) {
            for (Entry<String, GroupInfo> entry : entrys) {
                String key = entry.getKey();
                GroupInfo value = entry.getValue();
                try {
                    JSONObject groupObject = new JSONObject();
                    groupObject.put("groupname", key);
                    groupObject.put("concurrents", value.concurrents);
                    StringBuilder taskStr = new StringBuilder();
                    if (value != null && value.runningTasks.size() > 0) {
                        for (TaskInfo taskInfo : value.runningTasks) {
                            taskStr.append(taskInfo.mName).append(':');
                        }
                    }
                    groupObject.put("runningTasks", taskStr.toString());
                    taskStr.setLength(0);
                    if (value != null && value.waitingTasks.size() > 0) {
                        for (TaskInfo taskInfo : value.waitingTasks) {
                            taskStr.append(taskInfo.mName).append(':');
                        }
                    }
                    groupObject.put("waitingTasks", taskStr.toString());
                    jsonObject.put(key, groupObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        DoraemonLog.d(TAG, jsonObject.toString());
        return jsonObject.toString();
    }

    /**
     * 对需要执行的runnable包装Callable的任务提交
     */
    public static final class RunnableCallable<T> implements Callable<T> {

        final Runnable task;
        final T result;

        RunnableCallable(Runnable task, T result) {
            this.task = task;
            this.result = result;
        }

        /**
         * Runs the wrapped Runnable and returns the fixed result given at construction, null when
         * built by TaskThread.
         */
        public T call() {
            task.run();
            return result;
        }
        
        public Runnable getTask() {
            return task;
        }
    }

    /**
     * 任务信息
     */
    class TaskInfo {
        /**
         * Task name as given to addTask; also used as the trace section name and in dumpStatus.
         */
        public String mName;
        // 任务优先级
        private Priority priority;
        // 任务结果回调接口
        private Callback callback;
        // 任务分组
        private String groupName;
        // 任务执行结果
        private Future<?> future;
        // 取消标记位
        private boolean canceled;
        // 包装调用者提供的可执行Callable的接口
        private CallableWrapper callableWrapper;
    }

    /**
     * Orders the waiting queue: tasks with null priority come out first, then by reversed
     * compareTo, so a priority that compares greater is polled earlier.
     */
    class TaskPriorityComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareTask((TaskInfo)lhs, (TaskInfo)rhs);
        }

        public int compareTask(TaskInfo lhTask, TaskInfo rhTask) {
            if (lhTask.priority == null && rhTask.priority == null) {
                return 0;
            } else if (lhTask.priority == null) {
                return -1;
            } else if (rhTask.priority == null) {
                return 1;
            }
            return lhTask.priority.compareTo(rhTask.priority) * -1;
        }
    }

    /**
     * 任务组信息
     */
    class GroupInfo {
        // 最大并发任务数 
        public int concurrents = Integer.MAX_VALUE;
        // 是否暂停
        public boolean paused = false;
        // 等待执行的任务队列
        public Queue<TaskInfo> waitingTasks = new PriorityQueue<TaskInfo>(5, new TaskPriorityComparator());
        // 正在执行的任务
        public List<TaskInfo> runningTasks = new ArrayList<TaskInfo>();
    }

    /**
     * 对需要执行的Callable任务提交
     */
    class CallableWrapper implements Callable<Object> {

        private Callable<?> callable;

        public CallableWrapper(Callable<?> callable) {
            this.callable = callable;
        }

        /**
         * Reads the TaskInfo under the runner's lock; if the task was cancelled before a pool
         * thread picked it up, nothing runs and null is returned.
         */
        public Object call() throws Exception {
            if (callable == null) {
                return null;
            }
            TaskInfo taskInfo;
            synchronized (TaskRunner.this) {
                taskInfo = tasks.get(callable);
            }
            if (taskInfo == null) {
                return null;//already be canceled
            }
            Object obj = null;
            try {
                notifyMonitors(callable, taskInfo.groupName, 2);
                // Trace sections need API 18, so older devices run the task without one.
                if (Build.VERSION.SDK_INT >= 18) {
                    try {
                        Trace.beginSection(taskInfo.mName);
                        obj = callable.call();
                    } finally {
                        Trace.endSection();
                    }
                } else {
                    obj = callable.call();
                }
            } catch (Throwable e) {
                int mode = Doraemon.getRunningMode();
                if (Doraemon.MODE_DEBUG == mode || Doraemon.MODE_GRAY == mode) {
                    Message msg = Message.obtain();
                    msg.what = crashMessageWhat;
                    msg.obj = e;
                    mMainHandler.sendMessage(msg);
                }
            } finally {
                notifyMonitors(callable, taskInfo.groupName, 3);
            }
            // Posted after the after-run notice so handleMessage finishes the bookkeeping only
            // once the monitors have heard the task ended.
            Message msg = Message.obtain();
            msg.obj = this;
            mMainHandler.sendMessage(msg);
            return obj;
        }
    }

    /**
     * Adapts the caller's Callback to a main-looper Handler so it receives the result message.
     */
    class CallbackWrapper implements Callback {
        private Callback callback;
        
        public CallbackWrapper(Callback callback) {
            this.callback = callback;
        }
        
        public boolean handleMessage(Message msg) {
            return this.callback.handleMessage(msg);
        }
    }
}
