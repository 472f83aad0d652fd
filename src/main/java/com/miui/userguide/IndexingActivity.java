/*
 * Shows the child index entries of a parent id taken from the launching intent as a grouped list.
 * handleIntent reads the parent id and optional title, initView injects dependencies and builds
 * the adapter and content stub, and loadData requests the index for that parent. The convertor
 * flattens each returned group into a title row followed by its item rows. On success the callback
 * replaces the data source; on failure it shows a warning or no-network stub with a retry. A
 * connectivity callback reloads when the network returns while the stub is showing.
 */
package com.miui.userguide;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;

import com.miui.userguide.api.BaseCallback;
import com.miui.userguide.api.IApi;
import com.miui.userguide.api.IIndexService;
import com.miui.userguide.model.proto.DirGroupProto;
import com.miui.userguide.model.proto.DirProto;
import com.miui.userguide.util.ContentStubHelper;
import com.miui.userguide.util.IntentUtil;
import com.miui.userguide.util.Utils;
import com.miui.userguide.vholder.DirItemModel;
import com.miui.userguide.vholder.DirTitleModel;
import com.miui.userguide.vholder.ViewRegister;
import com.miui.vip.comm.ITyped;
import com.miui.vip.comm.helper.Injector;
import com.miui.vip.comm.helper.NetworkStateHelper;
import com.miui.vip.comm.helper.NetworkStateHelper.OnConnectChangeCallback;
import com.miui.vip.comm.vholder.MultiTyped;
import com.miui.vip.comm.vholder.TypeDataConvertor;
import com.miui.vip.comm.vholder.TypedDataSource;
import com.miui.vip.comm.vholder.VHRecyclerAdapter;
import com.xiaomi.retrofit.futurecall.LiveCallback;
import com.xiaomi.retrofit.futurecall.OnCallback;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * An Activity to show the all children index of a {@code parent} and parent was
 * provide by a {@link Intent}.
 * 
 * @see IIndexService#getIndexing(String)
 */
public class IndexingActivity extends BaseActivity {

    /**
     * Adapts a DirProto to the list's directory item model, and isLast hides the title divider for
     * the last item of its group.
     */
    private static class DirItemModelImpl extends DirItemModel {

        private final DirProto dirProto;
        private final boolean isLast;

        DirItemModelImpl(@NonNull DirProto dirProto, boolean isLast) {
            this.dirProto = dirProto;
            this.isLast = isLast;
        }

        @Override
        public String getAction() {
            return dirProto.getAction();
        }

        @Override
        public List<DirProto> getChildren() {
            return dirProto.getSub();
        }

        @Override
        public String getContentId() {
            return dirProto.getContentId();
        }

        @Override
        public String getId() {
            return dirProto.getId();
        }

        @Override
        public String getImageUrl() {
            return dirProto.getImg();
        }

        @Override
        public String getTitle() {
            return dirProto.getTitle();
        }

        @Override
        public boolean isTitleDividerHidden() {
            return isLast;
        }
    }

    /**
     * Uses the group name both as the displayed title and as the signature text.
     */
    private static class DirTitleModelImpl extends DirTitleModel {

        private final String title;

        DirTitleModelImpl(String title) {
            this.title = title;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getSignatureText() {
            return title;
        }

    }

    @Inject
    IApi mApi;

    @Inject
    NetworkStateHelper mNetworkStateHelper;

    private VHRecyclerAdapter adapter;
    private ContentStubHelper contentStubHelper;
    private String parentId;

    private String title;

    /**
     * Turns one group into a MultiTyped made of a title row and then one row per non-null item.
     * For a group of 3 items, the list starts with capacity 4 and the item at index 2 gets its
     * divider hidden. If the last entry is null, no row in that group hides its divider.
     */
    private final TypeDataConvertor<DirGroupProto> convertor =
            new TypeDataConvertor<DirGroupProto>() {

                @Override
                public ITyped convert(DirGroupProto model) {
                    List<DirProto> dirList = model.getItems();
                    int size = dirList.size();
                    List<ITyped> typedList = new ArrayList<>(size + 1);
                    typedList.add(new DirTitleModelImpl(model.getName()));
                    for (int i = 0; i < size; i++) {
                        DirProto dirProto = dirList.get(i);
                        if (dirProto != null) {
                            DirItemModel itemModel =
                                    new DirItemModelImpl(dirProto, i == size - 1);
                            typedList.add(itemModel);
                        }
                    }
                    return new MultiTyped(typedList);
                }
            };

    private final TypedDataSource<DirGroupProto> dataSource =
            new TypedDataSource<>(convertor);

    private final OnClickListener retryClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            loadData();
        }
    };

    private final OnCallback<List<DirGroupProto>> indexCallback =
            new BaseCallback<List<DirGroupProto>>() {
                @Override
                protected void onError(int statusCode, @Nullable String error,
                        @Nullable List<DirGroupProto> data) {
                    super.onError(statusCode, error, data);
                    String failMessage = Utils.getFailMessage(
                            getActivityContext(), statusCode, error);
                    // Connectivity is checked when the error arrives. When connected, a warning
                    // with the failure message is shown; otherwise a no-network view is shown.
                    // Both retry through loadData.
                    if (mNetworkStateHelper.getNetworkState().isConnected()) {
                        contentStubHelper.showWarning(failMessage,
                                retryClickListener);
                    } else {
                        contentStubHelper.showNoNetwork(retryClickListener);
                    }
                }

                @Override
                protected void onSuccess(List<DirGroupProto> data) {
                    // Clears before adding, so a reload replaces the groups rather than appending
                    // to them.
                    dataSource.clear();
                    dataSource.addData(data);
                    adapter.notifyDataSetChanged();
                    contentStubHelper.showContent();
                }
            };

    private final OnConnectChangeCallback connectChangeCallback =
            new OnConnectChangeCallback() {

                @Override
                public void onConnectChanged(boolean connected) {
                    // Reloads only while the stub is showing, so a list that already shows content
                    // is left as it is.
                    if (connected
                            && contentStubHelper.isStubShowing()) {
                        loadData();
                    }
                }
            };

    @Override
    @NonNull
    public String getPageName() {
        // Falls back to a fixed name when the intent gave no title.
        if (title != null) {
            return title;
        } else {
            return "Indexing";
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_indexing;
    }

    @Override
    protected void handleIntent(@NonNull Intent intent) {
        super.handleIntent(intent);
        parentId = IntentUtil.getStringExtra(intent, "parent");
        String text = IntentUtil.getStringExtra(intent, "title");
        // An empty or missing title leaves the default activity title and page name.
        if (!TextUtils.isEmpty(text)) {
            setTitle(text);
            title = text;
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Injection must happen first, because mNetworkStateHelper is used a few lines below.
        Injector.getGlobal().inject(this);
        ViewStub contentStub = findViewById(R.id.ug_content_stub);
        RecyclerView recyclerView =
                findViewById(R.id.ug_recycler_view);

        mNetworkStateHelper.addCallback(connectChangeCallback);

        // initialize RecyclerView
        adapter = new VHRecyclerAdapter(dataSource,
                ViewRegister.holderSource(), ViewRegister.viewSource());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        contentStubHelper =
                new ContentStubHelper(this, contentStub, recyclerView);
    }

    @Override
    protected void loadData() {
        String id = parentId;
        // Without a parent id there is nothing to request, so an empty warning with no retry
        // action is shown.
        if (TextUtils.isEmpty(id)) {
            getLogger().info("show indexing but parent is null.");
            contentStubHelper.showWarning(getString(R.string.is_empty), null);
            return;
        }

        contentStubHelper.showLoading();
        mApi.getService(IIndexService.class).getIndexing(id)
                .enqueue(new LiveCallback<>(this, indexCallback));
    }

    /**
     * Removes the connectivity callback that initView added.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mNetworkStateHelper.removeCallback(connectChangeCallback);
    }

}
