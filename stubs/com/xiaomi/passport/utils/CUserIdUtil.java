/*
 * Stand-in for the Xiaomi account SDK's CUserIdUtil: the signed-in account's name, or null.
 */
package com.xiaomi.passport.utils;

import android.accounts.Account;
import android.content.Context;

import com.xiaomi.passport.accountmanager.MiAccountManager;

public class CUserIdUtil {

    private final Context context;

    public CUserIdUtil(Context context) {
        this.context = context;
    }

    public String getCUserId() {
        Account account = MiAccountManager.get(context).getXiaomiAccount();
        return account != null ? account.name : null;
    }
}
