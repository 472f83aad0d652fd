/*
 * Stand-in for the Xiaomi account SDK's AccountHelper: the profile of the signed-in account is made
 * from the account itself, its id and names being the account name.
 */
package com.xiaomi.passport.utils;

import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.data.XMPassportInfo;

import java.io.IOException;
import java.util.List;

public class AccountHelper {

    public static XiaomiUserCoreInfo getXiaomiUserCoreInfo(XMPassportInfo info, String sid,
            List<XiaomiUserCoreInfo.Flag> flags) throws IOException, AccessDeniedException,
            AuthenticationFailureException, CipherException, InvalidResponseException {
        if (info == null || info.userId == null) {
            throw new AuthenticationFailureException();
        }
        // No request is made here, so the declared exceptions other than the one above never
        // occur; the real SDK fetches the profile over the network.
        XiaomiUserCoreInfo coreInfo = new XiaomiUserCoreInfo();
        coreInfo.a = info.userId;
        coreInfo.b = info.userId;
        coreInfo.c = info.userId;
        return coreInfo;
    }
}
