/*
 * Packable filter whose filter method returns false for every Pack.
 */
package com.miui.userguide.api;

import com.xiaomi.retrofit.futurecall.PackableFilter;

public class ServerRequestHandler implements PackableFilter<Pack> {

    @Override
    public boolean filter(Pack pack) {
        return false;
    }
}
