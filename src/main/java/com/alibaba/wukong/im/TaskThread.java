/*
 * Gives one task a thread-like handle over the shared TaskRunner: the first start call hands the
 * task to addTask with this object's group and priority, and later start calls are ignored. Group
 * name and priority count only if set before start; the group calls apply to whatever group name
 * this instance holds, and do nothing while that name is null.
 */
package com.alibaba.wukong.im;

import android.os.Handler.Callback;

import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.threadpool.ProgressCallable;

import java.util.concurrent.Callable;

public class TaskThread implements com.alibaba.doraemon.threadpool.Thread {

    private boolean started = false;

    private Callable<?> task;

    /**
     * Read at start; changing it afterwards does not reorder a task already handed to TaskRunner.
     */
    private Priority priority = Priority.NORMAL;

    private String groupName = null;
    
    @Override
    public void start(Runnable runnable) {
        if (!started) {
            // A Runnable is wrapped so TaskRunner can track it by Callable; this wrapper is kept
            // so cancel and isCancelled find the same map key.
            task = new TaskRunner.RunnableCallable<>(runnable, null);
            TaskRunner.getInstance().addTask(getTaskName(runnable), task, null, groupName, priority);
            started = true;
        }
    }
    
    @Override
    public void start(String name, Runnable runnable) {
        if (!started) {
            task = new TaskRunner.RunnableCallable<>(runnable, null);
            TaskRunner.getInstance().addTask(name, task, null, groupName, priority);
            started = true;
        }
    }

    @Override
    public void start(Callable<?> callable, Callback callback) {
        if (!started) {
            task = callable;
            TaskRunner.getInstance().addTask(getTaskName(callable), callable, callback, groupName, priority);
            started = true;
        }
    }
    
    @Override
    public void start(String name, Callable<?> callable, Callback callback) {
        if (!started) {
            task = callable;
            TaskRunner.getInstance().addTask(name, callable, callback, groupName, priority);
            started = true;
        }
    }

    @Override
    public void start(ProgressCallable<?> callable) {
        if (!started) {
            task = callable;
            // The ProgressCallable serves as both task and result callback, and its class name is
            // the task name.
            TaskRunner.getInstance().addTask(callable.getClass().getName(), callable, callable, groupName, priority);
            started = true;
        }
    }

    @Override
    public void cancel(boolean abort) {
        // Before any start, task is null and nothing is cancelled.
        TaskRunner.getInstance().cancelTask(task, abort);
    }

    @Override
    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public void addThread2Group(String groupName) {
        if (!started) {
            this.groupName = groupName;
        }
    }
    
    @Override
    public void removeThreadFromGroup(String groupName) {
        // Clears the group whatever name is passed, and only before start.
        if (!started) {
            this.groupName = null;
        }
    }
    
    @Override
    public void cancelGroupThread(boolean abort) {
        TaskRunner.getInstance().cancelGroup(groupName, abort);
    }
    
    @Override
    public void pauseGroupThread() {
        TaskRunner.getInstance().pauseGroup(groupName);
    }
    
    @Override
    public void resumeGroupThread() {
        TaskRunner.getInstance().resumeGroup(groupName);
    }
    
    @Override
    public void setGroupConcurrents(int concurrents) {
        TaskRunner.getInstance().setGroupConcurrency(groupName, concurrents);
    }

    @Override
    public String dumpThreadStatus() {
        return TaskRunner.getInstance().dumpStatus();
    }
    
    @Override
    public boolean isCancelled() {
        return TaskRunner.getInstance().isCancelled(task);
    }
    
    @Override
    public String getGroupName() {
        return groupName;
    }
    
    @Override
    public Priority getPriority() {
        return priority;
    }
    
    /**
     * A toString of the form "Trace:name" that splits into exactly two parts gives the name, e.g.
     * "Trace:upload" gives upload; "Trace:a:b" falls back to the class name.
     */
    private String getTaskName(Runnable r) {
        String rString = r.toString();
        if (rString != null && rString.startsWith("Trace")) {
            String[] split = rString.split(":");
            if (split != null && split.length == 2) {
                return split[1];
            }
        }
        return r.getClass().getName();
    }
    
    private String getTaskName(Callable<?> c) {
        String rString = c.toString();
        if (rString != null && rString.startsWith("Trace")) {
            String[] split = rString.split(":");
            if (split != null && split.length == 2) {
                return split[1];
            }
        }
        return c.getClass().getName();
    }
    
}
