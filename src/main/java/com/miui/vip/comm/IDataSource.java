/*
 * Indexed read access to data items, with raw-typed adapters over a List and over an array.
 */
package com.miui.vip.comm;

import java.util.List;

/**
 * RecyclerView的数据源接口
 *
 */
public interface IDataSource<D> {
    int size();

    D get(int index);

    /**
     * Keeps the list reference, so later list changes show through; indexes outside 0..size()-1
     * throw as List.get does.
     */
    final class ListSource implements IDataSource {
        final List list;

        ListSource(List list) {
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

    /**
     * Keeps the array reference; get throws ArrayIndexOutOfBoundsException outside 0..length-1.
     */
    final class ArraySource implements IDataSource {
        final Object[] array;

        ArraySource(Object[] array) {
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
}
