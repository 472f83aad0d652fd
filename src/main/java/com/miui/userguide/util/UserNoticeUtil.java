/*
 * Shows a one-time user notice dialog and keeps the user's agreement flag in SharedPreferences.
 * setPreferences must run first: isAgreed, setAgreed, needsAgreement and both show methods all
 * read the preferences through getPreferences, which throws IllegalStateException until then. The
 * dialog's message contains two clickable spans that open the agreement and privacy pages in a
 * viewer, with locale and region added to each URL. Agree stores true, which also enables
 * statistics and sets up the account. Exit or cancel writes back the value the flag held when the
 * dialog opened.
 */
package com.miui.userguide.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.miui.userguide.BootLoader;
import com.miui.userguide.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Locale;

import miui.app.Activity;
import miui.app.AlertDialog;
import miui.os.Build;

public class UserNoticeUtil {
    /**
     * Adds the default locale as "lang" and the device region as "region". For example, a zh_CN
     * locale gives "...?lang=zh_CN&region=...".
     */
    public static String buildLocaleUrl(String url) {
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("lang", Locale.getDefault().toString())
                .appendQueryParameter("region", Build.getRegion()).build().toString();
    }

    /**
     * Only a weak reference is kept, so the caller must keep the SharedPreferences reachable; once
     * it is collected, isInitialized turns false and reads throw again. A null argument is
     * ignored, so any earlier reference stays in place.
     */
    public static void setPreferences(SharedPreferences preferences) {
        if (preferences != null) {
            synchronized (UserNoticeUtil.class) {
                preferencesRef = new WeakReference<>(preferences);
            }
        }
    }

    /**
     * The value is written with apply, so the write is asynchronous. Only true triggers account
     * setup, so a later false does not undo it.
     */
    public static void setAgreed(boolean agreed) {
        getPreferences().edit().putBoolean(AGREED_KEY, agreed).apply();
        MiStatHelper.setStatEnabled(agreed);
        if (agreed) {
            BootLoader.setupAccount();
        }
    }

    public static boolean isInitialized() {
        synchronized (UserNoticeUtil.class) {
            return preferencesRef != null && preferencesRef.get() != null;
        }
    }

    /**
     * Returns true exactly when the dialog was shown, that is, when the stored flag is false or
     * absent.
     */
    public static boolean showNoticeIfNeeded(
            @NonNull Activity activity,
            OnClickButtonListener clickButtonListener) {
        boolean need = needsAgreement();
        if (need) {
            showNoticeDialog(activity, clickButtonListener);
        }
        return need;
    }

    public static AlertDialog showNoticeDialog(
            @NonNull Activity activity,
            OnClickButtonListener clickButtonListener) {

        // Captured before the dialog opens so that Exit and cancel restore the earlier value
        // instead of forcing false. For example, a user who had already agreed and then taps Exit
        // stays agreed.
        final boolean originalStatus = isAgreed();

        Resources resources = activity.getResources();
        String eula = resources.getString(miui.R.string.user_agreement);
        String privacyPolicy = resources.getString(miui.R.string.privacy_policy);
        String content = resources
                .getString(R.string.user_notice_message, eula, privacyPolicy);

        UrlSpan.UrlSpanOnClickListener eulaListener = new UrlSpan.UrlSpanOnClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(buildLocaleUrl(eulaUrl)));
                activity.startActivity(intent);
            }
        };

        UrlSpan.UrlSpanOnClickListener privacyListener = new UrlSpan.UrlSpanOnClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(
                        buildLocaleUrl("http://www.docs.example/res/doc/privacy.html")));
                activity.startActivity(intent);
            }
        };

        SpannableStringBuilder text = new SpannableStringBuilder(content);
        // Spans are placed at the first occurrence of each label, so the formatted message must
        // contain both labels verbatim; otherwise indexOf gives -1 and setSpan rejects the range.
        int eulaStart = content.indexOf(eula);
        text.setSpan(new UrlSpan(eulaListener),
                eulaStart,
                eulaStart + eula.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int privacyStart = content.indexOf(privacyPolicy);
        text.setSpan(new UrlSpan(privacyListener),
                privacyStart,
                privacyStart + privacyPolicy.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Not cancelable by the user. The cancel listener does the same as Exit for any cancel
        // that still happens.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(text).setCancelable(false)
                .setTitle(R.string.user_notice_title)
                .setPositiveButton(R.string.user_notice_button_ok, (dialogInterface, which) -> {
                    setAgreed(true);
                    // clickButtonListener is called without a null check, so every caller must
                    // pass a listener.
                    clickButtonListener.onAgree();
                })
                .setNegativeButton(R.string.user_notice_button_exit, (dialogInterface, which) -> {
                    setAgreed(originalStatus);
                    clickButtonListener.onExit();
                }).setOnCancelListener(dialogInterface -> {
                    setAgreed(originalStatus);
                    clickButtonListener.onExit();
                })
                .show();

        // The message view exists only after show(). Without LinkMovementMethod the spans would
        // draw as links but would not react to taps.
        Window window = dialog.getWindow();
        if (window != null) {
            TextView tv = window.findViewById(miui.R.id.message);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return dialog;
    }

    public static boolean isAgreed() {
        return getPreferences().getBoolean(AGREED_KEY, false);
    }

    public static boolean needsAgreement() {
        return !isAgreed();
    }

    @NonNull
    private static SharedPreferences getPreferences() {
        // Takes the same lock as setPreferences, so the check and the get see one reference. The
        // lock is reentrant, so the nested isInitialized call does not block.
        synchronized (UserNoticeUtil.class) {
            if (isInitialized()) return preferencesRef.get();
        }
        throw new IllegalStateException("default SharedPreferences not init");
    }

    private static final String AGREED_KEY = "key_internet_notice_agreed";

    private static String eulaUrl = "http://www.docs.example/res/doc/eula.html";

    private static Reference<SharedPreferences> preferencesRef;

    /**
     * Sends taps to a no-argument listener and does nothing when the listener is null. Link text
     * is always drawn underlined and blue, whatever the theme.
     */
    public static class UrlSpan extends ClickableSpan {
        private UrlSpanOnClickListener listener;

        public UrlSpan(UrlSpanOnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onClick();
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true);
            ds.setColor(Color.BLUE);
        }

        public interface UrlSpanOnClickListener {
            void onClick();
        }
    }

    public interface OnClickButtonListener {
        void onAgree();

        void onExit();
    }
}
