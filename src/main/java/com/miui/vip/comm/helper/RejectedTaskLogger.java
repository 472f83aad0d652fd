/*
 * Rejection handler that drops the task and logs it with the pool under ExecutorHelper's log tag,
 * instead of throwing.
 */
package com.miui.vip.comm.helper;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

final class RejectedTaskLogger implements RejectedExecutionHandler {
    @Override
    public void rejectedExecution(final Runnable runnable, final ThreadPoolExecutor threadPoolExecutor) {
        Logger.logError(ExecutorHelper.logTag, "runnable %s is rejected by current pool %s", runnable, threadPoolExecutor);
    }
}
