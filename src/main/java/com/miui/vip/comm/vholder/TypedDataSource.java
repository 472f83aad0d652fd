/*
 * Builds a list of typed items from raw data through a convertor and serves it by position.
 * addData converts each element, expands MultiTyped results and skips null results. The list is
 * created on the first non-empty addData, so until then size is 0 and get returns null.
 */
package com.miui.vip.comm.vholder;

import android.support.annotation.NonNull;

import com.miui.vip.comm.ITyped;
import com.miui.vip.comm.ITypedDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class TypedDataSource<T> implements ITypedDataSource {
    private final TypeDataConvertor<T> convertor;
    private List<ITyped> items;


    public TypedDataSource(@NonNull TypeDataConvertor<T> convertor) {
        this.convertor = Objects.requireNonNull(convertor);
    }

    private void addItem(ITyped item) {
        if (item != null) {
            items.add(item);
        }
    }

    /**
     * Only the first call allocates, with a capacity of at least 30: a first batch of 5 gets 30
     * and a batch of 50 gets 50. Later batches grow the list normally.
     */
    private void ensureCapacity(int dataSize) {
        if (items == null) {
            int capacity = dataSize;
            if (capacity < 30) {
                capacity = 30;
            }
            items = new ArrayList<>(capacity);
        }
    }

    @Override
    public int size() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getType(int position) {
        Object item = get(position);
        // Type 0 is returned when get gives null, which happens before any data is added.
        int type = 0;
        if (item != null) {
            if (item instanceof ITyped) {
                type = ((ITyped) item).getType();
            }
        }
        return type;
    }

    public void addData(@NonNull Collection<T> data) {
        Objects.requireNonNull(data);
        int size = data.size();
        // An empty collection returns before the list is created, so size stays 0.
        if (size == 0) {
            return;
        }
        ensureCapacity(size);

        // A MultiTyped result is flattened into its inner items
        for (T t : data) {
            ITyped inner = convertor.convert(t);
            if (inner instanceof MultiTyped) {
                // Each inner item is added one at a time, and a null inner item is skipped. A
                // MultiTyped nested inside another is added as a single item and not expanded
                // again.
                for (ITyped innerTyped : ((MultiTyped) inner).getTypeds()) {
                    addItem(innerTyped);
                }
                continue;
            }
            addItem(inner);
        }
    }

    @Override
    public Object get(int position) {
        // Once the list exists, a position outside it throws from List.get.
        return items != null ? items.get(position) : null;
    }

    /**
     * Empties the list but keeps it, so the next addData reuses it without allocating.
     */
    public void clear() {
        if (items != null) {
            items.clear();
        }
    }
}
