/*
 * Routes an intent by the fragment of its data URI. A fragment starting with "/" becomes the path
 * of a new ACTION_VIEW intent handed to handleIntent. Any other non-empty fragment goes to
 * handleFragment.
 */
package com.miui.vip.comm.helper;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.miui.vip.comm.IDispatchAnchorAction;

public abstract class RedirectRouter implements IDispatchAnchorAction {


    protected abstract boolean handleIntent(@NonNull Intent intent);

    public boolean handleFragment(String fragment) {
        return false;
    }

    public final boolean route(Intent intent) {
        boolean consumed = false;
        Uri anchor = intent.getData();
        if (anchor != null) {
            String fragment = anchor.getFragment();
            if (!TextUtils.isEmpty(fragment)) {
                if (fragment.startsWith("/")) {
                    Uri target = anchor.buildUpon().fragment(null).path(fragment).build();
                    Intent redirect = new Intent(Intent.ACTION_VIEW);
                    redirect.setData(target);
                    redirect.putExtras(intent);
                    consumed = handleIntent(redirect);
                } else {
                    consumed = handleFragment(fragment);
                }
            }
        }

        return consumed;
    }
}
