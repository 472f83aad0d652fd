/*
 * Declares the one endpoint that loads the data for the mine page.
 */
package com.miui.userguide.api;

import com.miui.userguide.model.proto.MinePageProto;
import com.xiaomi.retrofit.futurecall.FutureCall;

import retrofit2.http.GET;

public interface IMineService {

    @GET("mine")
    FutureCall<MinePageProto> getMinePageData();

}
