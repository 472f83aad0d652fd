/*
 * Stand-in for the Xiaomi account SDK's user profile: a user id, user name, nick name, avatar URL,
 * gender, birthday and signature.
 */
package com.xiaomi.accountsdk.account.data;

import java.util.Calendar;

public class XiaomiUserCoreInfo {

    public enum Flag {
        BASE_INFO, EXTRA_INFO
    }

    public String a;
    public String b;
    public String c;
    public String d;
    public Gender h;
    public Calendar i;
    public String k;
}
