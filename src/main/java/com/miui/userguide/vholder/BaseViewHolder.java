/*
 * Base for list view holders: bind stores the data before calling the subclass's onBind, so
 * getData already works there. Tracking tokens join the view's content description with the data's
 * signature. Click handlers the base class does not handle are turned into activity launches. A
 * String handler is parsed as an intent URI, and an Intent is used as given. Launches first try to
 * stay inside this app's package.
 */
package com.miui.userguide.vholder;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.userguide.track.ISignature;
import com.miui.userguide.track.IViewTrackToken;
import com.miui.userguide.util.ExceptionUtil;
import com.miui.vip.comm.IViewCreator;
import com.miui.vip.comm.helper.LaunchHelper;
import com.miui.vip.comm.vholder.AbstractHolder;

import java.net.URISyntaxException;

public abstract class BaseViewHolder<T> extends AbstractHolder<T> implements IViewTrackToken, IViewCreator {
    @Nullable
    @Override
    public View createView(@NonNull Context context, @NonNull LayoutInflater layoutInflater,
                           @Nullable ViewGroup parent) {
        return null;
    }


    protected abstract void onBind(int position, T data);

    protected T getData() {
        return data;
    }

    @Override
    public String getTrackToken(@NonNull View view) {
        CharSequence viewDesc = view.getContentDescription();
        T data = getData();
        String signature = null;
        if (data instanceof ISignature) {
            String modelDesc = ((ISignature) data).signature();
            if (viewDesc != null && !TextUtils.isEmpty(modelDesc)) {
                signature = viewDesc.toString() + modelDesc;
            }
        } else if (viewDesc != null) {
            signature = viewDesc.toString();
        }
        return signature;
    }

    @Override
    public final void bind(int position, T data) {
        this.data = data;
        onBind(position, data);
    }

    @Override
    protected final boolean dispatchHandlerAction(@NonNull View v, @Nullable Object handler) {
        if (!super.dispatchHandlerAction(v, handler)) {
            return tryLaunch(handler);
        }
        return false;
    }

    private boolean tryLaunch(@Nullable Object handler) {
        Intent intent;
        if (handler instanceof String) {
            try {
                intent = Intent.parseUri((String) handler, 0);
            } catch (URISyntaxException e) {
                ExceptionUtil.logAndReport(e, "invalid intent, can't uri, %s", handler);
                return false;
            }
            // Intents parsed from strings lose any selector and all URI grant flags, so a string
            // handler cannot carry them. Intent handlers keep theirs.
            intent.setSelector(null);
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        } else if (handler instanceof Intent) {
            intent = (Intent) handler;
        } else {
            return false;
        }

        Context context = getContext();
        boolean launch = false;
        // An Intent without a package is first tried restricted to this app. The package is then
        // cleared so that, if that launch fails, the same Intent is tried unrestricted. Intents
        // that already name a package are launched once.
        if (intent.getPackage() == null) {
            intent.setPackage(context.getPackageName());
            launch = LaunchHelper.launch(context, intent);
            intent.setPackage(null);
        }

        return launch || LaunchHelper.launch(context, intent);
    }

    private T data;
}
