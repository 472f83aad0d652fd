/*
 * Stand-in for the Xiaomi account SDK's passport info: the signed-in account's credentials for one
 * service id.
 */
package com.xiaomi.passport.data;

import android.accounts.Account;
import android.content.Context;

import com.xiaomi.passport.accountmanager.MiAccountManager;

public class XMPassportInfo {

    public final String userId;
    public final String cUserId;
    public final String sid;
    public final String serviceToken;
    public final String security;

    XMPassportInfo(String userId, String cUserId, String sid, String serviceToken, String security) {
        this.userId = userId;
        this.cUserId = cUserId;
        this.sid = sid;
        this.serviceToken = serviceToken;
        this.security = security;
    }

    public static XMPassportInfo build(Context context, String sid) {
        Account account = MiAccountManager.get(context).getXiaomiAccount();
        // The token and security are built from the sid and account name, where the real SDK
        // obtains them from the account service.
        return account == null ? null
                : new XMPassportInfo(account.name, account.name, sid, sid + ":" + account.name, sid);
    }

    public void refreshAuthToken(Context context) {
    }
}
