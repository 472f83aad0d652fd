/*
 * Stand-in for the Xiaomi account SDK's account visibility: the signed-in account is always
 * visible to this app.
 */
package com.xiaomi.passport.servicetoken.data;

import android.accounts.Account;
import android.content.Intent;

public class XmAccountVisibility {

    public enum ErrorCode {
        ERROR_NONE, ERROR_NO_ACCOUNT, ERROR_NO_PERMISSION, ERROR_PRE_ANDROID_O, ERROR_NOT_SUPPORT
    }

    public final ErrorCode errorCode;
    public final boolean visible;
    public final Account account;
    public final Intent newChooseAccountIntent = null;

    public XmAccountVisibility(Account account) {
        this.errorCode = account != null ? ErrorCode.ERROR_NONE : ErrorCode.ERROR_NO_ACCOUNT;
        this.visible = account != null;
        this.account = account;
    }
}
