/*
 * Stand-in for the Xiaomi passport UI SDK's social sign-in provider: a provider starts its sign-in
 * page and stores the code it hands back, kept per provider in the app's preferences.
 */
package com.xiaomi.passport.ui.internal

import android.app.Activity
import android.content.Context
import android.content.Intent

abstract class SNSAuthProvider(val name: String) {

    abstract val requestCode: Int

    abstract val iconRes: Int

    abstract fun getAppId(context: Context): String

    abstract fun startLogin(activity: Activity)

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    }

    fun storeSnsCode(context: Context, code: String) {
        context.getSharedPreferences("passport_sns", Context.MODE_PRIVATE).edit().putString(name, code).apply()
    }
}
