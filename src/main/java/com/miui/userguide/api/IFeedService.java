/*
 * Declares the single paged home feed endpoint, sending the cursor as "page" and the index as
 * "pageIndex".
 */
package com.miui.userguide.api;

import com.miui.userguide.model.proto.FeedProto;
import com.miui.userguide.model.proto.PageProto;
import com.xiaomi.retrofit.futurecall.FutureCall;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IFeedService {

    @GET("home/feed")
    FutureCall<PageProto<FeedProto>> getFeed(
            @Query("page") String cursor,
            @Query("pageIndex") String pageIndex
    );

}
