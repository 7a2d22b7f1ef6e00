/*
 * Mirrors text between the device clipboard and remote clients in both directions. start fetches
 * the ClipboardManager and registers this object for primary-clip changes, and stop unregisters
 * it. copyFromRemote needs start to have run, because it writes through that same manager. Local
 * changes are read in onPrimaryClipChanged and compared with the last known plain/HTML pair in
 * plainText and htmlText; they reach the ClipboardCallback only when the pair differs and plain
 * text exists. copyFromRemote stores the incoming pair in those same fields before writing it to
 * the clipboard.
 */
package veldevik.com.wireboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Class to sync the shared clipboard between clients and the local device
 * Plain text only for Android SDK <16, SDK >= 16 also handles HTML text
 */

public class ClipboardSync implements ClipboardManager.OnPrimaryClipChangedListener {

    private static final String TAG = ClipboardSync.class.getName();
    private Context context;
    private ClipboardManager clipboard;
    private String plainText = null;
    private String htmlText = null;

    private ClipboardCallback listener;

    public ClipboardSync(Context context, ClipboardCallback listener) {
        this.context = context;
        this.listener = listener;
    }


    public void stop() {
        if (clipboard != null) {
            // Unregister Listener
            clipboard.removePrimaryClipChangedListener(this);
            Log.d(TAG, "Shutting down");
        }
    }

    /**
     * Transfer received shared clipboard to local device
     * Required Android SDK >= 16 for HTML text
     * @param newPlainText Plaintext to copy
     * @param newHtmlText aaand its HTML pendant
     */
    @SuppressWarnings("deprecation")
    public void copyFromRemote(String newPlainText, String newHtmlText) {

        // HTML is used only on API 16 or later and only when it is non-empty. Otherwise non-empty
        // plain text is used. When both are null or empty, the clipboard is left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && newHtmlText != null && !newHtmlText.isEmpty()) {
            // The pair is stored before setPrimaryClip, so the change event this write fires is
            // compared against exactly these values.
            plainText = newPlainText;
            htmlText = newHtmlText;
            clipboard.setPrimaryClip(ClipData.newHtmlText("Wireboard", newPlainText, newHtmlText));
            Log.d(TAG, "Copied received SharedClipboard html text to local clipboard");
        } else if (newPlainText != null && !newPlainText.isEmpty()) {
            plainText  = newPlainText;
            // Cleared so that the stored pair matches a plain-only clip, which
            // onPrimaryClipChanged reads back with a null htmlText.
            htmlText = null;
            clipboard.setPrimaryClip(ClipData.newPlainText("Wireboard", newPlainText));
            Log.d(TAG, "Copied received SharedClipboard plain text to local clipboard");
        }



    }


    public void start() {
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (context != null) {

            // Register for clipboard changes
            clipboard.addPrimaryClipChangedListener(this);
            Log.d(TAG, "Started Up");
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPrimaryClipChanged() {

        ClipData.Item item;
        String newPlainText = null;
        String newHtmlText = null;

        if (clipboard.hasPrimaryClip()) {
            // Only the first item of the clip is read.
            item = clipboard.getPrimaryClip().getItemAt(0);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML) && item.getText() != null)
                newHtmlText = item.getHtmlText();

            if (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) && item.getText() != null) {
                newPlainText = item.getText().toString();
            }
            else if(newHtmlText != null)
            {
                newPlainText = item.coerceToText(context).toString();
            }

            if( ! (FormatUtils.equalsNullSafe(newPlainText,this.plainText) && FormatUtils.equalsNullSafe(newHtmlText,this.htmlText))) {
                plainText = newPlainText;
                htmlText = newHtmlText;

                Log.d(TAG, "Clipboard changed PlainText: " + ((plainText != null) ? plainText.length() : "No") + " HtmlText: " + ((htmlText != null) ? htmlText.length() : "no"));

                // Clips with neither text type, such as a URI, still update the stored pair but
                // are not passed on.
                if (newPlainText != null)
                    listener.onClipboardChanged(newPlainText, newHtmlText);
            }
        }


    }
}
