package com.miui.userguide;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class HomeActivityTest extends AppTestBase {

    private ActivityController<HomeActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }

    @Test
    public void startShowsNoticeThenRootTopicsAndFeed() {
        HomeActivity activity = launch().get();
        AlertDialog notice = latestAlert();
        assertNotNull(notice);
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        RecyclerView list = activity.findViewById(R.id.ug_recycler_view);
        waitFor("root topics and feed", () -> texts(list).contains("Camera") && texts(list).contains("Set up your phone"));
        assertTrue(texts(list).containsAll(java.util.Arrays.asList("Basics", "Camera", "Security")));
    }
}
