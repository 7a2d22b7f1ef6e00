package veldevik.com.wireboard;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper class containing some global system values
 */

public class SettingsUtil {


    public static boolean isPasswordRequired(Context context) {

        SharedPreferences sPrefs = context.getSharedPreferences("veldevik.com.wireboard_preferences", Context.MODE_PRIVATE);
        return sPrefs.getBoolean("pref_requirepw", false);
    }

    /**
     * The port is stored as a string. An empty, non-numeric or out-of-range value falls back to
     * 7591. Only 1 to 65535 is accepted.
     */
    public static int getTcpPort(Context context) {
        int port = 0;

        SharedPreferences sPrefs = context.getSharedPreferences("veldevik.com.wireboard_preferences", Context.MODE_PRIVATE);
        try {
            port = Integer.parseInt(sPrefs.getString("TCPPort", ""));
        }catch (NumberFormatException ignored){

        }

        if (port <= 0 || port > 65535) {
            port =  7591;
        }
        return port;

    }






}
