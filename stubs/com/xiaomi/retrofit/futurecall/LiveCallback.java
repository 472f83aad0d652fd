/*
 * Stand-in for the futurecall library: hands the answer on only while its owner (a fragment, an
 * activity or a view) is still alive, and drops it once the owner is gone.
 */
package com.xiaomi.retrofit.futurecall;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import java.lang.ref.WeakReference;

public class LiveCallback<T> implements OnCallback<T> {

    private final WeakReference<Object> owner;
    private final OnCallback<T> callback;

    public LiveCallback(Fragment owner, OnCallback<T> callback) {
        this((Object) owner, callback);
    }

    public LiveCallback(Activity owner, OnCallback<T> callback) {
        this((Object) owner, callback);
    }

    public LiveCallback(View owner, OnCallback<T> callback) {
        this((Object) owner, callback);
    }

    private LiveCallback(Object owner, OnCallback<T> callback) {
        this.owner = new WeakReference<>(owner);
        this.callback = callback;
    }

    private boolean isAlive() {
        Object o = owner.get();
        if (o instanceof Fragment) {
            return ((Fragment) o).getActivity() != null;
        } else if (o instanceof Activity) {
            return !((Activity) o).isFinishing() && !((Activity) o).isDestroyed();
        } else if (o instanceof View) {
            return ((View) o).isAttachedToWindow();
        }
        return false;
    }

    @Override
    public void onResult(int code, String msg, T data) {
        if (isAlive()) {
            callback.onResult(code, msg, data);
        }
    }

    @Override
    public void onFailure() {
        if (isAlive()) {
            callback.onFailure();
        }
    }
}
