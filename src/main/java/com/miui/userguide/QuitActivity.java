/*
 * An activity that finishes immediately in onCreate, so launching it shows no screen of its own.
 */
package com.miui.userguide;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class QuitActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
