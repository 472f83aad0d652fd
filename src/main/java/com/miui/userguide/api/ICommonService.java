/*
 * Declares the Retrofit endpoints for paged footmark and upvote records, for posting a mark and
 * for upgrade info; paged calls send a cursor as "page" along with "pageIndex".
 */
package com.miui.userguide.api;

import com.miui.userguide.model.proto.BaseProto;
import com.miui.userguide.model.proto.PageProto;
import com.miui.userguide.model.proto.RecordProto;
import com.xiaomi.retrofit.futurecall.FutureCall;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ICommonService {

    @GET("records/footmark")
    FutureCall<PageProto<RecordProto>> getRecordsFootmark(
            @Query("page") String cursor,
            @Query("pageIndex") String pageIndex
    );

    @GET("records/upvote")
    FutureCall<PageProto<RecordProto>> getRecordsUpvote(
            @Query("page") String cursor,
            @Query("pageIndex") String pageIndex
    );

    /**
     * Sends type and param as form-encoded fields and returns a plain Call with no response body
     * instead of a FutureCall.
     */
    @FormUrlEncoded
    @POST("mark")
    Call<Void> postMark(
            @Field("type") Integer type,
            @Field("param") String param
    );

    @GET("app/upgrade")
    FutureCall<BaseProto> getUpgradeInfo();

    interface MarkType {
    }
}
