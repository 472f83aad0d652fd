/*
 * Shows long toasts through a single reused Toast, posting the work to the main thread through
 * ExecutorHelper. show and showResource need a context from setContext and do nothing without one.
 * While the toast belongs to the same context each message reuses it and only replaces its text.
 * show is called only when the toast view is not already on screen, so quick messages update one
 * toast in place.
 */
package com.miui.userguide.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.miui.vip.comm.helper.ExecutorHelper;

public class ToastHelper {
    private Context context;
    private Toast toast;

    private void showToast(Context context, String message) {
        if (context == null) {
            return;
        }
        final Context appContext = Utils.getAppContext(context);
        ExecutorHelper.runOnMainThread(new Runnable() {
            @Override
            @SuppressLint("ShowToast")
            public void run() {
                if (toast != null && toast.getView().getContext() != appContext) {
                    toast = null;
                }
                if (toast == null) {
                    toast = Toast.makeText(appContext, message, Toast.LENGTH_LONG);
                } else {
                    toast.setText(message);
                }
                if (!toast.getView().isShown()) {
                    toast.show();
                }
            }
        });
    }

    public ToastHelper setContext(Context context) {
        this.context = context;
        return this;
    }

    public void cancel() {
        ExecutorHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
            }
        });
    }

    public void showResource(@StringRes int resId, Object... args) {
        if (context != null) {
            // Varargs with no arguments give an empty array, not null, so the plain getString
            // branch runs only when null is passed explicitly.
            final String text = args == null ? context.getString(resId) : context.getString(resId, args);
            showToast(context, text);
        }
    }

    public void show(String message) {
        showToast(context, message);
    }
}
