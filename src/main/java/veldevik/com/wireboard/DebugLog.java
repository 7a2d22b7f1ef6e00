/*
 * Captures the device's system log through the logcat command, keeps only its last 500 lines and
 * places them on the clipboard, then shows a toast with the outcome. copyDebugLogToClipboard is
 * the entry point and calls readSystemLog, which returns null on any failure so the caller can
 * pick the failure message.
 */
package veldevik.com.wireboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

public class DebugLog {
    private final static String logTag = DebugLog.class.getName();

    private static String readSystemLog() {

        Process process = null;
        try {
            // The flags dump the current log and exit instead of streaming, so the read loop below
            // reaches end of input; the time format adds timestamps, and *:* selects every tag at
            // every priority.
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-dvtime", "*:*"});
        } catch (IOException e) {
            Log.e(logTag, "Error while reading system logs");
            return null;
        }

        if (process == null)
            return null;

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder retval = new StringBuilder();
        String line;

        try {
            //buffer for the last n entries
            final int BuffCount = 500;
            final LinkedList<String> buff = new LinkedList<String>();

            while ((line = bufferedReader.readLine()) != null) {
                buff.addLast(line);
            }

            while(buff.size() > BuffCount)
                buff.removeFirst();

            while(!buff.isEmpty()){
                retval.append(buff.removeFirst() + "\n");
            }


        } catch (IOException e) {
            // Null tells the caller the read failed, even if some lines were already appended.
            retval = null;

            Log.e(logTag, "Error while reading system logs");
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(logTag, "Error while closing system logs");
                }
            }
            // Ends the logcat process whether or not reading succeeded.
            process.destroy();
        }

        if(retval != null){
            return retval.toString();
        }else{
            return null;
        }
    }

    public static void copyDebugLogToClipboard(Context context){
        String retmessage = "Failed to copy Debug Log";
        // Below Jelly Bean no log is read and the default failure message is shown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String debugLog = readSystemLog();

            if(debugLog != null){
                ClipboardManager clipboard =
                        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

                ClipData clip = ClipData.newPlainText("Wireboard Debug Log", debugLog);
                clipboard.setPrimaryClip(clip);
                retmessage = "Copied Debug Log to clipboard";
            }else{
                retmessage = "Failed to read Debug Log";
            }
        }
        // A toast is shown on every path.
        Toast.makeText(context, retmessage, Toast.LENGTH_LONG).show();
    }
}
