/*
 * Callbacks that tie an object to an activity and later release it.
 */
package com.miui.vip.comm;

import android.app.Activity;
import android.support.annotation.NonNull;

/**
 * Activity附加能力接口
 *
 */
public interface IActivityAttachment {
    void onAttach(@NonNull Activity activity);

    void onDetach();
}
