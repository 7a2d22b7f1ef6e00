/*
 * Loads an installed app's icon off the UI thread and sends it to a client as a PNG.
 * doInBackground takes the package name as params[0] and turns the icon Drawable into a Bitmap. It
 * then PNG-encodes that bitmap into the stream obtained from a new SendIcon packet; each failure
 * step logs and returns null. onPostExecute runs on the UI thread and sends the packet through the
 * ClientConnection only if a packet was built and the connection is still attached.
 */
package veldevik.com.wireboard;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import veldevik.com.wireboard.packet.SendIcon;

/**
 * Async Task to get a Drawable from PackageManager and convert it to PNG for easy transfer.
 * Onpostexecute; Transfer the png byte-array over the network
 */

public class IconLoadTask extends AsyncTask<String, Void, SendIcon> {

    protected static final String TAG = IconLoadTask.class.getName();

    private ClientConnection sender;

    private Context context;

    public IconLoadTask( ClientConnection sender,Context context) {
        this.sender =sender;
        this.context = context;
    }


    @Override
    protected SendIcon doInBackground( String... params) {

        Log.d(TAG, "Task start for " + params[0]);
        // Get a handle to the Application's package manager
        PackageManager pManager = context.getApplicationContext().getPackageManager();

        Bitmap bitmap = null;
        SendIcon iconPacket = null;

        if (pManager != null) {

            Drawable iconDrawable = null;

            try {
                iconDrawable = pManager.getApplicationIcon(params[0]);

            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Packagename for requested Icon not found - " + params[0] + " - " + e.getMessage());
                return null;
            }

            // A BitmapDrawable already holds a bitmap. Any other drawable is rendered onto a new
            // ARGB_8888 canvas at its intrinsic size.
            if (iconDrawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) iconDrawable).getBitmap();
            } else if (iconDrawable != null) {
                try {
                    // createBitmap throws for a width or height of 0 or less, which drawables
                    // without an intrinsic size report as -1. The catch turns that into a null
                    // result.
                    bitmap = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    // Without setBounds a Drawable's bounds are empty, so draw would leave the
                    // bitmap blank.
                    iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    iconDrawable.draw(canvas);
                } catch (Exception e) {
                    Log.e(TAG, "Exception while converting drawable to bitmap for icon " + params[0] + " - " + e.getMessage());
                    return null;
                }
            } else {
                // This path falls through to the null-bitmap branch below, which returns null.
                Log.d(TAG, "Didn't get drawable from Packagemanager for " + params[0]);
            }

            if (bitmap != null) {
                iconPacket = new SendIcon(sender.getProtocolVersion(),params[0]);
                ByteArrayOutputStream byteStream = iconPacket.buildStream();
                if (byteStream == null) {
                    Log.e(TAG, "Outputstream == null - " + params[0]);
                    return null;
                }
                // PNG is lossless, so the quality value 100 has no effect. compress returns false
                // when encoding fails.
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream)  ) {
                    Log.d(TAG, "Encoded bitmap for " + params[0]+" Packetsize: "+byteStream.size());
                } else {
                    Log.w(TAG, "Failed to encode Bitmap - " + params[0]);
                    return null;
                }
            } else {
                Log.w(TAG, "Bitmap == null - " + params[0]);
                return null;
            }
        } else {
            Log.w(TAG, "Packetmanager not found");
            return null;
        }


        return iconPacket;
    }

    @Override
    protected void onPostExecute(SendIcon transferpacket) {
        super.onPostExecute(transferpacket);

        // The attached check runs after the background work finishes, because the client may have
        // detached while the icon was being encoded.
        if( transferpacket != null && sender.isAttached() && sender.sendPacket(transferpacket,false) ){
            Log.d(TAG,"Sent Icon Packet ");
        }

    }
}
