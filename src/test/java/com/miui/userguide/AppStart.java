/*
 * Prints the app's first screens rather than asserting anything. startServer sets the API base
 * property before the test runs. start then opens HomeActivity, taps the positive button of any
 * showing dialog, prints the tab titles, waits for the Home list and prints it, then moves the
 * pager to page 1 and prints that page's texts.
 */
package com.miui.userguide;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import apistub.ApiStubServer;

/**
 * The README's start command: launches HomeActivity from the manifest's launcher intent under
 * Robolectric, against the API stub server unless userguide.api.base names a running one, and
 * prints what the screen shows. Not a test: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @BeforeClass
    public static void startServer() throws IOException {
        // A base URL given on the command line is kept, and no stub server is started.
        if (System.getProperty("userguide.api.base") == null) {
            ApiStubServer server = new ApiStubServer();
            // Port 0 asks for any free port; the base URL read back next is what the app is
            // pointed at.
            server.start(0);
            System.setProperty("userguide.api.base", server.getBaseUrl());
        }
    }

    @Test
    public void start() {
        System.out.println("== " + RuntimeEnvironment.getApplication().getClass().getSimpleName()
                + ", API at " + System.getProperty("userguide.api.base"));
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        System.out.println("screen: " + activity.getClass().getSimpleName());
        // latestAlert returns null unless the latest dialog is a showing AlertDialog, and in that
        // case the dialog step is skipped.
        AlertDialog dialog = AppTestBase.latestAlert();
        if (dialog != null) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + message.getText() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                    + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] -> tapping "
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        System.out.println("tabs: " + AppTestBase.texts(activity.findViewById(R.id.indicator)));
        ViewGroup home = activity.findViewById(R.id.ug_recycler_view);
        try {
            // More than one child counts as loaded. The finally block prints whatever is shown,
            // even when waitFor fails after its ten seconds.
            AppTestBase.waitFor("the Home tab", () -> home.getChildCount() > 1);
        } finally {
            System.out.println("Home tab: " + AppTestBase.texts(home));
        }
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Page 1 is the second pager page. Its push switch becoming shown marks that the page's
        // data has arrived.
        pager.setCurrentItem(1);
        AppTestBase.waitFor("the Mine tab", () -> activity.findViewById(R.id.ug_tb_recv_push).isShown());
        // Prints the texts of the version item's parent, so the sibling rows are included.
        System.out.println("Mine tab: " + AppTestBase.texts((View) activity.findViewById(R.id.ug_item_version).getParent()));
    }
}
