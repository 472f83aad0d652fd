/*
 * Named list of protos whose getItems hands the null case to FutureCallHelper.nonNullList, with
 * equality and hashing over name and items.
 */
package com.miui.userguide.model.proto;

import com.xiaomi.retrofit.futurecall.FutureCallHelper;
import com.xiaomi.retrofit.futurecall.IData;

import java.util.List;

public class GroupProto<T extends BaseProto> implements IData {
    String name;
    List<T> items;

    public String getName() {
        return name;
    }

    public List<T> getItems() {
        return FutureCallHelper.nonNullList(items);
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = true;
        if (this != obj) {
            // Only GroupProto is checked, so subclasses and different type arguments with equal
            // name and items compare equal.
            if (!(obj instanceof GroupProto)) {
                equals = false;
            } else {
                GroupProto proto = (GroupProto) obj;
                equals = name != null ? name.equals(proto.name) : proto.name == null;
                equals = equals && (items != null ? items.equals(proto.items) : proto.items == null);
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        // Example: name null and items null give 31*0+0 = 0.
        result = 31 * result + (items != null ? items.hashCode() : 0);
        return result;
    }
}
