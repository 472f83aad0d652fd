/*
 * Home screen fragment that shows a header of root index entries above a paged feed list, with
 * pull-to-refresh and load-more. Header and FeedStream each issue their own request through the
 * injected API and receive results through a LiveCallback bound to this fragment. After each
 * header update, Header posts message 2 to the fragment's handler, and handleMessage then scrolls
 * and chooses between content, a retry warning or a no-network stub. Views and adapters are
 * created in onViewReady, and loadData, the refresh callbacks and the account callbacks all use
 * them. Account changes, connectivity changes and the search bar each lead back into the same
 * reload paths.
 */
package com.miui.userguide;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.miui.userguide.api.BaseCallback;
import com.miui.userguide.api.IApi;
import com.miui.userguide.api.IFeedService;
import com.miui.userguide.api.IIndexService;
import com.miui.userguide.model.proto.BaseProto;
import com.miui.userguide.model.proto.FeedProto;
import com.miui.userguide.model.proto.PageProto;
import com.miui.userguide.push.MiPushManager;
import com.miui.userguide.util.ContentStubHelper;
import com.miui.userguide.util.LocalIntent;
import com.miui.userguide.util.MiAccountHelper;
import com.miui.userguide.util.ToastHelper;
import com.miui.userguide.util.Utils;
import com.miui.userguide.vholder.PagerDataSource;
import com.miui.userguide.vholder.RootDirHeaderHolder;
import com.miui.userguide.vholder.TypedItemModel;
import com.miui.userguide.vholder.ViewRegister;
import com.miui.vip.comm.ILogger;
import com.miui.vip.comm.ITyped;
import com.miui.vip.comm.Msg;
import com.miui.vip.comm.helper.Logger;
import com.miui.vip.comm.helper.NetworkStateHelper;
import com.miui.vip.comm.helper.NetworkStateHelper.OnConnectChangeCallback;
import com.miui.vip.comm.vholder.TypeDataConvertor;
import com.miui.vip.comm.vholder.VHRecyclerAdapter;
import com.miui.vip.comm.widget.HeaderRecyclerAdapter;
import com.miui.vip.comm.widget.rl.RefreshLoadLayout;
import com.miui.vip.comm.widget.rl.RefreshLoadLayout.OnRefreshLoadCallback;
import com.miui.vip.comm.widget.rl.RefreshLoadLayout.RefreshLoadListener;
import com.xiaomi.retrofit.futurecall.LiveCallback;

import java.util.List;

import javax.inject.Inject;

import miui.app.ActionBar;

public class HomeFragment extends BasePageFragment {
    private static final ILogger LOGGER = Logger.create(HomeFragment.class);

    /**
     * Wraps each non-null feed item in a TypedItemModel for the list adapter; a null item converts
     * to null.
     */
    private static class DataSourceConvertor implements
            TypeDataConvertor<FeedProto> {
        @Override
        public ITyped convert(FeedProto typedData) {
            if (typedData != null) {
                return new TypedItemModel<>(typedData);
            } else {
                return null;
            }
        }
    }

    /**
     * Creates the fragment through Fragment.instantiate with no arguments bundle.
     */
    public static HomeFragment newInstance(Context context) {
        return (HomeFragment)
                instantiate(context, HomeFragment.class.getName(), null);
    }

    @Inject
    MiAccountHelper mAccountHelper;
    @Inject
    IApi mApi;
    @Inject
    IHandlerRegister mHandlerRegister;
    @Inject
    NetworkStateHelper mNetworkHelper;
    @Inject
    ToastHelper mToastHelper;

    /**
     * Set when the first feed page is requested while offline; the connectivity callback clears it
     * and calls refresh once the network is connected again.
     */
    private boolean needReload;
    private ContentStubHelper contentStubHelper;
    private HeaderRecyclerAdapter headerAdapter;
    private RecyclerView recyclerView;
    private RefreshLoadLayout refreshLayout;

    private final OnClickListener searchClickListener = new ClickListener();

    private final Header header = new Header();

    private final FeedStream feedStream = new FeedStream();

    private final PagerDataSource<FeedProto> pagerDataSource =
            new PagerDataSource<>(new DataSourceConvertor());

    /**
     * Any account add, change or removal reloads both the header and the feed and updates the push
     * alias.
     */
    private final MiAccountHelper.AccountChangeListener accountChangeListener =
            new MiAccountHelper.AccountChangeListener() {

                @Override
                public void
                        onAccountAdded(@Nullable Account account) {
                    reloadForAccount();
                }

                @Override
                public void onAccountChanged(@Nullable Account newAccount,
                        @Nullable Account oldAccount) {
                    reloadForAccount();
                }

                @Override
                public void onAccountRemoved(@Nullable Account account) {
                    reloadForAccount();
                }
            };

    /**
     * Pull-to-refresh reloads the first feed page and the header together, while load-more only
     * requests the next feed page.
     */
    private final RefreshLoadListener refreshLoadListener =
            new OnRefreshLoadCallback() {

                @Override
                public void onLoad() {
                    feedStream.loadNextPage();
                }

                @Override
                public void onRefresh() {
                    feedStream.loadFirstPage();
                    header.loadRootIndex();
                }
            };
    private final OnConnectChangeCallback connectChangeCallback =
            new OnConnectChangeCallback() {

                @Override
                public void onConnectChanged(boolean connected) {
                    // Acts once per offline first-page attempt, because needReload is cleared
                    // before refresh is called.
                    if (needReload && connected) {
                        needReload = false;
                        refresh();
                    }
                }
            };

    private class ClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
            case R.id.ug_search_bar:
                // The bar's on-screen bounds become the intent's source bounds for the search
                // screen, and passing 0, 0 disables the activity transition animation.
                Rect rect = new Rect();
                v.getGlobalVisibleRect(rect);
                Intent intent = new LocalIntent(getAppContext())
                        .setPath("/records/search").buildIntent();
                intent.setSourceBounds(rect);

                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Loads the root index list and shows it as the list header. The empty field records whether
     * the last attempt left no header items, so refreshIfNeeded reloads only in that case and
     * skips the request while a header is shown.
     */
    private class Header extends BaseCallback<List<BaseProto>> {
        RootDirHeaderHolder headerHolder;
        boolean empty = true;

        void loadRootIndex() {
            mApi.getService(IIndexService.class).getRootIndexing()
                    .enqueue(new LiveCallback<>(HomeFragment.this, this));
        }

        void refreshIfNeeded() {
            if (empty) {
                loadRootIndex();
            }
        }

        void showError(int statusCode, String error) {
            Context context = getAppContext();
            if (context != null) {
                mToastHelper.show(Utils.getFailMessage(context, statusCode, error));
            }
        }

        @Override
        protected void onError(int statusCode, @Nullable String error,
                @Nullable List<BaseProto> data) {
            super.onError(statusCode, error, data);

            // Only status code -1 marks the header empty and triggers a content-state update; any
            // other code just shows a toast and keeps the current header.
            if (statusCode != -1) {
                showError(statusCode, error);
            } else {
                empty = true;
                // obj carries whether a header view exists, which onRefreshMessage uses to decide
                // whether to scroll to the top.
                Message.obtain(getHandler(), 2,
                        headerAdapter.hasHeader()).sendToTarget();
                showError(-1, null);
            }
        }

        @Override
        protected void onSuccess(List<BaseProto> data) {
            Activity activity = getActivity();
            // The callback can arrive after the fragment has left its activity, and without one
            // there is no context to inflate the header.
            if (activity == null) {
                return;
            }
            updateHeader(activity, data);
        }

        /**
         * The header holder is inflated and attached once and reused on later updates, with
         * setItems receiving the new list each time.
         */
        void updateHeader(@NonNull Context context, List<BaseProto> data) {
            try {
                if (data == null || data.isEmpty()) {
                    LOGGER.debug("onUpdateHeader but data is null");
                    empty = true;
                } else {
                    if (headerHolder == null) {
                        headerHolder = RootDirHeaderHolder.create(
                                LayoutInflater.from(context), recyclerView);
                        headerAdapter.setHeaderView(headerHolder.getView());
                    }
                    headerHolder.setItems(0, data, recyclerView);
                    empty = data.isEmpty();
                }
            } catch (Throwable e) {
                empty = true;
                throw e;
            } finally {
                Message.obtain(getHandler(), 2,
                        headerAdapter.hasHeader()).sendToTarget();
            }
        }
    }

    /**
     * Requests feed pages and routes each result by what the refresh layout is doing: a load in
     * progress appends the page, a refresh in progress replaces the list. If neither is active
     * when a page arrives, the page is not applied.
     */
    private class FeedStream extends BaseCallback<PageProto<FeedProto>> {

        private void requestFeed(String page, String pageIndex) {
            mApi.getService(IFeedService.class).getFeed(page, pageIndex)
                    .enqueue(new LiveCallback<>(HomeFragment.this, this));
        }

        /**
         * Starts the refresh indicator only when the list has no items yet.
         */
        void showRefreshing() {
            if (!pagerDataSource.hasItems()) {
                refreshLayout.updateRefreshing(true);
            }
        }

        @Override
        protected void onError(int statusCode, @Nullable String error,
                @Nullable PageProto<FeedProto> data) {
            super.onError(statusCode, error, data);
            Context context = getAppContext();
            if (context != null) {
                String errorMsg = Utils.getFailMessage(context, statusCode, error);
                // The error text is sent to the layout first. Whichever of loading or refreshing
                // is active is then ended with a 1000 ms argument, and a toast is used when
                // neither is active.
                refreshLayout.send(Msg.obtain(1, errorMsg));
                if (refreshLayout.isLoading()) {
                    refreshLayout.updateLoading(false, 1000L);
                } else if (refreshLayout.isRefreshing()) {
                    refreshLayout.updateRefreshing(false, 1000L);
                } else {
                    mToastHelper.show(errorMsg);
                }
            }

        }

        @Override
        protected void onSuccess(PageProto<FeedProto> data) {
            if (refreshLayout.isLoading()) {
                pagerDataSource.appendPage(data, headerAdapter);
                refreshLayout.updateLoading(false);
            } else if (refreshLayout.isRefreshing()) {
                pagerDataSource.replacePage(data, headerAdapter);
                refreshLayout.updateRefreshing(false);
            }
        }

        void loadFirstPage() {
            // When offline with items already shown, the request is skipped and a message is shown
            // instead. When offline with an empty list, the request is still made, so its failure
            // path reports the error.
            if (!isNetworkAvailable()) {
                needReload = true;
                if (pagerDataSource.hasItems()) {
                    refreshLayout.send(Msg.obtain(1,
                            R.string.network_is_not_available));
                    refreshLayout.updateRefreshing(false, 1000L);
                    return;
                }
            }
            // Null page and index ask for the first page.
            requestFeed(null, null);
        }

        void loadNextPage() {
            if (!isNetworkAvailable()) {
                refreshLayout.send(Msg.obtain(1,
                        R.string.network_is_not_available));
                refreshLayout.updateLoading(false, 1000L);
            } else if (pagerDataSource.hasMore()) {
                requestFeed(pagerDataSource.getPage(),
                        pagerDataSource.getPageIndex());
            } else {
                refreshLayout.send(Msg.obtain(1, R.string.no_more_data));
                refreshLayout.updateLoading(false, 1000L);
            }
        }

        /**
         * Resets the data source through the header adapter and starts the refresh indicator.
         */
        void bindAndRefresh() {
            pagerDataSource.refresh(headerAdapter);
            refreshLayout.updateRefreshing(true);
        }

    }

    @Override
    @NonNull
    public String getPageName() {
        return "Home";
    }

    // Treated as available when no helper has been injected
    private boolean isNetworkAvailable() {
        return mNetworkHelper == null
                || mNetworkHelper.getNetworkState().isConnected();
    }

    private void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Shows the loading stub and the refresh indicator, then reloads the header; the feed itself
     * is not requested here.
     */
    private void refresh() {
        contentStubHelper.showLoading();
        refreshLayout.updateRefreshing(true);
        header.loadRootIndex();
    }

    private void reloadForAccount() {
        header.loadRootIndex();
        feedStream.bindAndRefresh();
        MiPushManager.updateAlias(getAppContext());
    }

    /**
     * Content counts as loaded only when a header view exists. Otherwise the stub shows a retry
     * warning when online or a no-network view when offline, and both call refresh on tap.
     */
    private void updateContentState() {
        if (headerAdapter.hasHeader()) {
            contentStubHelper.showContent();
        } else {
            if (isNetworkAvailable()) {
                contentStubHelper.showWarningRes(R.string.load_fail_retry,
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                refresh();
                            }
                        });
            } else {
                contentStubHelper.showNoNetwork(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        refresh();
                    }
                });
            }
        }
    }

    /**
     * Registers this fragment's handler to receive dispatched messages and starts listening for
     * connectivity changes; onReleased undoes both.
     */
    @Override
    protected void onAttachContext(Context context) {
        super.onAttachContext(context);
        mHandlerRegister.register(getHandler());
        mNetworkHelper.addCallback(connectChangeCallback);
    }

    @Override
    protected boolean handleMessage(Message msg) {
        boolean handle;
        switch (msg.what) {
        // Message 1 scrolls to the top, and message 2 comes from Header after each header update.
        case 1:
            scrollToTop();
            handle = true;
            break;
        case 2:
            onRefreshMessage(msg);
            handle = true;
            break;
        default:
            handle = super.handleMessage(msg);
            break;
        }
        return handle;
    }

    void onRefreshMessage(Message msg) {
        // obj is the Boolean that hasHeader returned when the message was sent.
        if ((Boolean) msg.obj) {
            scrollToTop();
        }
        updateContentState();
    }

    /**
     * Reloads the header only if it is still empty; the feed is only marked as refreshing here,
     * not requested.
     */
    @Override
    protected void loadData() {
        header.refreshIfNeeded();
        feedStream.showRefreshing();
    }

    @Override
    protected void onViewReady(@NonNull View rootView, @Nullable Bundle savedState) {
        super.onViewReady(rootView, savedState);
        View searchLayout = rootView.findViewById(R.id.ug_search_bar);
        searchLayout.setContentDescription(
                getString(R.string.search_input_hint));
        searchLayout.setOnClickListener(searchClickListener);

        refreshLayout = rootView
                .findViewById(R.id.ug_refresh_load_layout);
        recyclerView = rootView
                .findViewById(R.id.ug_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Feed items go through the view-holder adapter, which HeaderRecyclerAdapter wraps so the
        // root index can sit above them as a header view.
        VHRecyclerAdapter recyclerAdapter = new VHRecyclerAdapter(
                ViewRegister.holderSource(), ViewRegister.viewSource());
        recyclerAdapter.setDataSource(pagerDataSource);
        headerAdapter = new HeaderRecyclerAdapter(recyclerAdapter);
        recyclerView.setAdapter(headerAdapter);

        // content stub
        ViewStub stub = findViewById(R.id.ug_content_stub);
        // A missing stub fails here at setup, before any content state is shown.
        if (stub == null) {
            throw new IllegalStateException("contentSub is null");
        }
        contentStubHelper = new ContentStubHelper(rootView.getContext(), stub, refreshLayout);

        refreshLayout.setRefreshLoadListener(refreshLoadListener);

        // Registered last, after the adapters exist, because the account callbacks reload through
        // them.
        mAccountHelper.addAccountChangeListener(accountChangeListener);
    }

    /**
     * Mirrors onAttachContext and onViewReady by removing the handler, the account listener and
     * the network listener.
     */
    @Override
    protected void onReleased() {
        super.onReleased();
        mHandlerRegister.unregister(getHandler());
        mAccountHelper.removeAccountChangeListener(accountChangeListener);
        mNetworkHelper.removeCallback(connectChangeCallback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(miui.R.style.Theme_Light);
    }

    /**
     * Sets a white action bar without an up button and inflates the home layout without attaching
     * it to the container.
     */
    public View onInflateView(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        actionBar.setDisplayHomeAsUpEnabled(false);
        return inflater.inflate(R.layout.frag_home, container, false);
    }

}
