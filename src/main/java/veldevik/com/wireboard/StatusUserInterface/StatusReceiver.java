/*
 * Copies server status from ACTION_STATUSINFO broadcasts into a StatusMonitor's fields and
 * notifies its listener on every such broadcast, without the change check that refreshStatus does.
 */
package veldevik.com.wireboard.StatusUserInterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.InetAddress;

class StatusReceiver extends BroadcastReceiver {
    final StatusMonitor monitor;

    StatusReceiver(StatusMonitor monitor)
    {
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Other actions, and broadcasts without extras, are ignored, so earlier values stay in
        // place.
        if ("ACTION_STATUSINFO".equals(action))
        {
            Log.d(StatusMonitor.TAG, "Received status update");

            if (intent.getExtras() != null) {
                // Missing keys fall back to false, 0 or null, so a partial broadcast resets the
                // fields it omits.
                monitor.serverRunning = intent.getExtras().getBoolean("ServerRunning");
                monitor.tcpPort = intent.getExtras().getInt("TCPPort", 0);
                monitor.clientsConnected = intent.getExtras().getInt("ClientsConnected", 0);
                // getSerializable returns null when the key is absent; a present value is cast to
                // InetAddress.
                monitor.clientIp = (InetAddress)intent.getExtras().getSerializable("ClientIP");
                monitor.boundIp = (InetAddress)intent.getExtras().getSerializable("BoundIP");
                monitor.clientPcName = intent.getExtras().getString("ClientPCName", null);
                monitor.clientOutOfDate = intent.getExtras().getBoolean("ClientOutOfDate", false);

                if (monitor.listener != null)
                    monitor.listener.onStatusChanged(monitor);
            }
        }
    }
}
