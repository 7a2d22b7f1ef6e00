package veldevik.com.wireboard.permissionhelper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import veldevik.com.wireboard.NotificationChannels;

/**
 * A permission request raised from a background component. It posts a notification; tapping it
 * opens PermissionActivity, which asks the user and answers the callback. Pending requests are
 * kept by request code until answered.
 */
public class PermissionRequest {

    static final String EXTRA_REQUEST_CODE = "RequestCode";
    private static final String NOTIFICATION_TAG = "PermissionRequest";

    private static final Map<Integer, PermissionRequest> pending = new HashMap<>();

    final String[] permissions;
    final int requestCode;
    private PermissionCallback callback;
    // An earlier request still pending under the same code. It is answered together with this one.
    private PermissionRequest previous;

    private PermissionRequest(String[] permissions, int requestCode) {
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    /**
     * Posts the notification (tag "PermissionRequest", ID requestCode) and keeps the request
     * until PermissionActivity answers it.
     */
    public static PermissionRequest request(Context context, String[] perms, int requestCode, String title, String text, int icon) {
        PermissionRequest request = new PermissionRequest(perms, requestCode);
        synchronized (pending) {
            request.previous = pending.put(requestCode, request);
        }

        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = NotificationChannels.ensureChannel(context, NotificationChannels.CHANNEL_PERMISSIONS);
        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_TAG, requestCode, builder.build());
        }
        return request;
    }

    public PermissionRequest setCallback(PermissionCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * The permissions of the request pending under requestCode, or null if none is.
     */
    static String[] getPermissions(int requestCode) {
        synchronized (pending) {
            PermissionRequest request = pending.get(requestCode);
            return request == null ? null : request.permissions;
        }
    }

    /**
     * Removes every request pending under requestCode, cancels the notification and answers the
     * callbacks, oldest first. granted is the answer for the permissions just asked for, those of
     * the latest request; an earlier request under the same code is checked on its own.
     */
    static void answer(Context context, int requestCode, boolean granted) {
        PermissionRequest request;
        synchronized (pending) {
            request = pending.remove(requestCode);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_TAG, requestCode);
        }

        LinkedList<PermissionRequest> chain = new LinkedList<>();
        for (PermissionRequest r = request; r != null; r = r.previous) {
            chain.addFirst(r);
        }
        for (PermissionRequest r : chain) {
            if (r.callback == null) continue;
            boolean result = r == request ? granted : PermissionHelper.hasPermissions(context, r.permissions);
            r.callback.onPermissionResult(new PermissionResult(result));
        }
    }
}
