package com.xiaomi.passport.ui.internal

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper

class WorkThread<T>() {
    // Runs work on the shared background pool and hands its result to callback on the main thread.
    fun doInWorkThread(work: () -> T, callback: (T) -> Unit) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute {
            val result = work.invoke()
            // If work throws, nothing is posted and callback never runs.
            Handler(Looper.getMainLooper()).post {
                callback.invoke(result)
            }
        }
    }
}
