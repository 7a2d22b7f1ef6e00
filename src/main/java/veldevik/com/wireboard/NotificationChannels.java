package veldevik.com.wireboard;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Notification channels by number: 1 file transfers, 2 permission requests, any other a generic
 * channel. On API 26 and later the channel is created on first use.
 */
public class NotificationChannels {

    public static final int CHANNEL_TRANSFERS = 1;
    public static final int CHANNEL_PERMISSIONS = 2;

    private NotificationChannels() {
    }

    /**
     * Creates the channel if it does not exist yet and returns a builder posting to it.
     */
    public static NotificationCompat.Builder ensureChannel(Context context, int channel) {
        String channelId;
        String name;
        int importance;
        switch (channel) {
            case CHANNEL_TRANSFERS:
                channelId = "file_transfers";
                name = "File transfers";
                importance = NotificationManager.IMPORTANCE_LOW;
                break;
            case CHANNEL_PERMISSIONS:
                channelId = "permissions";
                name = "Permissions";
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
            default:
                channelId = "general";
                name = "General";
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, name, importance));
            }
        }

        return new NotificationCompat.Builder(context, channelId);
    }
}
