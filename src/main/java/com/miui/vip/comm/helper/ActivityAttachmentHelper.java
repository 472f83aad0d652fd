/*
 * Provides a framework Fragment that forwards its attach and detach events to a list of
 * IActivityAttachment listeners. The attached flag makes each attach cycle notify listeners only
 * once, even when the platform calls both onAttach overloads. onDetach clears the flag so the next
 * attach notifies again.
 */
package com.miui.vip.comm.helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import com.miui.vip.comm.IActivityAttachment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityAttachmentHelper {

    private ActivityAttachmentHelper() {}

    public static class AttachFragment extends Fragment {
        private boolean attached;
        /**
         * A copy-on-write list lets listeners be added or removed while a dispatch loop is
         * iterating.
         */
        private final List<IActivityAttachment> attachments = new CopyOnWriteArrayList<>();

        private void dispatchAttach(Activity activity) {
            if (!attached) {
                attached = true;
                for (IActivityAttachment attachment : attachments) {
                    attachment.onAttach(activity);
                }
            }
        }

        @Override
        public final void onAttach(Activity activity) {
            super.onAttach(activity);
            dispatchAttach(activity);
        }

        @Override
        public final void onAttach(Context context) {
            super.onAttach(context);
            // A context that is not an Activity notifies no listener and leaves attached false.
            if (context instanceof Activity)
                dispatchAttach((Activity) context);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            attached = false;
            for (IActivityAttachment attachment : attachments) {
                attachment.onDetach();
            }
        }
    }


}
