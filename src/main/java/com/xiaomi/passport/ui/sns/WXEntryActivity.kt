/*
 * Receives the WeChat callback intent, passes it to the registered WeChat auth provider, then
 * closes itself at once.
 */
package com.xiaomi.passport.ui.sns

import android.app.Activity
import android.os.Bundle
import com.xiaomi.passport.ui.internal.PassportUI
import com.xiaomi.passport.ui.internal.WeChatAuthProvider

/**
 * anchor Activity for wechat
 */
class WXEntryActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider registered under this key must be a WeChatAuthProvider, or the cast throws.
        val provider: WeChatAuthProvider = PassportUI.getProvider(PassportUI.WE_CHAT_AUTH_PROVIDER) as WeChatAuthProvider
        provider.handleWxIntent(this, intent)
        // Finishing straight after handing off leaves no screen of its own behind.
        finish()
    }
}
