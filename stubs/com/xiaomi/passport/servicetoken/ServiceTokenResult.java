/*
 * Stand-in for the Xiaomi account SDK's service token: for the signed-in account the user id is
 * the account name; with no account the error code is ERROR_NO_ACCOUNT.
 */
package com.xiaomi.passport.servicetoken;

import android.accounts.Account;

public class ServiceTokenResult {

    public enum ErrorCode {
        ERROR_NONE, ERROR_NO_ACCOUNT
    }

    public final ErrorCode errorCode;
    public final String cUserId;
    public final String serviceToken;
    public final String security;

    public ServiceTokenResult(Account account, String sid) {
        errorCode = account != null ? ErrorCode.ERROR_NONE : ErrorCode.ERROR_NO_ACCOUNT;
        cUserId = account != null ? account.name : null;
        // The real SDK gets this token from the account service rather than composing it from sid
        // and name.
        serviceToken = account != null ? sid + ":" + account.name : null;
        security = account != null ? sid : null;
    }
}
