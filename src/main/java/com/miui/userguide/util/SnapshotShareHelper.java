/*
 * Shares a screenshot of a WebView, or plain text, through the system share chooser. A Builder
 * supplies the chooser title and the view, and setActivity must supply the host activity and a
 * PermissionHelper before share is called. share first makes sure external-storage write
 * permission is granted, asking for it and retrying on grant if it is missing. It then draws the
 * WebView into a bitmap on the main thread, writes that bitmap as a JPEG in a background task,
 * turns the file into a Uri and launches an image share intent. Once the background work starts
 * the activity is cleared, so each setActivity serves one screenshot share.
 */
package com.miui.userguide.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.miui.userguide.R;
import com.miui.vip.comm.helper.Asserter;
import com.miui.vip.comm.helper.AsyncTaskBuilder;
import com.miui.vip.comm.helper.LaunchHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

public class SnapshotShareHelper {

    private final String title;
    private final View view;
    /**
     * Application context of the host activity, used for the permission check, the file write,
     * toasts and launching.
     */
    private Context context;
    private Activity activity;
    private PermissionHelper permissionHelper;

    private static final String[] storagePermissions = new String[] {
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static class Builder {
        private String title;
        private View view;

        public Builder setTitle(@NonNull  String title) {
            this.title = Objects.requireNonNull(title);
            return this;
        }

        /**
         * The WebView that a screenshot share draws.
         */
        public Builder setView(@NonNull View view) {
            this.view = Objects.requireNonNull(view);
            return this;
        }

        public SnapshotShareHelper build() {
            return new SnapshotShareHelper(this);
        }
    }

    private SnapshotShareHelper(@NonNull Builder builder) {
        this.title = builder.title;
        this.view = builder.view;
    }

    private Intent createShareIntent(Context context, Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // On KitKat and lower, read access is also granted directly to each package that can
        // handle the send, not only through the intent flags.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            List<ResolveInfo> resInfoList = context.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : resInfoList) {
                context.grantUriPermission(info.activityInfo.packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        return intent;
    }

    private Intent createTextShareIntent(String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        return intent;
    }

    @Nullable
    private Uri saveBitmap(Context context, Bitmap bitmap) {
        Uri uri = null;
        // Returns null for a null context or bitmap, for a missing external cache directory, or
        // for any exception while writing or closing the file.
        if (context != null && bitmap != null) {
            FileOutputStream outputStream = null;
            File file;
            try {
                // The inner finally closes the stream and the outer catch also covers a failing
                // close, so the method reports the error and returns null instead of throwing.
                try {
                    File externalCacheDir = context.getExternalCacheDir();
                    if (externalCacheDir == null) {
                        ExceptionUtil.reportFormatted("saveBitmap Error, ExternalCacheDir is null");
                        return null;
                    }
                    File storePath = new File(externalCacheDir.getPath() + "/shareimg");
                    if (!storePath.exists()) {
                        // The mkdir result is not checked; if the folder still does not exist, the
                        // FileOutputStream below throws and the outer catch returns null.
                        storePath.mkdir();
                    }
                    StringBuilder sb = new StringBuilder();
                    // Name joins the elapsed-time nanos and the bitmap hash, e.g. 123456789 and 42
                    // give Screenshot_12345678942.jpg.
                    sb.append("Screenshot_").append(SystemClock.elapsedRealtimeNanos())
                            .append(bitmap.hashCode()).append(".jpg");
                    file = new File(storePath, sb.toString());
                    outputStream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                } finally {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            } catch (Exception e) {
                ExceptionUtil.stashOrReport(e, "saveBitmap Error");
                return uri;
            }
            return getFileUri(context, file);
        }
        return uri;
    }

    private static Uri getFileUri(Context context, File file) {
        Uri result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            result = Uri.fromFile(file);
        } else {
            // API24及以上通过FileProvider获取，再换成媒体库的Uri
            result = FileProvider.getUriForFile(context, "com.miui.userguide.provider", file);
            // A FileProvider Uri that comes back empty is returned as is; only a non-empty one is
            // swapped for the media-store Uri.
            if (result != null && !TextUtils.isEmpty(result.toString())) {
                result = getMediaStoreUri(context, file);
            }
        }
        return result;
    }

    private Bitmap captureWebView() {
        // The height is the content height times the zoom scale, e.g. content height 2000 at scale
        // 1.5 gives 3000 px, at the view's current width. RGB_565 drops alpha. The view must be a
        // WebView or the cast throws.
        float scale = ((WebView) view).getScale();
        int webViewHeight = (int) (((WebView) view).getContentHeight() * scale);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), webViewHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private static Uri getMediaStoreUri(Context context, File file) {
        int id = 0;
        String filePath = file.getAbsolutePath();
        Uri tempUri = null;
        // Looks for an existing media row whose file path equals this file, so a file that is
        // already registered reuses its row.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[] {filePath}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                // The row id is appended to the external images base path.
                tempUri = Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), String.valueOf(id));
            }
            cursor.close();
        }
        // With no matching row, a new row holding just the file path is inserted; insert may
        // return null, and the share step then reports that with a failure toast.
        if (tempUri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            tempUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return tempUri;
    }

    private void shareScreenshot() {
        // Must run on the main thread because it draws the view, and needs a setActivity call made
        // since the last share.
        Asserter.assertMainThread("must invoke in main thread");
        if (!hasActivity()) {
            throw new IllegalStateException("host activity is null");
        }
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            // On denial, a one-shot callback is registered that calls shareScreenshot again only
            // if write permission was granted and removes itself either way; the activity is kept,
            // so the retry passes the activity check.
            PermissionHelper.PermissionCallback permissionCallback =
                    new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onPermissionResult(@NonNull PermissionHelper permissionHelper,
                                                       @NonNull String permission, boolean hasPermission) {
                            if (android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                                    && hasPermission) {
                                shareScreenshot();
                            }
                            permissionHelper.removeCallback(this);
                        }
                    };
            permissionHelper.addCallback(permissionCallback);
            // The request code lets PermissionHelper ignore answers meant for other requests.
            permissionHelper.requestPermissions(activity, 1000002);
        } else {
            // The bitmap is drawn here on the main thread; only the file write runs in the
            // background.
            final Bitmap bitmap = captureWebView();
            // If the activity is already finishing or destroyed, nothing is shared and the
            // activity is not cleared.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                // The background task holds the activity only weakly, and its result is dropped if
                // the activity is gone or closing by then.
                final WeakReference<Activity> reference = new WeakReference<>(activity);
                new AsyncTaskBuilder<Void, Void, Uri>(activity)
                        .setBackgroundCallback((task, params) -> saveBitmap(context, bitmap))
                        .setResultCallback((task, uri) -> {
                            Activity activity = reference.get();
                            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                if (uri == null) {
                                    Toast.makeText(context, R.string.save_picture_fail_cancel_share,
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Intent intent = createShareIntent(context, uri);
                                    intent = Intent.createChooser(intent, title);
                                    LaunchHelper.launch(context, intent);
                                }
                            }
                            return null;
                        }).execute();
                // Cleared right after the task starts, so another share needs a fresh setActivity
                // or it throws IllegalStateException.
                clearActivity();
            }
        }
    }

    /**
     * Sets the host activity and the helper that asks for the storage permission, for the next
     * share.
     */
    public void setActivity(@NonNull Activity activity, @NonNull PermissionHelper permissionHelper) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.permissionHelper = permissionHelper;
    }

    private boolean hasActivity() {
        return activity != null;
    }

    private void clearActivity() {
        permissionHelper = null;
        activity = null;
    }

    final void share() {
        shareScreenshot();
    }

    /**
     * Needs neither setActivity nor the view; the Builder's title is used as the chooser title.
     */
    public void shareText(String text, Context context) {
        Intent intent = Intent.createChooser(createTextShareIntent(text), title);
        LaunchHelper.launch(Utils.getAppContext(context), intent);
    }

}
