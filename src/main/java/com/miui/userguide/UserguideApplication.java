/*
 * Attaches itself to Env right after the base context is set, and supplies the delegate that runs
 * startup and shutdown.
 */
package com.miui.userguide;

import android.content.Context;

import com.miui.vip.comm.Env;

import miui.external.Application;
import miui.external.ApplicationDelegate;

public class UserguideApplication extends Application {

    @Override
    public ApplicationDelegate a() {
        return new UserguideApplicationDelegate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Env.attach(this);
    }
}
