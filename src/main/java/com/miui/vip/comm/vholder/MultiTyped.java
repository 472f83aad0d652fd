/*
 * Groups several ITyped entries into one, so that a convertor can produce more than one list item
 * from a single input. TypedDataSource replaces it with its parts, and getType returns -1 only as
 * a marker.
 */
package com.miui.vip.comm.vholder;

import android.support.annotation.NonNull;

import com.miui.vip.comm.ITyped;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class MultiTyped implements ITyped {
    private final List<ITyped> typeds;

    public MultiTyped(@NonNull List<ITyped> typeds) {
        // Keeps the given list itself, so later changes to that list show up in getTypeds.
        this.typeds = Objects.requireNonNull(typeds);
    }

    public MultiTyped(@NonNull ITyped... typeds) {
        this.typeds = new ArrayList<>(Objects.requireNonNull(typeds).length);
        this.typeds.addAll(Arrays.asList(typeds));
    }

    public List<ITyped> getTypeds() {
        return typeds;
    }

    @Override
    public int getType() {
        return -1;
    }
}
