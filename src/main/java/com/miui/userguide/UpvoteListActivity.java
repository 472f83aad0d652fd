/*
 * Lists upvote records: the base list activity handles paging and display and calls loadPage,
 * which fetches one page from the common service. The API is injected in initView after the base
 * initialization, so mApi is null before then.
 */
package com.miui.userguide;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.miui.userguide.api.IApi;
import com.miui.userguide.api.ICommonService;
import com.miui.userguide.model.proto.PageProto;
import com.miui.userguide.model.proto.RecordProto;
import com.miui.vip.comm.helper.Injector;
import com.xiaomi.retrofit.futurecall.OnCallback;

import javax.inject.Inject;

public class UpvoteListActivity extends MarkDataListActivity {

    @Inject
    IApi mApi;

    @Override
    protected void loadPage(@Nullable String page, @Nullable String pageIndex, @NonNull OnCallback<PageProto<RecordProto>> callback) {
        // Page and index are passed on unchanged, nulls included; results and errors go straight
        // to the caller's callback.
        mApi.getService(ICommonService.class)
                .getRecordsUpvote(page, pageIndex)
                .enqueue(callback);
    }

    @NonNull
    @Override
    public String getPageName() {
        return "Upvote";
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        Injector.getGlobal().inject(this);
    }
}
