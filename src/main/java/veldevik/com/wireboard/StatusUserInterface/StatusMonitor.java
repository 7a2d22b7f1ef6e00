/*
 * Gathers the state shown on the main screen from two sources. Server details arrive in local
 * broadcasts and StatusReceiver stores them in package-private fields; device conditions (input
 * method enabled, power save, background restriction, Pro readiness, local IP) are read on demand.
 * The constructor registers the receiver and broadcasts a status request. setStatusListener starts
 * a StatusPoller that calls refreshStatus every second, and refreshStatus notifies the listener
 * only when a polled value differs from its cached copy, while broadcasts notify directly. stop
 * undoes the registration and polling and resets the server fields.
 */
package veldevik.com.wireboard.StatusUserInterface;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.net.InetAddress;

import veldevik.com.wireboard.DiscoveryServer;
import veldevik.com.wireboard.WireboardApplication;

public class StatusMonitor {

    /**
     * Cached copies compared by refreshStatus; only refreshStatus writes them, except imeEnabled,
     * which the constructor also seeds.
     */
    private boolean imeEnabled;
    private boolean powerSaveMode;
    private boolean backgroundRestricted;
    private boolean proEnabled;
    private InetAddress lastAddress;

    final static String TAG = StatusMonitor.class.getName();

    /**
     * Holds a single listener; setting a new one replaces the old one.
     */
    StatusListener listener;

    /**
     * Server fields written by StatusReceiver from broadcast extras and cleared by resetStatus.
     */
    int clientsConnected;
    boolean serverRunning;
    int tcpPort;
    InetAddress clientIp;
    InetAddress boundIp;
    String clientPcName;
    boolean clientOutOfDate;

    private Context context;
    private BroadcastReceiver statusReceiver = new StatusReceiver(this);
    private Runnable statusPoller = new StatusPoller(this);

    private boolean started = false;
    /**
     * Created in the constructor with no Looper argument, so it posts to the thread that built the
     * monitor, and that thread needs a Looper.
     */
    Handler handler;

    public boolean isBackgroundRestricted() {

        final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        // Before API 28 there is no background-restriction query, so false is reported.
        if (activityManager != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
            return activityManager.isBackgroundRestricted();

        return false;
    }

    public boolean isPowerSaveMode() {

        // isPowerSaveMode exists from API 21; older versions report false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            final PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null)
                return powerManager.isPowerSaveMode();
        }

        return false;
    }

    public boolean isProEnabled() {

        return WireboardApplication.isPurchaseReady();
    }

    public boolean isImeEnabled() {
        final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            // Matches by package name, so any enabled input method from this package counts.
            for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
                if ("veldevik.com.wireboard".equals(info.getPackageName()))
                    return true;
            }

            return false;
        }
        else
        {
            Log.w(TAG, "Failed to get list of inputmethods");
            return false;
        }
    }

    // Notifies the listener only when one of the tracked states has changed
    final void refreshStatus() {

        final boolean ime = isImeEnabled();
        boolean changed = false;
        if (imeEnabled != ime)
        {
            imeEnabled = ime;
            changed = true;
        }

        final boolean backgroundIsRestricted = isBackgroundRestricted();
        if (backgroundRestricted != backgroundIsRestricted)
        {
            backgroundRestricted = backgroundIsRestricted;
            changed = true;
        }

        final boolean powerSave = isPowerSaveMode();
        if (powerSaveMode != powerSave)
        {
            powerSaveMode = powerSave;
            changed = true;
        }

        final boolean proEnabled = isProEnabled();
        if (this.proEnabled != proEnabled)
        {
            this.proEnabled = proEnabled;
            changed = true;
        }

        // The reference check comes first, then null, then equals. Two equal addresses held as
        // separate objects update lastAddress without counting as a change, while a switch between
        // null and an address always counts.
        final InetAddress ip = getIpAddress();
        if (ip != lastAddress) {
            if (ip == null || lastAddress == null) {
                changed = true;
            }
            else if (!ip.equals(lastAddress)) {
                changed = true;
            }

            lastAddress = ip;
        }

        if (changed) {
            if (listener != null) {
                listener.onStatusChanged(this);
            }
        }
    }

    public InetAddress getIpAddress() {
        return DiscoveryServer.getLocalAddress(true, false);
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public String getClientPcName() {
        return clientPcName;
    }

    public int getClientsConnected() {
        return clientsConnected;
    }

    public InetAddress getClientIp() {
        return clientIp;
    }

    public boolean isClientOutOfDate() {
        return clientOutOfDate;
    }

    public boolean isServerRunning() {
        return serverRunning;
    }

    /**
     * imeEnabled is seeded so the first poll reports no IME change. The other flags start false
     * and lastAddress null, so a first poll that finds any of them true, or a non-null IP,
     * notifies.
     */
    public StatusMonitor(Context context) {
        this.context = context.getApplicationContext();
        handler = new Handler();
        imeEnabled = isImeEnabled();

        if (!started) {
            started = true;

            resetStatus();

            try {
                // Because the filter has a data type, only broadcasts that carry a matching MIME
                // type reach StatusReceiver.
                IntentFilter filter = new IntentFilter("ACTION_STATUSINFO", "*/*");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                LocalBroadcastManager.getInstance(this.context).registerReceiver(statusReceiver, filter);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                Log.e(TAG, "Error LocalBroadcastManager");
            }

            Log.d(TAG, "Started up");

            // sendBroadcast returns false when no receiver matched the request, and that case is
            // logged as the server being down.
            if (!LocalBroadcastManager.getInstance(this.context).sendBroadcast(((new Intent("ACTION_STATUSREQUEST")).setType("*/*"))))
                Log.d(TAG, "Server seems to be down");

        }
    }

    private void resetStatus() {
        clientsConnected = 0;
        serverRunning = false;
        tcpPort = 0;
        clientIp = null;
        boundIp = null;
        clientPcName = null;
        clientOutOfDate = false;
    }

    public void setStatusListener(StatusListener listener) {
        // Removing before posting keeps a single poll chain when the listener is swapped; setting
        // the same listener again does nothing.
        if (this.listener != listener) {
            this.listener = listener;

            handler.removeCallbacks(statusPoller);
            handler.post(statusPoller);
        }
    }

    public void removeStatusListener()
    {
        // Stops the poll chain along with the listener; broadcast updates still arrive but reach
        // no listener.
        if (listener != null) {
            listener = null;
            handler.removeCallbacks(statusPoller);
        }
    }

    public void refresh()
    {
        WireboardApplication.cancelPurchaseAttempt();
        refreshStatus();
    }

    public void stop() {

        // The started guard keeps repeated calls from unregistering the receiver twice.
        if (started) {
            started = false;

            resetStatus();

            handler.removeCallbacks(statusPoller);

            LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);

            Log.d(TAG, "Shut down");
        }
    }
}
