/*
 * Logging abstraction with one method per level, each taking a message and extra objects, plus
 * throwable logging.
 */
package com.miui.vip.comm;

/**
 * Logger抽象接口
 */
public interface ILogger {

    void error(String msg, Object... objects);
    void debug(String msg, Object... objects);
    void warn(String msg, Object... objects);
    void info(String msg, Object... objects);
    void verbose(String msg, Object... objects);
    void logThrowable(String msg, Throwable tr);
}
