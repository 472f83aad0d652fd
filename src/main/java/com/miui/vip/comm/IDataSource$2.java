package com.miui.vip.comm;

final class IDataSource$2 implements IDataSource {
    /**
     * Keeps the given array. size is its fixed length, and an out-of-range index throws.
     */
    final Object[] array;

    IDataSource$2(Object[] array) {
        this.array = array;
    }

    @Override
    public int size() {
        return this.array.length;
    }

    @Override
    public Object get(int index) {
        return this.array[index];
    }
}
