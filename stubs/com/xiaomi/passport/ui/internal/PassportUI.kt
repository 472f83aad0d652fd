/*
 * Stand-in for the Xiaomi passport UI SDK (a sign-in service, not rebuilt here): the registry of
 * the social sign-in providers by name, WeChat and Weibo among them.
 */
package com.xiaomi.passport.ui.internal

object PassportUI {
    const val WE_CHAT_AUTH_PROVIDER = "wechat"
    const val WEIBO_AUTH_PROVIDER = "weibo"

    private val providers: Map<String, SNSAuthProvider> = mapOf(
        WE_CHAT_AUTH_PROVIDER to WeChatAuthProvider(),
        WEIBO_AUTH_PROVIDER to WeiboAuthProvider()
    )

    fun getProvider(name: String): SNSAuthProvider? = providers[name]
}
