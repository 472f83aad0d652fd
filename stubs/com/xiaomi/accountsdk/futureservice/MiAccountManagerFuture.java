/*
 * Stand-in for the Xiaomi account SDK's future: computes its answer when get() is called.
 */
package com.xiaomi.accountsdk.futureservice;

import java.util.concurrent.Callable;

public class MiAccountManagerFuture<V> {

    private final Callable<V> task;

    public MiAccountManagerFuture(Callable<V> task) {
        this.task = task;
    }

    public V get() {
        try {
            return task.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
