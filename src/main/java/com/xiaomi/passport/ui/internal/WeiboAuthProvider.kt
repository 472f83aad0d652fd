/*
 * Sends the user to a Weibo OAuth authorize page inside SnsAuthActivity and stores the returned
 * code. startLogin starts that activity under requestCode, and onActivityResult passes its "code"
 * extra to storeSnsCode.
 */
package com.xiaomi.passport.ui.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.xiaomi.passport.ui.R

class WeiboAuthProvider : SNSAuthProvider(PassportUI.WEIBO_AUTH_PROVIDER) {

    override fun getAppId(context: Context): String {
        return "YOUR_WEIBO_APP_ID"
    }

    override val requestCode: Int
        get() = 1101

    override val iconRes: Int
        get() = R.drawable.sns_weibo_logo

    override fun startLogin(activity: Activity) {
        val intent = Intent(activity, SnsAuthActivity::class.java)
        // The authorize URL carries the client_id from getAppId and the redirectUri.
        intent.putExtra(
            "url", "https://api.weibo.com/oauth2/authorize"
                    + "?response_type=code"
                    + "&redirect_uri=" + redirectUri
                    + "&client_id=" + getAppId(activity)
        )
        activity.startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes and non-OK results are ignored, so nothing is stored.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            val authCode = data!!.getStringExtra("code")
            storeSnsCode(activity, authCode!!)
        }
    }

    val redirectUri: String
        get() = "https://account.passport.example/pass/sns/login/load"
}
