/*
 * Stand-in for the Xiaomi passport UI SDK's sign-in page: no sign-in service is reachable here, so
 * it answers "cancelled" at once.
 */
package com.xiaomi.passport.ui.internal

import android.app.Activity
import android.os.Bundle

class SnsAuthActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
