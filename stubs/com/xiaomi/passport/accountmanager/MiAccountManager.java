/*
 * Stand-in for the Xiaomi account SDK's MiAccountManager (a sign-in service, not rebuilt here):
 * backed by Android's own AccountManager, where an account of type "com.xiaomi" is the signed-in
 * user.
 */
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.os.Handler;

import com.xiaomi.accountsdk.futureservice.MiAccountManagerFuture;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.passport.servicetoken.data.XmAccountVisibility;

public class MiAccountManager {

    public static final String ACCOUNT_TYPE = "com.xiaomi";

    private final Context context;

    private MiAccountManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static MiAccountManager get(Context context) {
        return new MiAccountManager(context);
    }

    public void setUseSystem() {
    }

    public Account getXiaomiAccount() {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    public void addOnAccountsUpdatedListener(OnAccountsUpdateListener listener, Handler handler,
            boolean updateImmediately) {
        AccountManager.get(context).addOnAccountsUpdatedListener(listener, handler, updateImmediately);
    }

    public MiAccountManagerFuture<XmAccountVisibility> canAccessAccount(Context context) {
        return new MiAccountManagerFuture<>(() -> new XmAccountVisibility(getXiaomiAccount()));
    }

    public MiAccountManagerFuture<ServiceTokenResult> getServiceToken(Context context, String sid) {
        return new MiAccountManagerFuture<>(() -> new ServiceTokenResult(getXiaomiAccount(), sid));
    }
}
