/*
 * One page of protos plus page and pageIndex strings from a paged result. Items are read through
 * FutureCallHelper.nonNullList, and equality and hashing cover all three fields.
 */
package com.miui.userguide.model.proto;

import com.xiaomi.retrofit.futurecall.FutureCallHelper;
import com.xiaomi.retrofit.futurecall.IData;

import java.util.List;

public class PageProto<T extends BaseProto> implements IData {
    public static final String EOP = "EOP";

    String page;
    String pageIndex;
    List<T> items;

    public String getPage() {
        return page;
    }

    public String getPageIndex() {
        return pageIndex;
    }

    public List<T> getItems() {
        return FutureCallHelper.nonNullList(items);
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (this == obj) {
            equals = true;
        } else if (obj instanceof PageProto) {
            PageProto proto = (PageProto) obj;
            equals = items != null ? items.equals(proto.items) : proto.items == null;
            equals = equals && (page != null ? page.equals(proto.page) : proto.page == null);
            equals = equals && (pageIndex != null ? pageIndex.equals(proto.pageIndex) : proto.pageIndex == null);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Items are hashed first, then page and pageIndex, with each step multiplying by 31; nulls
        // add 0.
        int result = items != null ? items.hashCode() : 0;
        result = result * 31 + (page != null ? page.hashCode() : 0);
        result = result * 31 + (pageIndex != null ? pageIndex.hashCode() : 0);
        return result;
    }
}
