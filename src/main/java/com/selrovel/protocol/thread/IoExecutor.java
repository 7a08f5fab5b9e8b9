/*
 * Contract for running IO work once after a delay, delayed and repeating, or looped back to back,
 * with a task's stop flag ending repeats and loops, and cancel dropping a pending task. NamedTask
 * carries the name, delay and flags implementations read.
 */
package com.selrovel.protocol.thread;

/**
 * IO 任务执行器
 */
public interface IoExecutor {

    /** 延迟 task.delay 后执行一次 */
    void execute(NamedTask task);

    /** 延迟 task.delay 后执行；repeat 的任务每次执行完后按当前 delay 再次执行，直到 stop */
    void schedule(NamedTask task);

    /** 循环执行，直到 stop */
    void loop(NamedTask task);

    void cancel(Runnable task);

    abstract class NamedTask implements Runnable {

        protected final String name;
        /**
         * Not final, so a repeating task can change the wait before its next run.
         */
        protected long delay;
        protected volatile boolean stop = false;
        final boolean repeat;

        public NamedTask(String name) {
            this(name, 0L, false);
        }

        public NamedTask(String name, long delay) {
            this(name, delay, false);
        }

        public NamedTask(String name, boolean repeat) {
            this(name, 0L, repeat);
        }

        /**
         * period only chooses repeat: any positive value repeats at delay, so (n, 500, 60000)
         * waits 500 ms between runs.
         */
        public NamedTask(String name, long delay, long period) {
            this(name, delay, period > 0);
        }

        public NamedTask(String name, long delay, boolean repeat) {
            this.name = name;
            this.delay = delay;
            this.repeat = repeat;
        }

        public void stop() {
            stop = true;
        }

        public boolean isStop() {
            return stop;
        }

        public String getName() {
            return name;
        }
    }
}
