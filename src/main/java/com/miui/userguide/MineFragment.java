/*
 * Builds the personal page. It shows upvote and footmark counts, a push-notification toggle, the
 * signed-in account's avatar, nickname and id, and the app version, and sends taps to the record
 * lists, feedback, the privacy page or account screens. Four inner helpers each own one group of
 * views: ClickHandler, AccountProfile, PushSwitch and VersionInfo. onViewReady binds them, and
 * loadData fetches page data whose callback fills the counts and the push state. Account and
 * connectivity changes refresh the header and reload, and the shared dataRequested flag keeps the
 * header idle until page data has been requested once.
 */
package com.miui.userguide;

import android.accounts.Account;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.userguide.api.BaseCallback;
import com.miui.userguide.api.IApi;
import com.miui.userguide.api.ICommonService;
import com.miui.userguide.api.IMineService;
import com.miui.userguide.model.proto.MinePageProto;
import com.miui.userguide.track.IViewTrackToken;
import com.miui.userguide.track.TrackNode;
import com.miui.userguide.util.DeviceUtils;
import com.miui.userguide.util.LocalIntent;
import com.miui.userguide.util.MiAccountHelper;
import com.miui.userguide.util.ToastHelper;
import com.miui.userguide.util.UIUtils;
import com.miui.userguide.util.UserNoticeUtil;
import com.miui.userguide.util.Utils;
import com.miui.userguide.view.OnlineImageView;
import com.miui.vip.comm.ILogger;
import com.miui.vip.comm.OnResult;
import com.miui.vip.comm.helper.AsyncTaskBuilder;
import com.miui.vip.comm.helper.Logger;
import com.miui.vip.comm.helper.NetworkStateHelper;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.xiaomi.retrofit.futurecall.LiveCallback;
import com.xiaomi.retrofit.futurecall.OnCallback;

import java.util.Objects;

import javax.inject.Inject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MineFragment extends BasePageFragment {

    /**
     * The helpers are created with the fragment, so they exist before onViewReady hands them their
     * views; each keeps its own view references.
     */
    private final PushSwitch pushSwitch = new PushSwitch();
    private final ClickHandler clickHandler = new ClickHandler();
    private final AccountProfile accountProfile = new AccountProfile();
    private final VersionInfo versionInfo = new VersionInfo();

    /**
     * One callback serves every loadData request; loadData wraps it in a LiveCallback together
     * with this fragment, so results reach it only through that wrapper.
     */
    private final OnCallback<MinePageProto> pageCallback = new BaseCallback<MinePageProto>() {

        @Override
        protected void onError(int code, @Nullable String msg, @Nullable MinePageProto data) {
            super.onError(code, msg, data);
            String message;
            // When offline, the server code and message are ignored and a generic no-network text
            // is shown instead.
            if (networkState.isConnected()) {
                message = Utils.getFailMessage(getActivity(), code, msg);
            } else {
                message = getString(R.string.network_is_not_available);
            }
            mToastHelper.show(message);
        }

        @Override
        protected void onSuccess(MinePageProto data) {
            UIUtils.setText(upvoteText, data.getUpvote());
            UIUtils.setText(footmarkText, data.getFootmark());
            boolean isOpened = data.isPushOpened();
            // applyState returns false when no switch view is bound, and in that case the push
            // client is left untouched; it is updated only when the toggle could show the state.
            if (pushSwitch.applyState(isOpened)) {
                UserGuideHelper.setPushEnabled(isOpened);
            }
        }
    };

    @Inject
    MiAccountHelper mAccountHelper;

    @Inject
    NetworkStateHelper mNetworkHelper;

    @Inject
    ToastHelper mToastHelper;

    @Inject
    IApi mApi;

    private static final ILogger logger = Logger.create(MineFragment.class.getSimpleName());

    private TextView upvoteText;
    private View upvoteLabel;
    private TextView footmarkText;
    private View footmarkLabel;
    private View feedbackItem;
    private View privacyItem;
    /**
     * Obtained once in onAttachContext and asked for current connectivity on each click or error.
     */
    private NetworkStateHelper.NetworkState networkState;
    /**
     * Set by loadData and never cleared; AccountProfile.refresh does nothing until it is true.
     */
    private boolean dataRequested;

    /**
     * Refreshes the header on any connectivity change but reloads page data only when the
     * connection comes back (newState true); registered in onViewReady and removed in onReleased.
     */
    private final NetworkStateHelper.OnConnectChangeCallback connectCallback = new NetworkStateHelper.OnConnectChangeCallback() {

        @Override
        public void onConnectChanged(boolean newState) {
            accountProfile.refresh();
            if (newState) {
                loadData();
            }
        }
    };

    /**
     * Any add, remove or change of an account goes through reloadForAccount, which does nothing
     * while the page is not active.
     */
    private final MiAccountHelper.AccountChangeListener accountListener = new MiAccountHelper.AccountChangeListener() {

        @Override
        public void onAccountAdded(Account account) {
            reloadForAccount();
        }

        @Override
        public void onAccountRemoved(Account account) {
            reloadForAccount();
        }

        @Override
        public void onAccountChanged(Account newAccount, Account oldAccount) {
            reloadForAccount();
        }
    };

    /**
     * Created through instantiate with a null argument bundle, so the fragment gets its
     * dependencies by injection and lifecycle callbacks, not from arguments.
     */
    public static MineFragment newInstance(Context context) {
        return (MineFragment) instantiate(context, MineFragment.class.getName(), null);
    }

    /**
     * The header refresh runs before loadData, so on the very first call it is a no-op:
     * dataRequested only becomes true inside loadData, which runs afterwards.
     */
    private void reloadForAccount() {
        if (isUserVisible()) {
            accountProfile.refresh();
            loadData();
        }
    }

    /**
     * Dispatches taps by comparing the view with the fragment's stored fields, so a view does
     * something only if it is both stored there and bound here. It also supplies tracking tokens
     * for the upvote and footmark views.
     */
    class ClickHandler implements View.OnClickListener, IViewTrackToken {

        private void openFootmarkRecords(View v) {
            final Intent intent = new LocalIntent(v.getContext())
                    .setPath("/records/footmark")
                    .buildIntent();
            startActivity(intent);
        }

        private void openUpvoteRecords(View v) {
            final Intent intent = new LocalIntent(v.getContext())
                    .setPath("/records/upvote")
                    .buildIntent();
            startActivity(intent);
        }

        private void sendFeedback(View v) {
            UserGuideHelper.reportBug(v.getContext(), getString(R.string.feedback));
        }

        /**
         * Opens an in-app web page; UserNoticeUtil makes the privacy document address
         * locale-specific, and the address is passed with the page title as query parameters.
         */
        private void openPrivacyPage(View v) {
            final Intent intent = new LocalIntent(v.getContext())
                    .setPath("/web")
                    .addQueryParam("url", UserNoticeUtil.buildLocaleUrl("http://www.app.example/res/doc/privacy.html"))
                    .addQueryParam("title", getString(R.string.privacy))
                    .buildIntent();
            startActivity(intent);
        }

        /**
         * A value text and its label share one token, so a tap on either is tracked as the same
         * element; any other view yields null.
         */
        @Override
        public String getTrackToken(@NonNull View view) {
            if (view == footmarkText || view == footmarkLabel) {
                return Utils.getChineseString(view.getContext(), R.string.mine_footmark);
            } else if (view == upvoteText || view == upvoteLabel) {
                return Utils.getChineseString(view.getContext(), R.string.mine_upvote);
            }
            return null;
        }

        /**
         * Null is skipped because findViewById returns null when the layout lacks an id.
         */
        void bindClickListener(View view) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            if (view == feedbackItem) {
                sendFeedback(view);
            } else if (view == privacyItem) {
                openPrivacyPage(view);
            } else if (view == footmarkText || view == footmarkLabel) {
                openFootmarkRecords(view);
            } else if (view == upvoteText || view == upvoteLabel) {
                openUpvoteRecords(view);
            }
        }
    }

    /**
     * Owns the avatar, nickname and account-id views. A tap on any of them shows a no-network
     * toast when offline, opens account sync settings when logged in, and otherwise starts
     * sign-in.
     */
    class AccountProfile implements View.OnClickListener, IViewTrackToken {
        private OnlineImageView avatarView;
        private TextView nicknameText;
        private TextView accountText;

        /**
         * Last account seen by refresh, used to detect a switch; null before the first effective
         * refresh or when signed out.
         */
        private Account account;

        /**
         * A null profile resets all three views to their defaults; otherwise the avatar url,
         * display name and user id fill them.
         */
        private final OnResult<MiAccountHelper.UserProfile> profileCallback = userProfile -> {
            if (userProfile == null) {
                updateProfileViews(null, null, null);
            } else {
                updateProfileViews(userProfile.getAvatarUrl(),
                        userProfile.getDisplayName(),
                        userProfile.getUserId());
            }
        };

        /**
         * Null inputs fall back to the default photo, the tap-to-log-in prompt and an empty
         * account line. Each view is null-checked because refresh may run before bindViews stores
         * the views, or the layout may lack them.
         */
        private void updateProfileViews(String avatarUrl, String nickname, String account) {
            logger.verbose("updateUserProfile %s, %s, %s", nickname, account, avatarUrl);
            if (this.avatarView != null) {
                if (avatarUrl == null) {
                    this.avatarView.setImageResource(R.drawable.default_photo);
                } else {
                    // The default photo serves as both placeholder and failure image, and the
                    // loaded bitmap is drawn as a circle.
                    this.avatarView.setImageUrl(avatarUrl, R.drawable.default_photo, R.drawable.default_photo,
                            new CircleBitmapDisplayer());
                }
            }
            if (nicknameText != null) {
                if (nickname == null) {
                    nicknameText.setText(R.string.click_login);
                } else {
                    nicknameText.setText(nickname);
                }
            }
            if (accountText != null) {
                accountText.setText(account == null ? "" : account);
            }
        }

        private void bindClickListener(View view) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }

        @Override
        public String getTrackToken(@NonNull View view) {
            if (view == avatarView) {
                return Utils.getChineseString(view.getContext(), R.string.mine_avatar);
            } else if (view == nicknameText) {
                return Utils.getChineseString(view.getContext(), R.string.mine_nickname);
            } else if (view == accountText) {
                return Utils.getChineseString(view.getContext(), R.string.mine_account_id);
            }
            return null;
        }

        void refresh() {
            // Only refresh once the page data has been requested at least once
            if (dataRequested) {
                // If the current account differs from the stored one and is not null, its name
                // fills both text lines at once until the profile answers. For example, a switch
                // from A to B shows B's name twice, then the callback replaces it with display
                // name and user id. The field is updated even to null, and a profile request is
                // sent on every effective call.
                Account newAccount = mAccountHelper.getCurrentAccount();
                if (!Objects.equals(newAccount, account) && newAccount != null) {
                    updateProfileViews(null, newAccount.name, newAccount.name);
                }
                account = newAccount;
                mAccountHelper.requestUserProfile(profileCallback);
            }
        }

        /**
         * Stores the views and refreshes at once; the refresh has an effect only if data was
         * already requested.
         */
        void bindViews(OnlineImageView avatar, TextView nickname, TextView account) {
            bindClickListener(avatar);
            bindClickListener(nickname);
            bindClickListener(account);
            avatarView = avatar;
            nicknameText = nickname;
            accountText = account;
            refresh();
        }

        @Override
        public void onClick(View v) {
            if (!networkState.isConnected()) {
                mToastHelper.showResource(R.string.network_is_not_available);
            } else if (mAccountHelper.isLoggedIn()) {
                startActivity(new Intent("android.settings.XIAOMI_ACCOUNT_SYNC_SETTINGS"));
            } else {
                Activity activity = getActivity();
                // getActivity is null while detached, and sign-in is then skipped.
                if (activity != null) {
                    mAccountHelper.addAccount(activity);
                }
            }
        }
    }

    /**
     * Tracks three states: currentState is the last confirmed value shown, pendingState the value
     * being posted, and animatedState whether the view is dimmed. A tap disables and dims the
     * view, then posts the flipped value once the fade ends. Success shows the new value and
     * updates the push client; failure restores currentState.
     */
    @TrackNode(token = "push_switch")
    class PushSwitch implements View.OnClickListener, Callback<Void> {

        private ImageView switchView;

        private Boolean currentState;
        private Boolean pendingState;
        private Boolean animatedState;

        /**
         * The switch starts hidden and unclickable until applyState receives a state from the
         * server.
         */
        void bindSwitchView(@NonNull ImageView view) {
            Objects.requireNonNull(view).setOnClickListener(this);
            view.setClickable(false);
            view.setVisibility(View.INVISIBLE);
            this.switchView = view;
        }

        /**
         * Nothing happens when the requested dim state already holds, so no animator starts and
         * the callback is not called. on=true fades alpha from 1 to 0.5 over 200 ms; false fades
         * it from 0.5 back to 1.
         */
        void animateSwitch(boolean on, OnResult<Void> callback) {
            if (animatedState == null || on != animatedState) {
                this.animatedState = on;
                ObjectAnimator switchAnimator;
                if (on) {
                    switchAnimator = ObjectAnimator.ofFloat(switchView, "alpha", 1f, 0.5f);
                } else {
                    switchAnimator = ObjectAnimator.ofFloat(switchView, "alpha", 0.5f, 1f);
                }
                switchAnimator.setDuration(200);
                switchAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                });
                switchAnimator.start();
            }
        }

        /**
         * Returns false only when no view is bound. Otherwise it shows the matching image,
         * re-enables clicks, records the state as confirmed and fades back to full alpha.
         */
        boolean applyState(boolean on) {
            if (switchView == null) {
                return false;
            } else {
                switchView.setVisibility(View.VISIBLE);
                switchView.setImageResource(on ? R.drawable.switch_on : R.drawable.switch_off);
                switchView.setClickable(true);
                this.currentState = on;
                animateSwitch(false, null);
            }
            return true;
        }

        @Override
        public void onClick(View v) {
            if (!networkState.isConnected()) {
                mToastHelper.showResource(R.string.network_is_not_available);
            } else {
                // Clicks stay disabled while the post is in flight, so a second tap cannot flip
                // pendingState again.
                switchView.setClickable(false);
                this.pendingState = !currentState;
                // Post the new push state once the fade animation has finished
                animateSwitch(true, aVoid -> {
                    // pendingState is read here, after the fade, and sent as the string "true" or
                    // "false"; the answer comes back to this object's onResponse or onFailure.
                    mApi.getService(ICommonService.class)
                            .postMark(3, String.valueOf(pendingState))
                            .enqueue(PushSwitch.this);
                });
            }
        }

        /**
         * Re-applying the last confirmed state also re-enables the view and undims it.
         */
        @Override
        public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
            mToastHelper.showResource(R.string.load_fail_retry);
            applyState(currentState);
        }

        @Override
        public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
            if (!response.isSuccessful()) {
                // A non-successful HTTP response is routed through onFailure, so both failure
                // paths show the same toast and restore the switch.
                onFailure(call, new IllegalAccessException());
            } else if (pendingState != null && applyState(pendingState)) {
                // The push client changes only after the server accepted the new state and the
                // view displayed it.
                UserGuideHelper.setPushEnabled(pendingState);
            }
        }
    }

    /**
     * Static, so it holds only the context and views passed in. It fetches the version name once
     * on a background task and caches it, and the loading flag stops a second task from starting
     * while one runs.
     */
    static class VersionInfo {

        private View rootView;
        private Context context;
        private TextView versionText;

        private boolean loading;
        private String versionName;

        void loadVersionName() {
            // Runs only when not loading and no name is cached; an empty result leaves versionName
            // empty, so a later call tries again.
            if (!loading && TextUtils.isEmpty(versionName)) {
                loading = true;
                new AsyncTaskBuilder<Void, Void, String>(context)
                        .setBackgroundCallback((task, args) -> DeviceUtils.getVersionName(context))
                        .setResultCallback((task, result) -> {
                            versionName = result;
                            if (versionText != null) {
                                versionText.setText(result);
                            }
                            loading = false;
                            return null;
                        }).execute();
            }
        }

        void bindView(@NonNull View rootView) {
            // The context must be set before loadVersionName, because the background task reads
            // it.
            this.context = Objects.requireNonNull(rootView).getContext();
            this.versionText = rootView.findViewById(R.id.ug_version_code);
            this.rootView = rootView;
            loadVersionName();
        }
    }

    @Override
    protected void lazyLoad() {
        super.lazyLoad();
        // The header refresh takes effect only if data has already been requested by then.
        accountProfile.refresh();
    }

    @Override
    protected void onViewReady(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);
        // Ids missing from the layout yield null views, which the bind helpers skip;
        // AccountProfile stores nulls as they are and checks them when updating.
        upvoteText = findViewById(R.id.ug_tv_upvote);
        upvoteLabel = findViewById(R.id.ug_tv_upvote_label);
        clickHandler.bindClickListener(upvoteText);
        clickHandler.bindClickListener(upvoteLabel);


        footmarkText = findViewById(R.id.ug_tv_footmark);
        footmarkLabel = findViewById(R.id.ug_tv_footmark_label);
        clickHandler.bindClickListener(footmarkText);
        clickHandler.bindClickListener(footmarkLabel);

        feedbackItem = findViewById(R.id.ug_item_feedback);
        privacyItem = findViewById(R.id.ug_item_privacy);
        clickHandler.bindClickListener(feedbackItem);
        clickHandler.bindClickListener(privacyItem);

        ImageView pushView = findViewById(R.id.ug_tb_recv_push);
        if (pushView != null) {
            pushSwitch.bindSwitchView(pushView);
        }

        View versionView = findViewById(R.id.ug_item_version);
        if (versionView != null) {
            versionInfo.bindView(versionView);
            versionView.setOnClickListener(new GodModeSwitch());
        }
        accountProfile.bindViews(findViewById(R.id.ug_iv_avatar),
                findViewById(R.id.ug_tv_nickname),
                findViewById(R.id.ug_tv_account));

        // Registered last, after all views are bound, and removed in onReleased.
        mNetworkHelper.addCallback(connectCallback);
    }

    @NonNull
    @Override
    public String getPageName() {
        return "Mime";
    }

    @Override
    protected void onAttachContext(Context context) {
        super.onAttachContext(context);
        // The network state and account listener are set up as soon as a context is attached; the
        // listener is removed in onReleased.
        networkState = mNetworkHelper.getNetworkState();
        mAccountHelper.addAccountChangeListener(accountListener);
    }

    @Override
    protected void loadData() {
        // Set before the request is queued, so header refreshes take effect from now on even if
        // the request fails.
        dataRequested = true;
        mApi.getService(IMineService.class).getMinePageData().enqueue(new LiveCallback<>(this, pageCallback));
    }

    @Override
    protected void onReleased() {
        super.onReleased();
        // Both listeners are dropped together, matching their registration in onAttachContext and
        // onViewReady.
        mAccountHelper.removeAccountChangeListener(accountListener);
        mNetworkHelper.removeCallback(connectCallback);
    }

    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_mine, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up account changes made elsewhere, for example after returning from the sign-in or
        // sync settings screens started by AccountProfile.
        accountProfile.refresh();
    }
}
