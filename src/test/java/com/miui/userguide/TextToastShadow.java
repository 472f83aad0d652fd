/*
 * Robolectric shadow for Toast. It builds the toast as ShadowToast does, then attaches a TextView
 * holding the same text, so code that reads the toast's view finds the text there.
 */
package com.miui.userguide;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's text toasts have no view, as on apps that target R or later. This app targets Q,
 * where a text toast carries its TextView; ToastHelper relies on it, so the host gives it one.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        toast.setView(view);
        return toast;
    }
}
