/*
 * Search response with a result list and a recommend list of SearchItemProto, each read through
 * FutureCallHelper.nonNullList and both covered by equality and hashing.
 */
package com.miui.userguide.model.proto;

import com.xiaomi.retrofit.futurecall.FutureCallHelper;
import com.xiaomi.retrofit.futurecall.IData;

import java.util.List;

public class SearchProto implements IData {
    List<SearchItemProto> result;
    List<SearchItemProto> recommend;

    public List<SearchItemProto> getResult() {
        return FutureCallHelper.nonNullList(result);
    }

    public List<SearchItemProto> getRecommend() {
        return FutureCallHelper.nonNullList(recommend);
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = true;
        if (this != obj) {
            if (!(obj instanceof SearchProto)) {
                equals = false;
            } else {
                SearchProto proto = (SearchProto) obj;
                // Lists compare element by element through List.equals, which uses each
                // SearchItemProto's equals; two null lists count as equal.
                equals = result != null ? result.equals(proto.result) : proto.result == null;
                equals = equals && (recommend != null ? recommend.equals(proto.recommend) : proto.recommend == null);
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // The hash mirrors equals over result and recommend.
        int hash = result != null ? result.hashCode() : 0;
        // Example: result null and recommend null give 0, then 31*0+0 = 0.
        hash = 31 * hash + (recommend != null ? recommend.hashCode() : 0);
        return hash;
    }
}
