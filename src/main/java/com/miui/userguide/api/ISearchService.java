/*
 * Declares endpoints for search recommendations and for keyword search, which sends the keyword as
 * the "wd" query parameter.
 */
package com.miui.userguide.api;

import com.miui.userguide.model.proto.SearchItemProto;
import com.miui.userguide.model.proto.SearchProto;
import com.xiaomi.retrofit.futurecall.FutureCall;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ISearchService {

    @GET("search/recommend")
    FutureCall<List<SearchItemProto>> getRecommend();

    @GET("search")
    FutureCall<SearchProto> search(
            @Query("wd") String keyword
    );
}
