/*
 * Declares endpoints for the root index list and for the directory groups under a parent id, which
 * is sent as the "parent" query parameter.
 */
package com.miui.userguide.api;

import com.miui.userguide.model.proto.BaseProto;
import com.miui.userguide.model.proto.DirGroupProto;
import com.xiaomi.retrofit.futurecall.FutureCall;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IIndexService {

    @GET("indexing/root")
    FutureCall<List<BaseProto>> getRootIndexing();

    @GET("indexing")
    FutureCall<List<DirGroupProto>> getIndexing(
            @Query("parent") String parentId
    );

}
