/*
 * Data source with exactly one item of type 0. Every get returns a fresh placeholder Object,
 * whatever the index.
 */
package com.miui.userguide.vholder;

import com.miui.vip.comm.ITypedDataSource;

final class EmptyDataSource implements ITypedDataSource {

    @Override
    public int size() {
        return 1;
    }

    @Override
    public int getType(int index) {
        return 0;
    }

    @Override
    public Object get(int index) {
        return new Object();
    }
}
