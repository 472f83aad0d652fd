/*
 * Stand-in for the Xiaomi passport UI SDK's WeChat provider: the WeChat client is not here, so the
 * intent that it would send back is read for its "code" extra.
 */
package com.xiaomi.passport.ui.internal

import android.app.Activity
import android.content.Context
import android.content.Intent

class WeChatAuthProvider : SNSAuthProvider(PassportUI.WE_CHAT_AUTH_PROVIDER) {

    override val requestCode: Int
        get() = 1100

    override val iconRes: Int
        get() = 0

    override fun getAppId(context: Context): String = ""

    override fun startLogin(activity: Activity) {
    }

    fun handleWxIntent(activity: Activity, intent: Intent) {
        intent.getStringExtra("code")?.let { storeSnsCode(activity, it) }
    }
}
