/*
 * Base activity for paged lists of records with refresh and load-more. initView builds the layout
 * manager, the content stub and an InnerPageDataStream. That paging helper calls back into this
 * class: convertItem goes to createItemModel, and loadPage goes to the subclass's loadPage.
 * loadData refreshes only when the stream has no data. The layout is fixed, so subclasses supply
 * only the request and, optionally, the item model.
 */
package com.miui.userguide;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewStub;

import com.miui.userguide.model.proto.PageProto;
import com.miui.userguide.model.proto.RecordProto;
import com.miui.userguide.util.ContentStubHelper;
import com.miui.userguide.util.PageDataStreamHelper;
import com.miui.userguide.vholder.RecordItemModel;
import com.miui.vip.comm.Env;
import com.miui.vip.comm.ITyped;
import com.miui.vip.comm.helper.NetworkStateHelper;
import com.miui.vip.comm.widget.rl.RefreshLoadLayout;
import com.xiaomi.retrofit.futurecall.OnCallback;

/**
 * An abstract Activity to show {@link PageProto} data.
 * 
 * @see PageProto
 */
public abstract class MarkDataListActivity extends BaseActivity {

    /**
     * Bridges the paging helper to this activity's overridable methods, so subclasses do not need
     * to extend the helper themselves.
     */
    protected class InnerPageDataStream extends PageDataStreamHelper<RecordProto> {

        InnerPageDataStream(@NonNull RefreshLoadLayout refreshLayout, @NonNull RecyclerView recyclerView) {
            super(refreshLayout, recyclerView);
        }

        @NonNull
        @Override
        protected ITyped convertItem(@NonNull RecordProto record) {
            return createItemModel(record);
        }

        @Override
        protected void loadPage(@Nullable String page, @Nullable String pageIndex,
                OnCallback<PageProto<RecordProto>> callback) {
            MarkDataListActivity.this.loadPage(page, pageIndex, callback);
        }

    }

    /**
     * Exposes a RecordProto as a list item, with completion derived from the record's state rather
     * than stored separately.
     */
    protected static class DefaultRecordItemModel extends RecordItemModel {

        private final RecordProto record;

        DefaultRecordItemModel(@NonNull RecordProto record) {
            this.record = record;
        }

        @Override
        public int getState() {
            return record.getState();
        }

        @Override
        public String getId() {
            return record.getId();
        }

        @Override
        public String getContentId() {
            return record.getContentId();
        }

        @Override
        public String getTitle() {
            return record.getTitle();
        }

        @Override
        public String getDesc() {
            return record.getDesc();
        }

        @Override
        public boolean isCompleted() {
            // Only state 1 counts as completed; any other value, including 0, reads as not
            // completed.
            return record.getState() == 1;
        }

        @Override
        public String getAction() {
            return record.getAction();
        }
    }

    protected PageDataStreamHelper<RecordProto> dataStream;
    protected RefreshLoadLayout refreshLayout;
    protected RecyclerView recyclerView;
    protected ContentStubHelper contentStubHelper;

    /**
     * Final so every subclass uses the layout whose ids initView looks up.
     */
    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_page_recycler_list;
    }

    /**
     * Create the {@link ITyped} shown for a record; subclasses may override it.
     * 
     * @param recordProto a original data
     * @return a {@link ITyped} of given data.
     */
    @NonNull
    protected ITyped createItemModel(@NonNull RecordProto recordProto) {
        return new DefaultRecordItemModel(recordProto);
    }

    /**
     * Load data for specify page and pageIndex, the callback will accept a
     * {@link PageProto} that of {@link RecordProto}.
     * 
     * @param page a page
     * @param pageIndex a pageIndex
     * @param callback a callback of receive data
     */
    protected abstract void loadPage(@Nullable String page, @Nullable String pageIndex,
            @NonNull OnCallback<PageProto<RecordProto>> callback);

    @Override
    protected void initView(Bundle savedInstanceState) {
        // initialize view
        Context context = getApplicationContext();
        refreshLayout = findViewById(R.id.ug_refresh_load_layout);
        recyclerView = findViewById(R.id.ug_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // content stub
        ViewStub stub = findViewById(R.id.ug_content_stub);
        // The stub and the layout manager use the application context, and the stream's network
        // helper is looked up from Env under the key network_helper.
        contentStubHelper = new ContentStubHelper(context, stub, refreshLayout);
        dataStream = new InnerPageDataStream(refreshLayout, recyclerView);
        dataStream.setNetworkStateHelper(Env.get("network_helper"));
        dataStream.setContentStub(contentStubHelper);
    }

    /**
     * Refreshes only when the stream is empty, so data already loaded into the list is kept.
     */
    @Override
    protected void loadData() {
        dataStream.refreshIfEmpty();
    }

}
