/*
 * Tracks the signed-in account reported by MiAccountManager and loads that user's profile, handing
 * both to registered callers. Account readings come from the accounts-update listener, permission
 * results, activity results and visibility queries, and each path goes through
 * notifyAccountChanged, which updates currentAccount and informs every AccountChangeListener.
 * Profile requests are batched: the first caller starts a refresh, later callers join the pending
 * set, and notifyProfile gives one result to all of them on the main thread. No account work
 * happens until registerAccountListener has run with the user notice agreed, because
 * getAccountManager returns null while disabled.
 */
package com.miui.userguide.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.miui.userguide.R;
import com.miui.vip.comm.ILogger;
import com.miui.vip.comm.IReleasable;
import com.miui.vip.comm.OnResult;
import com.miui.vip.comm.helper.AsyncTaskBuilder;
import com.miui.vip.comm.helper.Logger;
import com.xiaomi.accountsdk.account.data.Gender;
import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.accountsdk.futureservice.MiAccountManagerFuture;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.data.XMPassportInfo;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.passport.servicetoken.data.XmAccountVisibility;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.CUserIdUtil;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理当前登陆账号与用户信息
 */
public class MiAccountHelper implements IReleasable{

    private static final String TAG = MiAccountManager.class.getSimpleName();
    private static final ILogger LOGGER = Logger.create(TAG);
    /**
     * Requested together through PermissionHelper when the visibility query reports missing
     * permission or a pre-O system; only a grant of GET_ACCOUNTS makes the helper read the account
     * again.
     */
    private static final String[] REQUIRED_PERMISSIONS =
            {"android.permission.GET_ACCOUNTS",
                    "android.permission.GET_ACCOUNTS_PRIVILEGED",
                    "android.permission.USE_CREDENTIALS"};

    /**
     * Context passed through Utils.getAppContext; every account-manager lookup and
     * PermissionHelper uses it rather than the caller's Activity.
     */
    private final Context context;
    /**
     * One request code is shared by the login intent, the account chooser and the permission
     * request, and onActivityResult acts only on results that carry it.
     */
    private final int requestCode;
    /**
     * Bound to the main looper: account updates are delivered on it, and runOnMainThread posts to
     * it from other threads.
     */
    private final Handler handler;
    /**
     * Backed by a concurrent map, so listeners can be added or removed while notifyAccountChanged
     * walks its snapshot; the same listener added twice is kept once.
     */
    private final Set<AccountChangeListener> listeners =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Guards pendingCallbacks only.
     */
    private final Object lock = new Object();

    private boolean released;
    /**
     * Set once by registerAccountListener; while false, getAccountManager returns null and every
     * account operation quietly does nothing.
     */
    private boolean enabled;
    /**
     * Set when the visibility query reports missing permission or a pre-O system, and makes
     * addAccount ask for permissions before adding.
     */
    private boolean needPermission;
    /**
     * Last account passed to listeners; each new reading is compared with it to decide whether
     * anything changed.
     */
    private Account currentAccount;
    /**
     * Last fetched profile: cleared on every accounts update, and delivered again when a later
     * fetch fails.
     */
    private UserProfile userProfile;
    /**
     * Callbacks waiting for the refresh in progress; null means no refresh is running. Keys are
     * weak, so a callback the caller does not hold elsewhere may be dropped before it fires.
     */
    private Set<OnResult<UserProfile>> pendingCallbacks;
    private PermissionHelper permissionHelper;

    /**
     * After GET_ACCOUNTS is granted, reads the account again, because the earlier query could not
     * see it; other permissions and denials are ignored.
     */
    private final PermissionHelper.PermissionCallback permissionCallback =
            new PermissionHelper.PermissionCallback() {
                @Override
                public void onPermissionResult(@NonNull PermissionHelper helper,
                                               @NonNull String permission, boolean granted) {
                    if ("android.permission.GET_ACCOUNTS".equals(permission) && granted) {
                        MiAccountManager accountMgr = getAccountManager(context);
                        if (accountMgr != null) {
                            Account newAccount = accountMgr.getXiaomiAccount();
                            notifyAccountChanged(newAccount, currentAccount);
                        }
                    }
                }
            };

    /**
     * Runs on handler for every change to the account list; the array argument is ignored and the
     * account is read again from the manager, so only a change in this account reaches listeners.
     */
    private final OnAccountsUpdateListener accountsUpdateListener = new OnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            // So that a later cached request fetches again instead of returning the previous
            // account's profile.
            userProfile = null; // clear
            MiAccountManager accountMgr = getAccountManager(context);
            if (accountMgr != null) {
                Account newAccount = accountMgr.getXiaomiAccount();

                notifyAccountChanged(newAccount, currentAccount);
            }
        }
    };

    /**
     * Returned by requestLogin; the host Activity must forward its permission and activity results
     * here, or login and permission flows never complete.
     */
    private final CallbackHandle callbackHandle = new CallbackHandle() {
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                               int[] grantResults) {
            if (permissionHelper != null) {
                permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        @Override
        public void onActivityResult(@NonNull Activity activity, int requestCode, int resultCode,
                                     Intent data) {
            // Results with another request code, and cancelled results, are ignored.
            if (requestCode == MiAccountHelper.this.requestCode && resultCode == Activity.RESULT_OK) {
                MiAccountManager accountMgr = getAccountManager(context);
                if (accountMgr != null) {
                    Account result = accountMgr.getXiaomiAccount();
                    if (result != null) {
                        notifyAccountChanged(result, currentAccount);
                    } else { // continue request Account
                        // The flow returned OK but there is still no account, so the whole
                        // query-and-login sequence starts over with the same Activity.
                        requestLogin(activity);
                    }
                }
            }
        }
    };

    /**
     * @param context     context
     * @param requestCode request code for gathering onActivityResult
     */
    public MiAccountHelper(@NonNull Context context, int requestCode) {
        // requireNonNull fails fast on a null context before any field is set.
        this.context = Utils.getAppContext(Objects.requireNonNull(context));
        this.requestCode = requestCode;
        handler = new Handler(Looper.getMainLooper());
        // Takes effect only if the user notice is already agreed; otherwise the caller must call
        // registerAccountListener again once it is.
        registerAccountListener(context);
    }

    /**
     * Handles the result of AccountManager.addAccount: if the authenticator returns a login
     * Intent, it is started for result with the helper's request code. The Activity is held weakly
     * so a pending callback does not keep it alive, and the intent is dropped if the Activity is
     * gone.
     */
    private static class MiAccountMgrCallback implements AccountManagerCallback<Bundle> {

        private final Reference<Activity> activityRef;
        private final int requestCode;

        MiAccountMgrCallback(@NonNull Activity activity, int requestCode) {
            activityRef = new WeakReference<>(Objects.requireNonNull(activity));
            this.requestCode = requestCode;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            if (future.isCancelled()) {
                LOGGER.verbose("AccountManagerCallback is cancelled");
                return;
            }
            // getResult throws for failed or cancelled operations; every exception here is logged
            // and swallowed, so the caller gets no signal of failure.
            try {
                Intent intent =
                        (Intent) future.getResult().getParcelable(AccountManager.KEY_INTENT);
                LOGGER.verbose("AccountManagerCallback mLoginCallback", intent);
                if (intent != null) {
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        activity.startActivityForResult(intent, requestCode);
                    }
                }
            } catch (Exception e) {
                LOGGER.logThrowable("start login error.", e);
            }
        }
    }

    /**
     * Request login if user not login or handle received activity results.
     *
     * @param activity current activity to request login
     */
    @NonNull
    public CallbackHandle requestLogin(@NonNull Activity activity) {
        checkReleased();
        // Passes no result callback: a visible account reaches callers only through listeners,
        // while resolveVisibleAccount decides whether to request permissions or open the account
        // chooser.
        queryAccount(Objects.requireNonNull(activity), null);
        return callbackHandle;
    }

    /**
     * Register for account result listen
     *
     * @param context context to get and add listener
     */
    public void registerAccountListener(@NonNull Context context) {
        // The enabled check adds the update listener at most once, and the agreement check keeps
        // all account access from starting before consent.
        if (!enabled && UserNoticeUtil.isAgreed()) {
            enabled = true;
            MiAccountManager accountMgr = getAccountManager(context);
            if (accountMgr != null) {
                // 在监听到账号变更后，需要获取新的账号
                accountMgr
                        .addOnAccountsUpdatedListener(accountsUpdateListener, handler, true);
                // Reads the account right away so listeners hear of one already present; on the
                // first call currentAccount is null, so a present account arrives as
                // onAccountAdded.
                Account newAccount = accountMgr.getXiaomiAccount();
                notifyAccountChanged(newAccount, currentAccount);
            }
        }
    }

    /**
     * Maps a visibility result to an account, returning it only for ERROR_NONE with visible set;
     * every other case returns null after logging, requesting permissions or opening the chooser.
     * A null input, from a failed query, also returns null. The permission and chooser steps need
     * the Activity and are skipped when the weak reference is empty, as in refreshProfile's query,
     * which passes none.
     */
    private Account resolveVisibleAccount(WeakReference<Activity> activityRef,
                                          XmAccountVisibility accountVisibility) {
        Account account = null;
        if (accountVisibility != null) {
            switch (accountVisibility.errorCode) {
                case ERROR_NONE:
                    if (accountVisibility.visible) {
                        account = accountVisibility.account;
                        // Listeners hear about the visible account here, before queryAccount
                        // passes it to its onResult.
                        notifyAccountChanged(account, currentAccount);
                    } else {
                        LOGGER.debug("has account but not visible.");
                    }
                    break;
                case ERROR_NO_ACCOUNT: {
                    LOGGER.verbose("no account, need login");
                }
                break;
                case ERROR_NO_PERMISSION: {
                    LOGGER.debug("no access account service permission");
                    // Remembered so that a later addAccount asks for permissions first.
                    needPermission = true;
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        requestPermission(activity);
                    }
                }
                break;
                case ERROR_PRE_ANDROID_O: {
                    LOGGER.verbose("PRE_ANDROID_O, need required account permission");
                    needPermission = true;
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        requestPermission(activity);
                    }
                }
                break;
                case ERROR_NOT_SUPPORT: {
                    LOGGER.verbose("ERROR_NOT_SUPPORT, startChooseAccount");
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        startChooseAccount(activity, accountVisibility);
                    }
                }
                break;
                default: {
                    LOGGER.debug("unknown state for request account: %s", accountVisibility);
                }
                break;
            }
        }
        return account;
    }

    /**
     * Copies the core-info values into an immutable UserProfile. A null gender gives a null gender
     * type, and a null birthday gives -1, which then stands for unknown; 0 would mean the epoch.
     */
    private static UserProfile toUserProfile(XiaomiUserCoreInfo in) {
        String userId = in.a;
        String nickName = in.c;
        String userName = in.b;
        String avatarUrl = in.d;
        Gender gender = in.h;
        String genderType = gender != null ? gender.getType() : null;
        Calendar birthdayCal = in.i;
        long birthday = birthdayCal != null ? birthdayCal.getTimeInMillis() : -1L;
        String signature = in.k;

        return new UserProfile.Builder().setUserId(userId)
                .setNickName(nickName)
                .setUserName(userName)
                .setAvatarUrl(avatarUrl)
                .setGender(genderType)
                .setBirthday(birthday)
                .setSignature(signature)
                .build();
    }

    /**
     * Blocking network call, so it must run off the main thread. An authentication failure
     * refreshes the token and retries once; a second one, or any of the other listed errors, ends
     * the loop with null. Other exceptions propagate.
     */
    private static XiaomiUserCoreInfo fetchUserCoreInfo(Context context, XMPassportInfo xmPassportInfo) {
        Exception exception = null;
        boolean tokenRefreshed = false;

        // Trace: the first call throws AuthenticationFailureException, so the token is refreshed
        // while exception stays null and the loop tries again; a second failure sets exception and
        // the loop ends with null. A successful call returns straight out of the loop.
        do {
            if (exception == null) {
                try {
                    return AccountHelper.getXiaomiUserCoreInfo(xmPassportInfo, "passportapi",
                            Arrays.asList(XiaomiUserCoreInfo.Flag.BASE_INFO, XiaomiUserCoreInfo.Flag.EXTRA_INFO));
                } catch (AuthenticationFailureException authFailEx) {
                    if (tokenRefreshed) {
                        exception = authFailEx;
                    } else {
                        // Only one refresh per call, so a token that stays invalid cannot keep the
                        // loop running.
                        xmPassportInfo.refreshAuthToken(context);
                        tokenRefreshed = true;
                    }
                } catch (AccessDeniedException | IOException | InvalidResponseException | CipherException netEx) {
                    exception = netEx;
                }
            }
        } while (exception == null);

        return null;
    }

    /**
     * Prefers the info XMPassportInfo.build returns for the passportapi sid; only when that is
     * null does it get a service token for the given account, or for the manager's account when
     * none is given, and assemble the info by reflection. Returns null when disabled, when no
     * account exists, or when the token result is missing or carries an error. get() on the token
     * future blocks, so this must run off the main thread, as loadProfile does.
     */
    private XMPassportInfo buildPassportInfo(Context context, Account account) {
        MiAccountManager accountMgr = getAccountManager(context);
        if (accountMgr != null) {
            XMPassportInfo xmPassInfo = XMPassportInfo.build(context, "passportapi");
            Account actAccount = null;
            if (xmPassInfo != null) {
                return xmPassInfo;
            } else {
                actAccount = account != null ? account : accountMgr.getXiaomiAccount();
            }

            if (actAccount != null) {
                ServiceTokenResult serviceToken = accountMgr.getServiceToken(context, "passportapi").get();

                if (serviceToken != null && serviceToken.errorCode == ServiceTokenResult.ErrorCode.ERROR_NONE) {
                    String cUserId = serviceToken.cUserId;
                    // An empty cUserId in the token result falls back to CUserIdUtil.
                    if (TextUtils.isEmpty(cUserId)) {
                        CUserIdUtil cUserIdUtil = new CUserIdUtil(context);
                        cUserId = cUserIdUtil.getCUserId();
                    }

                    return newPassportInfo(actAccount.name, cUserId, "passportapi",
                            serviceToken.serviceToken, serviceToken.security);
                }
            }
        }

        return null;
    }

    /**
     * Builds XMPassportInfo through its declared five-String constructor with setAccessible, so
     * the constructor's access level does not matter; the argument order must match the parameter
     * order. Any failure, such as a missing constructor or a throwing instantiation, is reported
     * and gives null.
     */
    private static XMPassportInfo newPassportInfo(String accountName, String cUserId, String passportSid,
                                                  String serviceToken, String security) {
        Class<?>[] parameterTypes = new Class<?>[] { String.class, String.class, String.class,
                String.class, String.class};
        Object[] arguments = new Object[] {accountName, cUserId, passportSid, serviceToken, security};

        try {
            Constructor<XMPassportInfo> xmPassInfoCtor = XMPassportInfo.class
                    .getDeclaredConstructor(parameterTypes);
            if (xmPassInfoCtor != null) {
                xmPassInfoCtor.setAccessible(true);
                return xmPassInfoCtor.newInstance(arguments);
            }

        } catch (Exception e) {
            ExceptionUtil.reportFormatted( "newXMPassportInfoInstance fail, %s", e);
        }

        return null;
    }

    /**
     * A null account means logged out, and waiting callbacks get null at once. Otherwise the
     * passport info is built and the profile fetched in a background task, and the result callback
     * stores and delivers the new profile.
     */
    private void loadProfile(@Nullable Account account) {
        if (account == null) {
            // notify logout
            notifyProfile(null);
        } else {
            new AsyncTaskBuilder<Void, Void, XiaomiUserCoreInfo>(this)
                    .setBackgroundCallback((task, params) -> {
                        XMPassportInfo xmPassportInfo = buildPassportInfo(context, account);
                        return xmPassportInfo == null ? null : fetchUserCoreInfo(context, xmPassportInfo);
                    }).setResultCallback((task, userCoreInfo) -> {
                if (userCoreInfo == null) {
                    // The fetch failed, so callers get the last known profile, which may be null,
                    // rather than nothing.
                    notifyProfile(userProfile);
                } else {
                    userProfile = toUserProfile(userCoreInfo);
                    notifyProfile(userProfile);
                }

                return null;
            }).execute();
        }
    }

    /**
     * notify account change manual by listeners
     *
     * @param newAccount     new account
     * @param oldAccount old account
     */
    private void notifyAccountChanged(Account newAccount, Account oldAccount) {
        // Objects.equals treats two nulls as equal, so a repeated null or the same account raises
        // no event; every caller passes currentAccount as oldAccount.
        if (!Objects.equals(newAccount, oldAccount)) {
            currentAccount = newAccount;
            // Snapshot, so a listener that removes itself during its callback does not disturb
            // this loop.
            AccountChangeListener[] changeListeners =
                    listeners.toArray(new AccountChangeListener[listeners.size()]);
            for (AccountChangeListener listener : changeListeners) {
                // Example: null to A calls onAccountAdded(A); A to B calls onAccountChanged(B, A);
                // B to null calls onAccountRemoved(B).
                if (newAccount == null) {
                    listener.onAccountRemoved(oldAccount);
                } else if (oldAccount == null) {
                    listener.onAccountAdded(newAccount);
                } else {
                    listener.onAccountChanged(newAccount, oldAccount);
                }
            }
        }
    }

    /**
     * 查询账号是否可访问
     */
    private void queryAccount(@Nullable Activity activity, @Nullable OnResult<Account> onResult) {
        // Asks the manager whether the account can be accessed, waits on the future in a
        // background task, then resolves the result in the result callback and passes the visible
        // account or null to onResult. When the manager is unavailable nothing runs and onResult
        // is never called.
        MiAccountManager accountMgr = getAccountManager(context);
        if (accountMgr != null) {
            MiAccountManagerFuture<XmAccountVisibility> future =
                    accountMgr.canAccessAccount(context);
            // Weak, so a slow query does not keep the Activity alive; a null Activity is allowed
            // and only turns off the permission and chooser steps.
            WeakReference<Activity> activityRef = new WeakReference<>(activity);
            new AsyncTaskBuilder<Void, Void, XmAccountVisibility>(this)
                    .setBackgroundCallback((task, params) -> {
                        XmAccountVisibility accountVisibility;
                        try {
                            // Blocking wait on the visibility future; any failure becomes a null
                            // result, which resolveVisibleAccount treats as no account.
                            accountVisibility = future.get();
                        } catch (Exception e) {
                            accountVisibility = null;
                            ExceptionUtil.stashOrReport(e, "get account fail");
                        }

                        return accountVisibility;
                    }).setResultCallback((task, accountVisibility) -> {
                final Account account = resolveVisibleAccount(activityRef, accountVisibility);
                if (onResult != null) {
                    onResult.onResult(account);
                }
                return null;
            }).execute();
        }
    }

    /**
     * 选择账号
     */
    private void startChooseAccount(Activity activity, XmAccountVisibility accountVisibility) {
        // Reuses the chooser intent from the visibility result, sets its description text, and
        // starts it with the helper's request code so onActivityResult picks up the choice.
        Intent chooseIntent = accountVisibility.newChooseAccountIntent;
        chooseIntent
                .putExtra("descriptionTextOverride", activity.getString(R.string.choose_account_msg));
        activity.startActivityForResult(chooseIntent, requestCode);
    }

    /**
     * Runs inline on the main looper, which keeps call order for main-thread callers, and posts
     * otherwise; a null runnable is ignored.
     */
    private void runOnMainThread(Runnable runnable) {
        if (runnable != null) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                runnable.run();
            } else {
                handler.post(runnable);
            }
        }
    }

    @Nullable
    private MiAccountManager getAccountManager(@NonNull Context context) {
        return this.enabled ? MiAccountManager.get(context) : null;
    }

    /**
     * 添加用户信息回调
     */
    private void addProfileCallback(@NonNull OnResult<UserProfile> callback) {
        Set<OnResult<UserProfile>> refreshCallbacks;
        synchronized (lock) {
            refreshCallbacks = pendingCallbacks;
            if (refreshCallbacks == null) {
                refreshCallbacks = Collections.newSetFromMap(new WeakHashMap<>());
            }
            refreshCallbacks.add(callback);

            if (pendingCallbacks == null) {
                pendingCallbacks = refreshCallbacks;
                refreshProfile();
            }
        }
    }

    /**
     * Takes and clears the pending set on the main thread, so the next request starts a fresh
     * refresh; callbacks added after the take wait for that refresh.
     */
    private void notifyProfile(UserProfile userProfile) {
        runOnMainThread(() -> {
            for (OnResult<UserProfile> callback : takePendingCallbacks()) {
                callback.onResult(userProfile);
            }
        });
    }

    /**
     * Creates PermissionHelper on first need and registers permissionCallback once; addAccount
     * uses the returned boolean to decide whether to go on.
     */
    private boolean requestPermission(Activity activity) {
        if (permissionHelper == null) {
            permissionHelper = new PermissionHelper(context, REQUIRED_PERMISSIONS);
            permissionHelper.addCallback(permissionCallback);
        }
        return permissionHelper.requestPermissions(activity, requestCode);
    }

    private void checkReleased() {
        if (released) {
            throw new IllegalStateException("is release over!");
        }
    }

    /**
     * With no known account it first queries visibility, passing no Activity so no prompt or
     * chooser appears, and loads the profile for whatever comes back; otherwise it loads for
     * currentAccount directly.
     */
    private void refreshProfile() {
        if (currentAccount == null) {
            queryAccount(null, new OnResult<Account>() {
                @Override
                public void onResult(@Nullable Account account) {
                    loadProfile(account);
                }
            });
        } else {
            loadProfile(currentAccount);
        }
    }

    /**
     * Returns and clears the pending set in one locked step, or an empty set when none is waiting.
     */
    private Set<OnResult<UserProfile>> takePendingCallbacks() {
        synchronized (lock) {
            final Set<OnResult<UserProfile>> refreshCallbacks =
                    pendingCallbacks != null ? pendingCallbacks : Collections.<OnResult<UserProfile>>emptySet();
            pendingCallbacks = null;
            return refreshCallbacks;
        }
    }

    /**
     * Bridge that the host Activity calls from its own onRequestPermissionsResult and
     * onActivityResult.
     */
    public interface CallbackHandle {

        /**
         * @see android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int,
         * String[], int[])
         */
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

        /**
         * @see Activity#onActivityResult(int, int, Intent)
         */
        void onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, Intent data);
    }

    /**
     * Empty default methods let a subclass override only the events it needs; each change calls
     * exactly one of them.
     */
    abstract public static class AccountChangeListener {

        public void onAccountAdded(Account newAccount) {
        }

        public void onAccountChanged(Account newAccount, Account oldAccount) {
        }

        public void onAccountRemoved(Account oldAccount) {
        }
    }

    /**
     * 添加账号变更事件监听器
     *
     * @param listener 事件监听器
     */
    public void addAccountChangeListener(AccountChangeListener listener) {
        checkReleased();
        // Null is ignored.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Skips the cached profile and always joins or starts a refresh.
     */
    public void requestUserProfile(@NonNull OnResult<UserProfile> callback) {
        checkReleased();
        requestUserProfileCached(callback, false);
    }

    /**
     * 是否已经登陆
     */
    public boolean isLoggedIn() {
        checkReleased();
        // Reflects the last account told to listeners, not a fresh query of the account manager.
        return getCurrentAccount() != null;
    }

    /**
     * 获取当前账号
     */
    public Account getCurrentAccount() {
        checkReleased();
        return currentAccount;
    }

    /**
     * With cache true and a profile already loaded, answers from the cache without a fetch;
     * otherwise joins or starts a refresh. Either way the callback runs on the main thread.
     */
    public void requestUserProfileCached(@NonNull OnResult<UserProfile> callback, boolean cache) {
        checkReleased();

        Objects.requireNonNull(callback);
        // Read once into a local so that a clear by the accounts-update listener cannot make it
        // null between the check and the callback.
        final UserProfile cachedProfile = userProfile;
        if (cache && cachedProfile != null) {
            runOnMainThread(() -> callback.onResult(cachedProfile));
        } else {
            addProfileCallback(callback);
        }
    }

    /**
     * 使用系统接口添加
     */
    public void addAccount(@NonNull Activity activity) {
        checkReleased();
        Objects.requireNonNull(activity);
        // No permission request unless an earlier query flagged one; when one is needed, adding
        // goes ahead only if requestPermissions returns true.
        if (!needPermission || requestPermission(activity)) {
            AccountManager accountManager =
                    AccountManager.get(context.getApplicationContext());
            // MiAccountMgrCallback starts any login Intent the authenticator returns.
            accountManager
                    .addAccount("com.xiaomi", "miui_vip_w", null, null, null,
                            new MiAccountMgrCallback(activity, requestCode), null);
        } else {
            LOGGER.verbose("permission not granted");
        }
    }

    /**
     * Unlike the other public methods it does not check released.
     */
    public void removeAccountChangeListener(AccountChangeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * 用户信息
     */
    public static class UserProfile {

        private final String userId;
        private final String nickName;
        private final String userName;
        private final String avatarUrl;
        /**
         * Type string from Gender, or null when the core info had none.
         */
        private final String gender;
        /**
         * Milliseconds from the Calendar, or -1 when the core info had no birthday.
         */
        private final long birthday;
        private final String signature;

        UserProfile(String userId, String nickName, String userName, String avatarUrl, String gender,
                    long birthday, String signature) {
            this.userId = userId;
            this.nickName = nickName;
            this.userName = userName;
            this.avatarUrl = avatarUrl;
            this.gender = gender;
            this.birthday = birthday;
            this.signature = signature;
        }

        public String getUserId() {
            return userId;
        }

        /**
         * 获取用户名
         */
        public String getDisplayName() {
            // Falls back from nickname to user name to userId, and TextUtils.isEmpty treats null
            // and empty alike. Example: nickName "" with userName "bob" gives "bob"; both empty
            // gives userId, which may itself be null.
            return !TextUtils.isEmpty(nickName)
                    ? nickName
                    : (!TextUtils.isEmpty(userName) ? userName : userId);
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        /**
         * UserProfile构建
         */
        static class Builder {

            private String userId;
            private String nickName;
            private String userName;
            private String avatarUrl;
            private String gender;
            /**
             * 0 unless setBirthday is called; toUserProfile always calls it, with -1 for unknown.
             */
            private long birthday;
            private String signature;

            Builder setBirthday(long birthday) {
                this.birthday = birthday;
                return this;
            }

            public Builder setUserId(String userId) {
                this.userId = userId;
                return this;
            }

            UserProfile build() {
                return new UserProfile(userId, nickName, userName, avatarUrl, gender, birthday, signature);
            }

            Builder setNickName(String nickName) {
                this.nickName = nickName;
                return this;
            }

            Builder setUserName(String userName) {
                this.userName = userName;
                return this;
            }

            Builder setAvatarUrl(String avatarUrl) {
                this.avatarUrl = avatarUrl;
                return this;
            }

            Builder setGender(String gender) {
                this.gender = gender;
                return this;
            }

            Builder setSignature(String signature) {
                this.signature = signature;
                return this;
            }
        }
    }
}
