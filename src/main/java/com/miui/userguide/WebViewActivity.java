/*
 * Shows one web page in a WebView and surrounds it with loading, error and retry views, a progress
 * bar, a title taken from the page, and a few in-page actions. handleIntent has to run before
 * initView, because initView reads pageTitle; handleIntent sets pageUrl, pageTitle, pageState and
 * contentId from the launching intent. initView then injects dependencies, inflates the layout and
 * configures the WebView, and loadData starts the load or repeats it. The two inner clients send
 * page events back: errors set loadFailed, onPageFinished reads it to pick content or a warning,
 * and links to one fixed host run local actions instead of navigating.
 */
package com.miui.userguide;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.miui.userguide.api.IApi;
import com.miui.userguide.api.IServerHelper;
import com.miui.userguide.util.ContentStubHelper;
import com.miui.userguide.util.ExceptionUtil;
import com.miui.userguide.util.IntentUtil;
import com.miui.userguide.util.PermissionHelper;
import com.miui.userguide.util.SnapshotShareHelper;
import com.miui.userguide.util.UserguideJS;
import com.miui.userguide.util.Utils;
import com.miui.vip.comm.Env;
import com.miui.vip.comm.helper.ExecutorHelper;
import com.miui.vip.comm.helper.Injector;
import com.miui.vip.comm.helper.NetworkStateHelper;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.Objects;

import javax.inject.Inject;

import miui.app.AlertDialog;

public class WebViewActivity extends BaseActivity {
    @Inject
    IApi mApi;
    @Inject
    NetworkStateHelper mNetworkStateHelper;

    private WebView webView;
    private ProgressBar progressBar;
    private RelativeLayout floatingLayout;

    private String pageUrl;
    private String contentId;
    private String pageTitle;
    /**
     * Activity title captured before any page title is applied; updateTitle compares against it so
     * that only the first non-empty title replaces it.
     */
    private CharSequence initialTitle;
    /**
     * Read from the "state" extra and -1 when absent; 0 and -1 hide the floating layout, and any
     * other value shows it.
     */
    private int pageState;
    /**
     * The contentId last reported by reportFootmark, so reloads or repeated onPageFinished calls
     * for the same content post no second mark.
     */
    private String lastMarkedId;

    private ContentStubHelper contentStubHelper;
    private SnapshotShareHelper shareHelper;

    /**
     * Set by onRequestFailure when the main document fails, cleared by every loadData, and read in
     * onPageFinished.
     */
    private boolean loadFailed;
    /**
     * Becomes true after the first loadUrl; from then on loadData calls reload, which reloads the
     * current page rather than pageUrl.
     */
    private boolean pageLoaded;

    /**
     * Prefers the "content_id" extra and looks in the URL only when that is empty, taking the "id"
     * query parameter from paths ending in manual/detail. Example: path /manual/detail with ?id=42
     * gives "42", and any other path gives null. An exception is swallowed and leaves the extra's
     * value.
     */
    @Nullable
    private static String getContentId(Intent intent, String url) {
        String contentId = IntentUtil.getStringExtra(intent, "content_id");
        if (TextUtils.isEmpty(contentId) && url != null) {
            try {
                Uri u = Uri.parse(url);
                String path = u.getPath();
                if (path != null && path.endsWith("manual/detail")) {
                    contentId = u.getQueryParameter("id");
                } else {
                    contentId = null;
                }
            } catch (Exception ignore) {
            }
        }
        return contentId;
    }

    /**
     * The first successful call changes getTitle(), so later calls from onReceivedTitle no longer
     * match initialTitle. An intent title set in initView therefore beats page titles, and without
     * one the first page title sticks.
     */
    private void updateTitle(String title) {
        // 仅当标题仍为初始标题时才更新
        if (!TextUtils.isEmpty(title) && Objects.equals(getTitle(), initialTitle)) {
            setTitle(title);
        }
    }

    /**
     * Takes the path of a link to the local host and drops a leading slash, so "/share" and
     * "share" both reach shareCurrentPage. Unknown names are only reported, and
     * shouldOverrideUrlLoading still consumes the link.
     */
    private void handleLocalAction(@NonNull String path) {
        String action = path.startsWith("/") ? path.substring(1) : path;
        switch (action) {
            case "bugreport":
                reportFeedback();
                break;
            case "upvote":
                reportUpvote();
                break;
            case "share":
                shareCurrentPage();
                break;
            default:
                ExceptionUtil.reportFormatted("illegal local action in web : %s", path);
        }
    }

    private void updateFloatingLayout() {
        if (pageState == 0 || pageState == -1) {
            floatingLayout.setVisibility(View.GONE);
        } else {
            floatingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cache mode is chosen once here from connectivity at setup, so an offline start keeps
     * preferring the cache for this WebView's life.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings settings = webView.getSettings();
        // 支持Local Storage
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);

        // 设置广角适应分辨率
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(getCacheMode());

        // Page scripts reach this UserguideJS object under the name userguidejs.
        webView.addJavascriptInterface(new UserguideJS(), "userguidejs");
        // 支持超链接
        webView.setWebViewClient(new InnerWebViewClient());
        webView.setWebChromeClient(new InnerWebChromeClient());

        // setMixedContentMode exists only from Lollipop, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 允许混合内容
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    /**
     * Called from every onPageFinished, including reloads and retries; comparing with lastMarkedId
     * keeps one mark task (type 1) and one footmark event per content id. The task is posted to
     * ExecutorHelper.
     */
    private void reportFootmark() {
        // 防止重复
        if (!TextUtils.isEmpty(contentId) && !Objects.equals(lastMarkedId, contentId)) {
            lastMarkedId = contentId;
            ExecutorHelper.post(new MarkTask(mApi, 1, contentId));
            UserGuideHelper.trackEvent(Utils.getChineseString(WebViewActivity.this, R.string.footmark), null);
        }
    }

    /**
     * Unlike reportFootmark it has no duplicate guard, so each upvote action posts another mark
     * task (type 2).
     */
    private void reportUpvote() {
        ExecutorHelper.post(new MarkTask(mApi, 2, contentId));
        UserGuideHelper.trackClick(Utils.getChineseString(WebViewActivity.this, R.string.upvote), null);
    }

    private int getCacheMode() {
        return Utils.isNetworkAvailable() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK;
    }

    /**
     * Passes the activity title as a string, or null if there is none.
     */
    private void reportFeedback() {
        UserGuideHelper.trackClick(Utils.getChineseString(this, R.string.feedback), null);
        CharSequence title = getTitle();
        UserGuideHelper.reportBug(this, title != null ? title.toString() : null);
    }

    /**
     * Builds the share link from pageUrl, the URL the activity was opened with, not from the page
     * shown after in-page navigation. The share helper is created on the first share and reused
     * after that.
     */
    private void shareCurrentPage() {
        String url = UserGuideHelper.buildShareUrl(pageUrl, "share");
        if (TextUtils.isEmpty(url)) {
            ExceptionUtil.reportFormatted("doSharePageUrl, url is null");
        } else {
            if (shareHelper == null) {
                shareHelper = new SnapshotShareHelper.Builder()
                        .setTitle(getString(R.string.share_to))
                        .build();
            }
            shareHelper.shareText(url, this);
            UserGuideHelper.trackClick(Utils.getChineseString(this, R.string.share_to), null);
        }
    }

    /**
     * The "url" extra takes priority over the intent data string, and a push message overrides
     * both with its content. contentId is resolved last so it reflects the URL that will actually
     * load.
     */
    @Override
    protected void handleIntent(@NonNull Intent intent) {
        super.handleIntent(intent);
        String url = IntentUtil.getStringExtra(intent, "url");
        pageUrl = (url != null) ? url : intent.getDataString();
        pageTitle = IntentUtil.getStringExtra(intent, "title");
        pageState = IntentUtil.getIntExtra(intent, "state", -1);
        MiPushMessage message = (MiPushMessage) intent.getSerializableExtra("key_message");
        if (message != null) {//表示此界面是从push过来的，那么从push中拿url就可以了
            pageUrl = message.getContent();
        }
        contentId = getContentId(intent, pageUrl);
    }

    /**
     * Injection comes first because mNetworkStateHelper is used immediately after. initialTitle is
     * captured before updateTitle so that an intent title can replace the default.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        Injector.getGlobal().inject(this);

        mNetworkStateHelper.addCallback(connectChangeCallback);

        initialTitle = getTitle();
        updateTitle(pageTitle);

        // enableSlowWholeDocumentDraw must be called before any WebView is created, which is why
        // it precedes setContentView inflating ug_webview; it lets the whole document be drawn,
        // not just the visible part.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }

        setContentView(R.layout.activity_webview);
        progressBar = findViewById(R.id.ug_progress_bar);
        webView = findViewById(R.id.ug_webview);
        floatingLayout = findViewById(R.id.ug_floating_layout);
        ViewStub contentStub = findViewById(R.id.ug_content_stub);

        contentStubHelper = new ContentStubHelper(this, contentStub, webView);
        initWebView();
        updateFloatingLayout();
    }

    /**
     * Also serves as the retry action and the reconnect handler. If pageUrl is null on the first
     * call nothing happens and no loading view appears. pageLoaded is set right after loadUrl
     * whatever the outcome, so any later call reloads.
     */
    @Override
    protected void loadData() {
        if (pageLoaded) {
            // 页面已经load过了，直接重新加载
            contentStubHelper.showLoading();
            loadFailed = false;
            webView.reload();
        } else if (pageUrl != null) {
            contentStubHelper.showLoading();
            loadFailed = false;
            webView.loadUrl(pageUrl);
            pageLoaded = true;
        }
    }

    @Override
    @NonNull
    public String getPageName() {
        return (pageTitle != null) ? pageTitle : "Web";
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history first, but only while the WebView is visible; with no
        // history or a hidden WebView the activity closes.
        if (webView != null && webView.canGoBack() && webView.getVisibility() == View.VISIBLE) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering first stops reconnect events from calling loadData on a destroyed WebView.
        mNetworkStateHelper.removeCallback(connectChangeCallback);

        // 先从父布局移除再销毁
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        // With the field null, onBackPressed falls through to the default behaviour.
        webView = null;
    }

    /**
     * Shared by both failure views; a retry goes through loadData, which reloads after the first
     * load.
     */
    private final View.OnClickListener retryClickListener = v -> loadData();

    /**
     * Reloads when connectivity returns, but only while the stub is showing, so a page already on
     * screen is not reloaded.
     */
    private final NetworkStateHelper.OnConnectChangeCallback connectChangeCallback
            = new NetworkStateHelper.OnConnectChangeCallback() {
        @Override
        public void onConnectChanged(boolean connected) {
            if (connected && contentStubHelper.isStubShowing()) {
                loadData();
            }
        }
    };

    private PermissionHelper permissionHelper;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private class InnerWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            updateTitle(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Below 100 the bar shows the current value; at 100 it is filled and hidden 300 ms
            // later, so the full bar is briefly visible.
            if (newProgress < 100) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setProgress(newProgress);
                progressBar.postDelayed(() -> progressBar.setVisibility(View.GONE), 300);
            }
        }
    }

    private class InnerWebViewClient extends WebViewClient {
        /**
         * Links to this host are handled as commands, not loaded as pages; see
         * shouldOverrideUrlLoading.
         */
        private static final String LOCALHOST = "userguide.miui.com";

        /**
         * Only a failure of the main document URL, original or current, marks the page failed.
         * Example: a 404 on the page itself sets loadFailed, but a 404 on an image URL matches
         * neither URL.
         */
        private void onRequestFailure(String failingUrl) {
            // 只处理web的错误，图片bad url不算。
            if (failingUrl.equals(webView.getOriginalUrl()) || failingUrl.equals(webView.getUrl())) {
                loadFailed = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            reportFootmark();
            if (!loadFailed) {
                contentStubHelper.showContent();
            } else {
                // On failure, connectivity picks the view: a retry warning when online, a
                // no-network view otherwise; both retry through loadData.
                if (Utils.isNetworkAvailable()) {
                    contentStubHelper.showWarningRes(R.string.load_fail_retry, retryClickListener);
                } else {
                    contentStubHelper.showNoNetwork(retryClickListener);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            onRequestFailure(failingUrl);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // WebResourceRequest.getUrl exists only from Lollipop, so older versions never record
            // HTTP errors here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                onRequestFailure(request.getUrl().toString());
            }
        }

        /**
         * The encoded certificate that SslCertificate.saveState stores under "x509-certificate"
         * goes to the IServerHelper registered in Env as "svr_helper", and a trusted certificate
         * proceeds silently. Otherwise a dialog showing the failing URL appears; it cannot be
         * cancelled, so the handler stays pending until a button answers it.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            SslCertificate cert = error.getCertificate();
            if (cert != null) {
                Bundle bundle = SslCertificate.saveState(cert);
                byte[] bytes = bundle.getByteArray("x509-certificate");
                if (((IServerHelper) Env.get("svr_helper"))
                        .isTrustedCertificate(bytes)) {
                    handler.proceed();
                    return;
                }
            }
            HttpsWarningDialogClickHandler clickHandler = new HttpsWarningDialogClickHandler(handler);
            new AlertDialog.Builder(WebViewActivity.this)
                    .setMessage(getString(R.string.https_warnning, error.getUrl()))
                    .setNegativeButton(R.string.cancel, clickHandler)
                    .setCancelable(false)
                    .show();
        }

        /**
         * Only links to LOCALHOST with a non-empty path are consumed and sent to
         * handleLocalAction; every other URL, including that host with no path, loads normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 是否处理url。true：处理；false: 不处理。
            if (url != null) {
                Uri uri = Uri.parse(url);
                String path = uri.getPath();
                if (LOCALHOST.equals(uri.getHost()) && !TextUtils.isEmpty(path)) {
                    handleLocalAction(path);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Holds the pending SslErrorHandler until the dialog is answered: the positive button
     * proceeds, and any other button cancels the load.
     */
    private static class HttpsWarningDialogClickHandler implements DialogInterface.OnClickListener {
        private final SslErrorHandler sslErrorHandler;

        HttpsWarningDialogClickHandler(SslErrorHandler sslErrorHandler) {
            this.sslErrorHandler = sslErrorHandler;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                sslErrorHandler.proceed();
            } else {
                sslErrorHandler.cancel();
            }
        }
    }
}
