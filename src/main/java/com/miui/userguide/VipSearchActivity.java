/*
 * Runs a search screen: a bar grows from the caller's on-screen rectangle, recommended items load
 * first, and the keyboard's search action fetches results shown with the typed keyword
 * highlighted. Two inner callback objects, one for recommendations and one for search results,
 * each fill their own typed data source, and both sources take turns in one recycler adapter. That
 * adapter is shown wrapped in a header adapter for recommendations and bare for results. Both
 * streams drive a shared spinner and record in errorSource which of them failed last, so a retry
 * tap or a connectivity change reloads that one. The network callback is registered in initView
 * and removed in onDestroy.
 */
package com.miui.userguide;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.userguide.api.BaseCallback;
import com.miui.userguide.api.IApi;
import com.miui.userguide.api.ISearchService;
import com.miui.userguide.model.proto.SearchItemProto;
import com.miui.userguide.model.proto.SearchProto;
import com.miui.userguide.util.ContentStubHelper;
import com.miui.userguide.vholder.SearchRecommendHeaderHolder;
import com.miui.userguide.vholder.SearchRecommendItemModel;
import com.miui.userguide.vholder.SearchResultItemModel;
import com.miui.userguide.vholder.ViewRegister;
import com.miui.vip.comm.ITyped;
import com.miui.vip.comm.helper.Injector;
import com.miui.vip.comm.helper.NetworkStateHelper;
import com.miui.vip.comm.vholder.TypeDataConvertor;
import com.miui.vip.comm.vholder.TypedDataSource;
import com.miui.vip.comm.vholder.VHRecyclerAdapter;
import com.miui.vip.comm.widget.HeaderRecyclerAdapter;
import com.miui.vip.comm.widget.TextWatcherAdapter;
import com.xiaomi.retrofit.futurecall.LiveCallback;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

public class VipSearchActivity extends BaseActivity {
    /**
     * One shared instance eases both the enter and the exit animation of the search bar.
     */
    private static final AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

    /**
     * Both injected fields stay null until Injector runs at the start of initView, so nothing may
     * use them before that.
     */
    @Inject
    IApi mApi;
    @Inject
    NetworkStateHelper mNetworkStateHelper;

    /**
     * Text of the search box, updated after every edit; the search request and the result
     * highlighting both read this field.
     */
    private String query;
    /**
     * Text before the latest edit, and after a submit the submitted query; isSameQuery compares
     * against it to skip a repeated search.
     */
    private String lastQuery;
    private ImageView loadingIcon;
    private ObjectAnimator loadingAnimator;
    private TextView loadingText;
    private RelativeLayout searchContainer;
    private RelativeLayout loadContainer;
    private EditText searchInput;
    private FrameLayout animateSearchBar;
    private RecyclerView resultList;
    private VHRecyclerAdapter adapter;
    private HeaderRecyclerAdapter headerAdapter;
    private RelativeLayout noResultLayout;
    /**
     * Turns each search item into a result row and hands it the query as it stands when convert
     * runs, so the row highlights that keyword; a null item maps to null.
     */
    private TypeDataConvertor<SearchItemProto> resultConvertor = new TypeDataConvertor<SearchItemProto>() {
        @Override
        public ITyped convert(SearchItemProto searchItemProto) {
            return searchItemProto != null ? new ResultItemModelImpl(searchItemProto, query) : null;
        }
    };

    /**
     * Recommendation rows get no keyword, so they carry no highlighting.
     */
    private TypeDataConvertor<SearchItemProto> recommendConvertor = new TypeDataConvertor<SearchItemProto>() {
        @Nullable
        @Override
        public ITyped convert(SearchItemProto searchItemProto) {
            return searchItemProto != null ? new RecommendItemModelImpl(searchItemProto) : null;
        }
    };
    private final View.OnClickListener clickListener = new ClickListener();
    private ContentStubHelper contentStubHelper;
    private ViewStub contentStub;
    /**
     * Each stream owns its data source and also serves as the network callback for its own
     * request.
     */
    private SearchStream searchStream = new SearchStream();
    private RecommendStream recommendStream = new RecommendStream();
    private ImageView clearInputView;
    private String errorSource; // which stream failed last, null after a success; picks what to reload on connectivity change

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_vip_search;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Injection must come before addCallback at the end of this method, which reads
        // mNetworkStateHelper.
        Injector.getGlobal().inject(this);
        loadingIcon = findViewById(R.id.ug_search_loading_iv);
        loadingText = findViewById(R.id.ug_search_loading_tv);
        loadContainer = findViewById(R.id.ug_search_load_container_layout);
        searchContainer = findViewById(R.id.ug_search_container_layout);
        noResultLayout = findViewById(R.id.ug_no_result_layout);
        animateSearchBar = findViewById(R.id.ug_animate_search_bar);
        searchInput = findViewById(R.id.ug_search_view);
        searchInput.setFocusable(true);
        searchInput.setFocusableInTouchMode(true);
        // Focus goes to the box at once so typing can start without a tap.
        searchInput.requestFocus();
        setupEditorAction();

        ImageView backButton = findViewById(R.id.ug_search_back_image_view);
        backButton.setOnClickListener(clickListener);
        // Grows the back button's hit area by 300 px on every side.
        expandTouchArea(backButton, 300);
        clearInputView = findViewById(R.id.ug_search_clear_input_image_view);
        clearInputView.setOnClickListener(clickListener);

        resultList = findViewById(R.id.ug_search_result_list);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        resultList.setLayoutManager(manager);
        adapter = new VHRecyclerAdapter(ViewRegister.holderSource(),
                ViewRegister.viewSource());
        // The header adapter wraps the same adapter, so setting a data source on adapter changes
        // what is shown through either of them.
        headerAdapter = new HeaderRecyclerAdapter(adapter);
        resultList.setAdapter(headerAdapter);
        // Starts on the empty result source; loadData then loads recommendations, and their
        // success swaps that source in.
        adapter.setDataSource(searchStream.resultSource);
        initEnterAnimation();

        searchInput.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Also runs for the setText("") done by the clear button.
                lastQuery = query;
                query = s.toString();
                if (TextUtils.isEmpty(query)) {
                    clearInputView.setVisibility(View.INVISIBLE);
                    // Emptying the box reloads recommendations only when results are listed; with
                    // an empty result source the list is left alone.
                    if (searchStream.resultSource.size() != 0) {
                        searchStream.resultSource.clear();
                        adapter.notifyDataSetChanged();
                        showRecommend();
                    }
                } else {
                    clearInputView.setVisibility(View.VISIBLE);
                }
            }
        });
        contentStub = findViewById(R.id.ug_content_stub);
        contentStubHelper = new ContentStubHelper(this, contentStub, loadContainer);
        // Registered here and removed in onDestroy; the callback reloads whichever stream failed
        // last.
        mNetworkStateHelper.addCallback(connectChangeCallback);
    }

    @Override
    protected void loadData() {
        showRecommend();
    }

    /**
     * Adds touchSize pixels to each side of the view's hit rectangle, which is in the parent's
     * coordinates: a 48×48 button at (0,0) with 300 gives (-300,-300) to (348,348).
     */
    private void expandTouchArea(View smallView, final int touchSize) {
        final View parentView = (View) smallView.getParent();

        // Posting waits until the parent has been laid out, since getHitRect would give an empty
        // rectangle before that.
        parentView.post(() -> {
            Rect rect = new Rect();
            smallView.getHitRect(rect);

            rect.top -= touchSize;    // increase top hit area
            rect.bottom += touchSize; // increase bottom hit area
            rect.right += touchSize;  // increase right hit area
            rect.left -= touchSize;   // increase left hit area

            // A parent keeps only one touch delegate, so another call on the same parent replaces
            // this one.
            parentView.setTouchDelegate(new TouchDelegate(rect, smallView)); //针对小区域处理触摸事件
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each press outside the focused edit box the keyboard is hidden; the event is then
        // passed on as usual either way.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, ev)) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // Lets the window's views handle the event first, falling back to the activity's
        // onTouchEvent only when none consumed it.
        boolean handled = getWindow().superDispatchTouchEvent(ev);
        if (!handled) {
            handled = onTouchEvent(ev);
        }
        return handled;
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its window
     * rectangle; bounds are strict, so with left 40 and width 600 a touch at x 640 counts as
     * outside.
     */
    private boolean isTouchOutsideEditText(View v, MotionEvent ev) {
        if (v instanceof EditText) {
            int[] position = new int[]{0, 0};
            v.getLocationInWindow(position);
            int left = position[0];
            int top = position[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !((ev.getX() > left) && (ev.getX() < right)
                    && (ev.getY() > top) && (ev.getY() < bottom));
        }
        return false;
    }

    @Override
    @NonNull
    public String getPageName() {
        return "Search";
    }

    private boolean isNetworkConnected() {
        // A missing helper counts as connected, so a failure then shows the retry warning rather
        // than the no-network stub.
        return mNetworkStateHelper == null || mNetworkStateHelper.getNetworkState().isConnected();
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ug_search_back_image_view:
                    animateExit();
                    break;
                case R.id.ug_search_clear_input_image_view:
                    // The no-result notice is hidden before clearing, since the text watcher that
                    // reloads recommendations does not touch it.
                    if (noResultLayout.getVisibility() == View.VISIBLE) {
                        noResultLayout.setVisibility(View.GONE);
                    }
                    searchInput.setText("");
                    break;
            }
        }
    }

    /**
     * Hides the animated bar, shows the real search UI with the spinner and starts the
     * recommendation request; retry buttons and connectivity changes come back here after a
     * recommendation failure.
     */
    private void showRecommend() {
        animateSearchBar.setVisibility(View.GONE);
        searchContainer.setVisibility(View.VISIBLE);
        loadContainer.setVisibility(View.VISIBLE);
        showLoading();
        recommendStream.loadRecommend();
    }

    private void setupEditorAction() {
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            // Only the search action is consumed; it always returns true for it, even when a
            // repeated query skips the request.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager inputMethodManager = (InputMethodManager) searchInput.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

                // isSameQuery also records the query as lastQuery, so pressing search twice on the
                // same text sends one request.
                if (!isSameQuery()) {
                    showSearchResult();
                }
                handled = true;
            }
            return handled;
        });
    }

    /**
     * Empties the result list, points the adapter back at the result source and shows it without
     * the header, then starts the request with the current query.
     */
    private void showSearchResult() {
        searchStream.resultSource.clear();
        adapter.notifyDataSetChanged();
        noResultLayout.setVisibility(View.GONE);
        adapter.setDataSource(searchStream.resultSource);
        resultList.setAdapter(adapter);
        showLoading();
        searchStream.search();
    }

    /**
     * Shows recommendations with the header row; used both on recommendation success and when a
     * search finds nothing.
     */
    private void showRecommendList() {
        adapter.setDataSource(recommendStream.recommendSource);
        resultList.setAdapter(headerAdapter);
    }

    @Override
    public void onBackPressed() {
        animateExit();
    }

    /**
     * The layout margin places the bar at the source top minus the status bar height, and
     * translating by minus that amount moves it to the top of its parent: with top 200 and status
     * bar 60 the margin is 140 and translationY becomes -140.
     */
    private void animateEnter() {
        animateSearchBar.animate()
                .setInterpolator(accelerateDecelerateInterpolator)
                .setDuration(300)
                .translationY(-(sourceBounds.top - statusBarHeight))
                .start();
        animateSearchBar.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses the enter animation by translating the bar back to its margin position, then
     * finishes with no window transition so the bar seems to settle back where it came from.
     */
    private void animateExit() {
        loadContainer.setVisibility(View.GONE);
        searchContainer.setVisibility(View.GONE);
        animateSearchBar.setVisibility(View.VISIBLE);
        animateSearchBar.animate()
                .setInterpolator(accelerateDecelerateInterpolator)
                .setDuration(300)
                .translationX(0)
                .translationY(0)
                .withEndAction(() -> {
                    finish();
                    overridePendingTransition(0, 0);
                })
                .start();
    }

    /**
     * Set once in initEnterAnimation from the starting intent and read by animateEnter.
     */
    private Rect sourceBounds;
    private int sourceWidth, sourceHeight;
    private int statusBarHeight;

    @SuppressLint("PrivateApi")
    private int getStatusBarOrNotchHeight() {
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int resourceId = getResources().getIdentifier("notch_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        } else {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    private void initEnterAnimation() {
        // Bounds are in screen coordinates supplied by whoever started the activity.
        sourceBounds = getIntent().getSourceBounds();
        if (sourceBounds != null) {
            sourceWidth = sourceBounds.right - sourceBounds.left;
            sourceHeight = sourceBounds.bottom - sourceBounds.top;
        } else {
            // Started without source bounds: the bar starts as an empty rect at the top.
            sourceBounds = new Rect();
        }
        // Without source bounds, width and height keep their default of 0.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sourceWidth, sourceHeight);
        statusBarHeight = getStatusBarOrNotchHeight();
        // The top margin puts the bar where the source sat below the status bar; with top 200 and
        // status bar 60 the bar starts 140 px down.
        params.setMargins(0, sourceBounds.top - statusBarHeight, 0, sourceBounds.bottom);
        animateSearchBar.setLayoutParams(params);
        animateEnter();
    }

    /**
     * Callback for one search request; its result source is what the adapter shows after
     * showSearchResult.
     */
    private class SearchStream extends BaseCallback<SearchProto> {
        TypedDataSource resultSource = new TypedDataSource(resultConvertor);

        /**
         * The request uses query as it stands now, which the text watcher keeps in step with the
         * box.
         */
        private void search() {
            mApi.getService(ISearchService.class).search(query)
                    .enqueue(new LiveCallback<>(VipSearchActivity.this, this));
        }

        @Override
        protected void onError(int code, @Nullable String message, @Nullable SearchProto result) {
            super.onError(code, message, result);
            // Marks the result stream as the one to reload when connectivity changes, and both
            // retry choices rerun showSearchResult.
            errorSource = "result_network_error";
            hideLoading();
            if (!isNetworkConnected()) {
                contentStubHelper.showNoNetwork(v -> showSearchResult());
            } else {
                contentStubHelper.showWarningRes(R.string.load_fail_retry, v -> showSearchResult());
            }
        }

        @Override
        protected void onSuccess(SearchProto data) {
            errorSource = null;
            hideLoading();
            // Hides any error stub left from an earlier failure before showing results.
            contentStub.setVisibility(View.GONE);
            loadContainer.setVisibility(View.VISIBLE);
            // A null body or an empty result list falls back to the recommendation list with the
            // no-result notice above it.
            if (data != null && !data.getResult().isEmpty()) {
                noResultLayout.setVisibility(View.GONE);
                resultSource.clear();
                resultSource.addData(data.getResult());
            } else {
                showRecommendList();
                noResultLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Callback for the recommendation request; the header row is added only the first time it
     * succeeds.
     */
    private class RecommendStream extends BaseCallback<List<SearchItemProto>> {
        TypedDataSource recommendSource = new TypedDataSource(recommendConvertor);
        SearchRecommendHeaderHolder headerHolder;

        private void loadRecommend() {
            mApi.getService(ISearchService.class)
                    .getRecommend().enqueue(new LiveCallback<>(VipSearchActivity.this, this));
        }

        @Override
        protected void onError(int code, @Nullable String message, @Nullable List<SearchItemProto> result) {
            super.onError(code, message, result);
            // Unlike the result stream, this path leaves the spinner running behind the error
            // stub.
            errorSource = "recommend_network_error";
            if (!isNetworkConnected()) {
                contentStubHelper.showNoNetwork(v -> showRecommend());
            } else {
                contentStubHelper.showWarningRes(R.string.load_fail_retry, v -> showRecommend());
            }
        }

        @Override
        protected void onSuccess(List<SearchItemProto> data) {
            errorSource = null;
            noResultLayout.setVisibility(View.GONE);
            contentStub.setVisibility(View.GONE);
            hideLoading();
            showRecommendList();
            // The header holder is created once and kept, so reloads do not add a second header
            // view.
            if (headerHolder == null) {
                headerHolder = SearchRecommendHeaderHolder.create(LayoutInflater.from(getApplicationContext()), resultList);
                headerAdapter.setHeaderView(headerHolder.getView());
            }
            // Clearing first makes each successful load replace the list instead of appending to
            // it.
            recommendSource.clear();
            recommendSource.addData(data);
        }
    }

    /**
     * Result row that exposes the search item and highlights the keyword captured when it was
     * built.
     */
    private static class ResultItemModelImpl extends SearchResultItemModel {
        private final SearchItemProto item;
        private final String keyword;

        public ResultItemModelImpl(@NonNull SearchItemProto item, String keyword) {
            // Fails at once on a null item, so every getter below can read it directly.
            this.item = Objects.requireNonNull(item);
            this.keyword = keyword;
        }

        @Override
        public String getId() {
            return item.getContentId();
        }

        @Override
        public String getItemId() {
            return item.getId();
        }

        /**
         * Returns null for an empty description, matching isDescHidden, so rows with no
         * description show none.
         */
        @Override
        public SpannableString getDesc() {
            return TextUtils.isEmpty(item.getDesc()) ? null : highlight(item.getDesc());
        }

        @Override
        public SpannableString getTitle() {
            return highlight(item.getTitle());
        }

        @Override
        public String getAction() {
            return item.getAction();
        }

        @Override
        public String getPlainTitle() {
            return item.getTitle();
        }

        @Override
        public boolean isDescHidden() {
            return TextUtils.isEmpty(item.getDesc());
        }

        /**
         * Matching is case-sensitive and quoting keeps regex characters literal: keyword "a.b" in
         * "xa.bya.b" marks 1–4 and 5–8, while "A.B" marks nothing.
         */
        private SpannableString highlight(String keyword, String text) {
            // The keyword is matched as plain text, and every match gets an opaque orange span.
            Matcher matcher = Pattern.compile(Pattern.quote(keyword)).matcher(text);
            SpannableString ss = new SpannableString(text);
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                ss.setSpan(new ForegroundColorSpan(0xFFF97413), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return ss;
        }

        private SpannableString highlight(String text) {
            // A null keyword or text gives null instead of a styled string.
            return (keyword == null) || (text == null) ? null : highlight(keyword, text);
        }
    }

    /**
     * Recommendation row that passes the item's fields through unchanged.
     */
    private static class RecommendItemModelImpl extends SearchRecommendItemModel {
        private SearchItemProto item;

        public RecommendItemModelImpl(@NonNull SearchItemProto item) {
            this.item = item;
        }

        @Override
        public String getId() {
            return item.getContentId();
        }

        @Override
        public String getItemId() {
            return item.getId();
        }

        @Override
        public String getAction() {
            return item.getAction();
        }

        @Override
        public String getTitle() {
            return item.getTitle();
        }
    }

    /**
     * Returns false only for non-empty text different from lastQuery, and records the current
     * query either way: after "ab" is searched, pressing search again with "ab" returns true and
     * sends nothing.
     */
    private boolean isSameQuery() {
        boolean sameQuery = true;
        if (query != null) {
            if (!query.equals(lastQuery) && !query.isEmpty()) {
                sameQuery = false;
            }
            lastQuery = query;
        }
        return sameQuery;
    }

    /**
     * Hides the spinner only once showLoading has created the animator; before that nothing has
     * been shown.
     */
    private void hideLoading() {
        if (loadingAnimator != null) {
            loadingAnimator.end();
            loadingIcon.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
        }
    }

    /**
     * The animator is built once and reused: one linear turn of the icon every 1200 ms, repeating
     * until hideLoading ends it.
     */
    private void showLoading() {
        if (loadingAnimator == null) {
            loadingAnimator = ObjectAnimator.ofFloat(loadingIcon, "rotation", 0, 359);
            loadingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            loadingAnimator.setInterpolator(new LinearInterpolator());
            loadingAnimator.setRepeatMode(ObjectAnimator.RESTART);
            loadingAnimator.setDuration(1200);
        }
        loadingIcon.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.VISIBLE);
        loadingAnimator.start();
    }

    private final NetworkStateHelper.OnConnectChangeCallback connectChangeCallback = new NetworkStateHelper.OnConnectChangeCallback() {
        // reload whichever stream failed last
        @Override
        public void onConnectChanged(boolean connect) {
            // Runs on every connectivity change, whether it is connecting or disconnecting; when
            // no stream has failed since the last success there is nothing to reload.
            if ("recommend_network_error".equals(errorSource)) {
                // Any other non-null marker came from the result stream, so the search is rerun.
                showRecommend();
            } else if (errorSource != null) {
                showSearchResult();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration from initView so the helper no longer calls into this finished
        // activity.
        mNetworkStateHelper.removeCallback(connectChangeCallback);
    }
}
