/*
 * Wraps one non-null BaseProto as a list model. The item's state value serves as the view type,
 * and the item's id serves as the tracking signature.
 */
package com.miui.userguide.vholder;

import android.support.annotation.NonNull;

import com.miui.userguide.model.proto.BaseProto;
import com.miui.vip.comm.ITyped;

import java.util.Objects;

public class TypedItemModel<T extends BaseProto> extends BaseViewModel implements ITyped {

    private final T item;

    public TypedItemModel(@NonNull T item) {
        Objects.requireNonNull(item);
        this.item = item;
    }

    public T getItem() {
        return item;
    }

    @Override
    public int getType() {
        return item.getState();
    }

    @Override
    public String getSignatureText() {
        return item.getId();
    }

}
