/*
 * Short-lived activity that routes share and notification intents. ACTION_SEND and
 * ACTION_SEND_MULTIPLE intents are rebroadcast through LocalBroadcastManager to receivers in this
 * process. Notification actions either delete a received file, forward themselves back as a local
 * broadcast, or start a media scan whose callback builds a share chooser. Every path calls finish
 * in onCreate except the scan, which keeps the activity alive until onScanCompleted runs or the
 * 5-second ScanTimeoutTask fires.
 */
package veldevik.com.wireboard;

import android.support.v4.content.LocalBroadcastManager;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareHelperActivity extends AppCompatActivity
        implements MediaScannerConnection.OnScanCompletedListener {

    static final String LOG_TAG = ShareHelperActivity.class.getName();
    private Handler handler;
    /**
     * Holds the notification's FilePath extra, which onScanCompleted reads again to build a
     * fallback Uri.
     */
    String sharedFilePath;
    /**
     * Set only when onCreate starts a scan; onScanCompleted ignores callbacks while it is false.
     */
    private boolean waitingForScan = false;
    private Runnable scanTimeoutTask = new ScanTimeoutTask(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_receive);

        handler = new Handler();

        Intent intent = getIntent();

        if (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            // Point to Wireboard and hope it's started

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

            // sendBroadcast returns false when no receiver in this process is registered for the
            // intent, which is reported to the user as the app not running.
            if (!broadcastManager.sendBroadcast(intent)) {
                Toast.makeText(this, getText(R.string.app_name) + " is not running. Set it as input method and connect from your PC to upload this file.", Toast.LENGTH_LONG).show();
            }
        } else if ("ACTION_PRIVATE_NOTIFCIATION".equals(intent.getAction())) {
            // Button_Action 2 is the share request and 3 the delete request, as the logs below
            // show. Each needs a FilePath extra, and any other combination falls through to the
            // forwarding branch.
            if ((intent.getIntExtra("Button_Action", 0) == 2) && (intent.hasExtra("FilePath"))) {
                Log.d(LOG_TAG, "Received Share intent for Notification for  " + intent.getStringExtra("FilePath"));

                // Scan mediadb and wait for a valid Uri

                sharedFilePath = intent.getStringExtra("FilePath");
                waitingForScan = true;

                MediaScannerConnection.scanFile(this, new String[]{sharedFilePath}, null, this);

                handler.removeCallbacks(scanTimeoutTask);
                handler.postDelayed(scanTimeoutTask, 5000);
                // Return so we will remain alive while the scanner is working.
                return;

            } else if ((intent.getIntExtra("Button_Action", 0) == 3) && (intent.hasExtra("FilePath"))) {
                Log.d(LOG_TAG, "Received Delete intent for Notification for  " + intent.getStringExtra("FilePath"));

                File fileToDelete = new File(intent.getStringExtra("FilePath"));
                // The folder check runs first, so a path outside the receive folder is refused
                // without touching the file and is reported as a failure.
                if (isInReceiveFolder(fileToDelete) && fileToDelete.delete()) {
                    Log.d(LOG_TAG, "User request, Deleted " + fileToDelete.getName());

                    Toast.makeText(this, "Deleted " + fileToDelete.getName(), Toast.LENGTH_LONG).show();

                    // The SessionID extra is used as the notification id; 0 means there is no
                    // notification to cancel.
                    int notificationId = intent.getIntExtra("SessionID", 0);

                    if (notificationId != 0) {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancel(notificationId);
                        }
                    }
                } else {
                    Log.w(LOG_TAG, "User request, Unable to delete " + fileToDelete);
                    Toast.makeText(this, "Unable to delete " + fileToDelete.getName(), Toast.LENGTH_LONG).show();
                }
            } else {
                // Forward any other notification action
                Log.d(LOG_TAG, "Forwarded notification intent back to service: " + intent);

                // Giving the intent a MIME type lets it match receivers whose filters require one.
                intent.setType("*/*");

                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }

        }

        finish();
    }

    /**
     * Any app may start this activity, so only a file directly inside the folder where
     * IncomingFile puts received files may be deleted.
     */
    private boolean isInReceiveFolder(File file) {
        try {
            File folder = new File(Environment.getExternalStorageDirectory() + File.separator + getText(R.string.app_name));
            // Canonical paths resolve ".." and symbolic links, so the real parent directory is
            // what gets compared; a file in a subfolder of the receive folder fails the check.
            return folder.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {

        // Cancels the pending timeout first, so it cannot run once the scan result has been
        // handled.
        handler.removeCallbacks(scanTimeoutTask);

        if (!waitingForScan) return;

        // Process resulting Uri in mime database

        Uri contentUri = uri;
        if (uri == null) {
            // Fallback without receiving proper grant

            Log.w(LOG_TAG, "Scanfile returned null, using Fallback without ensuring proper permissions ");

            try {
                // Builds a Uri that has only a path component and no scheme; if building throws,
                // the method returns without finishing the activity.
                contentUri = new Uri.Builder().path(sharedFilePath).build();
            } catch (Exception e) {
                Log.w(LOG_TAG, "Error while building Uri from Path " + e.getMessage());
                return;
            }
        }

        final ContentResolver resolver = this.getContentResolver();
        String mimeType = resolver.getType(contentUri);

        if (mimeType == null) {
            Log.w(LOG_TAG, "Failed to determine mime type, using */*");
            mimeType = "*/*";  // Let other apps try to determine the file type
        }

        // Share to other Apps

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        shareIntent.setType(mimeType);

        final List<Intent> sharingIntents = new ArrayList<>();
        // Lists every activity that accepts ACTION_SEND for this type; each one becomes its own
        // explicit intent below.
        List<ResolveInfo> resolved = getPackageManager().queryIntentActivities(shareIntent, 0);

        if (!resolved.isEmpty()) {
            for (ResolveInfo info : resolved) {
                // don't send to same app (must match package name, each app may declare multiple intent filters

                final String apppkg = info.activityInfo.packageName;

                // Compares package names, so every activity this app declares for the type is left
                // out, not only one of them.
                if (apppkg.equals(getApplicationContext().getPackageName())) continue;

                Intent sendApp = new Intent();
                sendApp.setComponent(new ComponentName(apppkg, info.activityInfo.name));
                sendApp.setAction(shareIntent.getAction());
                sendApp.setType(mimeType);
                sendApp.putExtra(Intent.EXTRA_STREAM, contentUri);

                sendApp.setPackage(apppkg);

                sharingIntents.add(sendApp);
            }

            if (!sharingIntents.isEmpty()) {
                // The chooser wraps an empty intent and offers the explicit intents passed as
                // initial intents, which keeps this app out of the list.
                Intent chooserIntent = Intent.createChooser(new Intent(), "Share file with...");

                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, sharingIntents.toArray(new Parcelable[0]));

                startActivity(chooserIntent);
            } else {
                Log.w(LOG_TAG, "No Apps can open mime type " + mimeType);

                // The scanner calls back on a binder thread, which has no looper for a toast.
                runOnUiThread(() -> Toast.makeText(this, "No installed app can open this file type", Toast.LENGTH_LONG).show());
            }
        }

        // When no activity resolved at all, neither a chooser nor a toast is shown before
        // finishing.
        finish();
    }

}
