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
        boolean cons = false;
        Uri anchor = intent.getData();
        if (anchor != null) {
            String fragment = anchor.getFragment();
            if (!TextUtils.isEmpty(fragment)) {
                if (fragment.startsWith("/")) {
                    Uri resolve = anchor.buildUpon().fragment(null).path(fragment).build();
                    Intent td = new Intent(Intent.ACTION_VIEW);
                    td.setData(resolve);
                    td.putExtras(intent);
                    cons = handleIntent(td);
                } else {
                    cons = handleFragment(fragment);
                }
            }
        }

        return cons;
    }
}
