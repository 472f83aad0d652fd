package com.miui.vip.comm;

import java.util.List;

final class IDataSource$1 implements IDataSource {
    /**
     * Keeps the given list itself, so size and get reflect later changes to it.
     */
    final List list;

    IDataSource$1(List list) {
        this.list = list;
    }

    @Override
    public int size() {
        return this.list.size();
    }

    @Override
    public Object get(int index) {
        return this.list.get(index);
    }
}
