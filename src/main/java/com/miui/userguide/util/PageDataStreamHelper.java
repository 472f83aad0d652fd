/*
 * Drives a paged list shown in a RecyclerView inside a RefreshLoadLayout, leaving the subclass to
 * fetch pages in loadPage and to turn each item into a typed entry in convertItem. The layout's
 * refresh and load callbacks go to reload and loadMore, which both hand pageCallback to loadPage.
 * On success the page replaces the data when the layout is refreshing, or is appended when it is
 * loading. On error a retry stub is shown if the list is empty. An optional NetworkStateHelper
 * lets a refresh made while offline wait, then restart itself once the connection returns.
 */
package com.miui.userguide.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.miui.userguide.R;
import com.miui.userguide.api.BaseCallback;
import com.miui.userguide.model.proto.BaseProto;
import com.miui.userguide.model.proto.PageProto;
import com.miui.userguide.vholder.PagerDataSource;
import com.miui.userguide.vholder.ViewRegister;
import com.miui.vip.comm.ITyped;
import com.miui.vip.comm.Msg;
import com.miui.vip.comm.helper.NetworkStateHelper;
import com.miui.vip.comm.vholder.VHRecyclerAdapter;
import com.miui.vip.comm.widget.rl.RefreshLoadLayout;
import com.xiaomi.retrofit.futurecall.LiveCallback;
import com.xiaomi.retrofit.futurecall.OnCallback;

import java.util.Objects;

/**
 * 负责加载页面，添加页面，替换页面，显示Content状态等
 */
public abstract class PageDataStreamHelper<T extends BaseProto> {

    private final PagerDataSource<T> dataSource;

    private RecyclerView.Adapter adapter;

    private NetworkStateHelper networkStateHelper;

    /**
     * Set by reload when it finds no connection and cleared when connectChangeCallback restarts
     * the refresh, so an offline refresh is retried automatically at most once.
     */
    private boolean waitingForNetwork;

    private ContentStubHelper stub;

    private RecyclerView recyclerView;

    private RefreshLoadLayout refreshLayout;

    public PageDataStreamHelper(@NonNull RefreshLoadLayout refreshView, @NonNull RecyclerView listView) {
        dataSource = new PagerDataSource<>(t -> t == null ? null : convertItem(t));
        Objects.requireNonNull(refreshView);
        Objects.requireNonNull(listView);
        recyclerView = listView;
        refreshLayout = refreshView;
        // init calls the overridable createAdapter, so an override runs before any subclass field
        // is initialised. refreshLoadListener is already set here because field initialisers run
        // before the constructor body, wherever they appear in the class.
        init();
    }

    private final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refresh();
        }
    };

    /**
     * Only puts the layout into its refreshing state; the request itself is made by reload from
     * the layout's onRefresh callback.
     */
    private void refresh() {
        refreshLayout.updateRefreshing(true);
    }

    private void init() {
        refreshLayout.setRefreshLoadListener(refreshLoadListener);
        adapter = createAdapter(dataSource);
        recyclerView.setAdapter(adapter);
    }

    private boolean isNetworkConnected() {
        // With no helper set the network counts as connected.
        return networkStateHelper == null || networkStateHelper.getNetworkState().isConnected();
    }

    protected RecyclerView.Adapter createAdapter(PagerDataSource<T> dataSource) {
        VHRecyclerAdapter vhAdapter = new VHRecyclerAdapter(ViewRegister.holderSource(), ViewRegister.viewSource());
        vhAdapter.setDataSource(dataSource);
        return vhAdapter;
    }

    @NonNull
    protected abstract ITyped convertItem(@NonNull T input);

    public final void refreshIfEmpty() {
        if (!dataSource.hasItems()) {
            refresh();
        }
    }

    public void setContentStub(final ContentStubHelper stub) {
        this.stub = stub;
    }

    /**
     * Moves the connection listener from the old helper to the new one; passing the current helper
     * again does nothing, and passing null detaches the old one.
     */
    public void setNetworkStateHelper(NetworkStateHelper helper) {
        if (helper != networkStateHelper) {
            if (helper == null) {
                networkStateHelper.removeCallback(connectChangeCallback);
                networkStateHelper = null;
            } else {
                if (networkStateHelper != null) {
                    networkStateHelper.removeCallback(connectChangeCallback);
                }
                helper.addCallback(new NetworkStateHelper.WeakConnectChangeWrapper(connectChangeCallback));
                networkStateHelper = helper;
            }
        }
    }

    /**
     * 加载一页数据，刷新时两个参数都为 null，结果通过 callback 返回
     */
    protected abstract void loadPage(@Nullable String page, @Nullable String pageIndex, OnCallback<PageProto<T>> callback);

    protected void reload() {
        // Offline with items shown: keep the list, show a notice, end the spinner after 1000 ms
        // and wait for reconnection. Offline with an empty list: still call loadPage, so the
        // failure reaches onError and shows the no-network stub.
        if (!isNetworkConnected()) {
            waitingForNetwork = true;
            if (dataSource.hasItems()) {
                refreshLayout.send(Msg.obtain(1, R.string.network_is_not_available));
                refreshLayout.updateRefreshing(false, 1000L);
                return;
            }
        }
        // 不管有无网络都要访问网络
        loadPage(null, null, new LiveCallback<>(refreshLayout, pageCallback));
    }

    /**
     * Being offline and reaching the end of the data both show a notice and end loading after 1000
     * ms; otherwise the next page is requested from the stored cursor.
     */
    protected void loadMore() {
        if (!isNetworkConnected()) {
            refreshLayout.send(Msg.obtain(1, R.string.network_is_not_available));
            refreshLayout.updateLoading(false, 1000L);
        } else if (dataSource.hasMore()) {
            loadPage(dataSource.getPage(), dataSource.getPageIndex(), new LiveCallback<>(refreshLayout, pageCallback));
        } else {
            refreshLayout.send(Msg.obtain(1, R.string.no_more_data));
            refreshLayout.updateLoading(false, 1000L);
        }
    }

    private final OnCallback<PageProto<T>> pageCallback = new BaseCallback<PageProto<T>>() {
        @Override
        protected void onError(int errorCode, @Nullable String errorMessage, @Nullable PageProto<T> data) {
            super.onError(errorCode, errorMessage, data);
            // 显示重试布局
            if (stub != null && !dataSource.hasItems()) {
                if (networkStateHelper != null && !networkStateHelper.getNetworkState().isConnected()) {
                    stub.showNoNetwork(retryClickListener);
                } else {
                    stub.showWarningRes(R.string.load_fail_retry, retryClickListener);
                }
            }

            refreshLayout.send(Msg.obtain(1, R.string.load_fail_retry));
            if (refreshLayout.isLoading()) {
                refreshLayout.updateLoading(false, 1000L);
            } else if (refreshLayout.isRefreshing()) {
                refreshLayout.updateRefreshing(false, 1000L);
            }
        }

        @Override
        protected void onSuccess(final PageProto<T> data) {
            if (stub != null) {
                // Runs before the data source changes, so it counts the old items: an empty page
                // over an empty list shows the empty layout, while any page over an existing list
                // shows content.
                if (dataSource.hasItems() || (data != null && !data.getItems().isEmpty())) {
                    stub.showContent();
                } else {
                    stub.showEmpty();
                }
            }

            // 更新数据
            if (refreshLayout.isLoading()) {
                // Loading is checked first and appends; refreshing replaces; in neither state the
                // page is dropped.
                dataSource.appendPage(data, adapter);
                refreshLayout.updateLoading(false);
            } else if (refreshLayout.isRefreshing()) {
                dataSource.replacePage(data, adapter);
                refreshLayout.updateRefreshing(false);
            }
        }
    };

    private final RefreshLoadLayout.RefreshLoadListener refreshLoadListener = new RefreshLoadLayout.OnRefreshLoadCallback() {
        @Override
        public void onRefresh() {
            reload();
        }

        @Override
        public void onLoad() {
            loadMore();
        }
    };

    private final NetworkStateHelper.OnConnectChangeCallback connectChangeCallback = new NetworkStateHelper.OnConnectChangeCallback() {
        @Override
        public void onConnectChanged(boolean isConnected) {
            if (waitingForNetwork && isConnected) {
                waitingForNetwork = false;
                refresh();
            }
        }
    };
}
