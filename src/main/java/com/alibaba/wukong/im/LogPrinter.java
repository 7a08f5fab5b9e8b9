/*
 * Callback for printing one log entry: priority, tag, call-site stack frame and varargs message
 * parts.
 */
package com.alibaba.wukong.im;

public interface LogPrinter {

    void print(int prio, String tag, StackTraceElement ste, Object... message);
}
