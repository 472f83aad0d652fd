/*
 * Stand-in for the futurecall library: sees each pack first; true keeps it from the callback.
 */
package com.xiaomi.retrofit.futurecall;

public interface PackableFilter<P> {

    boolean filter(P pack);
}
