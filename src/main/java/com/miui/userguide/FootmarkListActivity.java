/*
 * Supplies the footmark record list to MarkDataListActivity. loadPage asks the injected API for
 * the common service and enqueues getRecordsFootmark with the given page and index, so results
 * arrive on the callback. mApi is filled by the global injector in initView, right after the
 * superclass's initView.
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

public class FootmarkListActivity extends MarkDataListActivity
{
    @Inject
    IApi mApi;

    @Override
    protected void loadPage(@Nullable String page, @Nullable String pageIndex, @NonNull OnCallback<PageProto<RecordProto>> callback) {
        mApi.getService(ICommonService.class).getRecordsFootmark(page, pageIndex).enqueue(callback);
    }

    @NonNull
    @Override
    public String getPageName() {
        return "Footmark";
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        Injector.getGlobal().inject(this);
    }
}
