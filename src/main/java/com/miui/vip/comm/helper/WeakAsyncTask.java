/*
 * AsyncTask whose lifecycle steps run callbacks stored in a Holder. The task reaches the Holder
 * only through a weak reference, while AsyncTaskBuilder.holders keeps it under the owner. Each
 * step skips its callback when the holder has been collected or the callback is unset.
 */
package com.miui.vip.comm.helper;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.ArrayMap;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;

class WeakAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    final WeakReference<Holder> holderRef;
    private final int key;

    WeakAsyncTask(Object owner) {
        // Locking holders makes the lookup and insert of the owner's map one step, so two tasks
        // for the same owner share one map instead of one overwriting the other.
        synchronized (AsyncTaskBuilder.holders) {
            Map<Integer, Holder> map = AsyncTaskBuilder.holders.get(owner);
            if (map == null) {
                map = new ArrayMap<>(3);
            }
            Holder holder = new Holder();
            holderRef = new WeakReference<>(holder);
            // Identifies this holder inside the owner's map and is later passed to
            // removeHoldersAsync.
            key = Objects.hash(holder, SystemClock.elapsedRealtime());
            map.put(key, holder);
            AsyncTaskBuilder.holders.put(owner, map);
        }
    }

    @Override
    protected final Result doInBackground(Params[] params) {
        Holder holder = holderRef.get();
        // Returns null when the holder or its background callback is gone.
        if (holder != null && holder.backgroundCallback != null) {
            return (Result) holder.backgroundCallback.compute(
                    this,
                    params
            );
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Result result) {
        super.onPostExecute(result);
        Holder holder = holderRef.get();
        if (holder != null && holder.postCallback != null) {
            holder.postCallback.compute(this, result);
            // Runs only when a post callback ran, while schedulePurge below runs on every
            // completion.
            AsyncTaskBuilder.removeHoldersAsync(key);
        }
        AsyncTaskBuilder.schedulePurge();
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        Holder holder = holderRef.get();
        if (holder != null && holder.preCallback != null) {
            holder.preCallback.compute(this, null);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final void onProgressUpdate(Progress[] values) {
        super.onProgressUpdate(values);
        Holder holder = holderRef.get();
        if (holder != null && holder.progressCallback != null) {
            holder.progressCallback.compute(this, values);
        }
    }

    static class Holder {
        AsyncTaskBuilder.Callback backgroundCallback;
        AsyncTaskBuilder.Callback postCallback;
        AsyncTaskBuilder.Callback preCallback;
        AsyncTaskBuilder.Callback progressCallback;

    }

}
