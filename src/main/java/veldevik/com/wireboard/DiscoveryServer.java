/*
 * Answers discovery datagrams on UDP port 52946 from a background AsyncTask. Each valid, versioned
 * request from a local address gets a reply carrying this device's address, TCP port, name, secret
 * flag and a GUID. start creates a fresh task and runs it on its own executor, and stop cancels it
 * and waits up to one second. onPreExecute acquires a Wi-Fi multicast lock that onPostExecute or
 * onCancelled releases. getLocalAddress chooses the address advertised in replies.
 */
package veldevik.com.wireboard;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import veldevik.com.wireboard.envelope.Envelope;
import veldevik.com.wireboard.envelope.EnvelopeWriter;
import veldevik.com.wireboard.envelope.VersionedEnvelope;

public class DiscoveryServer {
    private final static String logTag = DiscoveryServer.class.getName();

    /**
     * Null before the first start and after stop; isRunning and stop rely on this.
     */
    private DiscoveryTask discoveryTask;
    private Context context;

    public DiscoveryServer(Context context){
        this.context = context;
    }

    private class DiscoveryTask extends AsyncTask<Void, DatagramPacket, Void> {
        /**
         * Null when WifiManager is unavailable or acquiring the lock failed; the release callbacks
         * check for that.
         */
        WifiManager.MulticastLock multicastLock;
        private Context context;
        /**
         * Opened and closed inside doInBackground; sendReply uses it from the same background
         * thread.
         */
        private MulticastSocket socket;

        public DiscoveryTask(Context context){
            this.context = context;
        }

        private void handlePacket(DatagramPacket request){
            // Only the filled part of the receive buffer is parsed, since the buffer is reused
            // across receives and may still hold bytes from an earlier, longer packet.
            Envelope baseEnvelope = Envelope.parse(Arrays.copyOfRange(request.getData(), request.getOffset(), request.getOffset() + request.getLength()));

            if(baseEnvelope == null){
                Log.e(logTag, "handlePacket, readPacket == null");
                return;
            }

            // Invalid or unversioned envelopes are logged and dropped without any reply.
            if(!baseEnvelope.isValid()){
                Log.w(logTag, "Invalid / Unknown packet received from " + request.getAddress() + " Error: " + baseEnvelope.getError());

                return;
            }

            if(!baseEnvelope.isVersioned()) {
                Log.e(logTag, "Unhandled packet received from " + request.getAddress());
                return;
            }

            VersionedEnvelope readPacket = (VersionedEnvelope)baseEnvelope;

            // With linkAddresses true, an IPv4 address is returned only if it is site local, and
            // public IPv6 is excluded; a null result is only logged and still passed to the reply
            // builder.
            InetAddress localAddress = DiscoveryServer.getLocalAddress(true, false);

            if (localAddress == null) {
                Log.w(logTag, "LocalIP is unknown");
            }

            String deviceName = FormatUtils.getDeviceName();

            // Names longer than 128 characters are cut to their first 128.
            if(deviceName.length() > 128){
                deviceName = deviceName.substring(0, 128);
            }

            int tcpPort = SettingsUtil.getTcpPort(context);
            // 1 when a shared secret is enabled, otherwise 0.
            byte hasSecret = (byte)(SharedSecretStore.isSecretEnabled(context)? 1 : 0);

            // The reply echoes the version read from the request.
            ByteBuffer answerPacket = EnvelopeWriter.buildDiscoveryReply(
                    readPacket.getVersion(),
                    localAddress,
                    tcpPort,
                    deviceName,hasSecret,
                    (byte) 1,
                    (byte) 1,
                    SharedSecretStore.getOrCreateGuid(context));

            sendReply(answerPacket, request);
        }

        private void sendReply(ByteBuffer answer, DatagramPacket request){
            if(answer != null) {

                // Sends the backing array from index 0 up to the buffer's limit, addressed back to
                // the requester's address and port.
                DatagramPacket answerPacket = new DatagramPacket(answer.array(),0,answer.limit(), request.getAddress(), request.getPort());

                try {
                    socket.send(answerPacket);
                    Log.d(logTag, "Replied to discovery request to " + request.getAddress());
                } catch (IOException e) {
                    Log.e(logTag, "Socket exception while trying to send answer to " + request.getAddress() + " - " + e.getMessage());
                }

            }else{
                Log.e(logTag, "Failed to create answer packet for request from " + request.getAddress());
            }
        }


        /**
         * Binds port 52946, tries to join the IPv6 all-nodes group ff02::1, then receives until
         * cancelled. The 700 ms timeout makes receive return regularly so the loop can notice
         * cancellation; the finally block leaves the group and closes the socket on every exit
         * after binding.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                socket = new MulticastSocket(52946);
            }catch(Exception e){
                Log.e(logTag, "Couldn't bind socket on default port - " + e.getMessage());
                return null;
            }

            try{
                try{
                    // A failed join is only logged; datagrams sent straight to the port are still
                    // received.
                    socket.joinGroup(InetAddress.getByName("ff02::1"));
                    Log.d(logTag, "Joined Multicastgroup " + InetAddress.getByName("ff02::1"));
                }catch(Exception e){
                    Log.w(logTag, "Failed to join multicast group - " + e.getMessage());
                }

                try {
                    socket.setSoTimeout(700);
                } catch (SocketException e) {
                    Log.e(logTag, "Failed to set SocketTimeout");
                    // Returning here still runs the finally block below, so the socket is closed.
                    return null;
                }

                // Datagrams longer than 1024 bytes are truncated to this size.
                byte[] buffer = new byte[1024];

                while (!isCancelled()){
                    // A new packet each pass resets the length to the full buffer; reusing one
                    // would leave its length at the size of the last datagram received.
                    DatagramPacket bufferPacket = new DatagramPacket(buffer, buffer.length);

                    try {
                        socket.receive(bufferPacket);
                    } catch (SocketTimeoutException e) {
                        //timeouts are okay
                        continue;
                    } catch (IOException e) {
                        Log.e(logTag, "Error while receiving packet" + e.getMessage());
                        try {
                            // The one-second pause keeps a lasting socket error from spinning the
                            // loop.
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {}
                        continue;
                    }

                    if(!KeyboardServer.isLocalAddress(bufferPacket.getAddress())){
                        Log.w(logTag, "Discovery request from public network address, ignored. IP: "+bufferPacket.getAddress());
                        continue;
                    }

                    handlePacket(bufferPacket);
                }
            }finally{
                if (socket != null){
                    try{
                        // Leaving is attempted even if joining failed; any error is ignored.
                        socket.leaveGroup(InetAddress.getByName("ff02::1"));
                    }catch(Exception ignored){}
                    socket.close();
                }
            }

            Log.d(logTag, "DiscoveryHelperTask was cancelled");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // After a cancel, AsyncTask calls onCancelled instead of this method, so the lock is
            // released in both callbacks.
            if(multicastLock != null){
                if(multicastLock.isHeld()){
                    multicastLock.release();
                    multicastLock = null;
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if(multicastLock != null){
                if(multicastLock.isHeld()){
                    multicastLock.release();
                    multicastLock = null;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // The application context is used to obtain the Wi-Fi service.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wm != null) {
                try {
                    multicastLock = wm.createMulticastLock("WireBoard");
                    multicastLock.acquire();
                } catch (Exception ex) {
                    Log.e(logTag, "Exception while trying to get multicast lock: " + ex.getMessage());
                }
            }
        }

    }

    //prefers unique local, site local and link local IPv6 addresses; IPv4 and public addresses are only used as fallback
 public static InetAddress getLocalAddress(boolean linkAddresses, boolean ipv6Only){
        // Keeps the first address of each kind found across all interfaces, skipping loopback.
        // Priority is unique local IPv6, site-local IPv6, link-local IPv6, other IPv4, then public
        // IPv6, and the last two only when linkAddresses is false.
        InetAddress ipv4Address = null;
        InetAddress ulaAddress = null;
        InetAddress siteLocalAddress = null;
        InetAddress publicAddress = null;
        InetAddress linkAddress = null;

        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();

                while(addresses.hasMoreElements()){
                    InetAddress address = addresses.nextElement();

                    if(!address.isLoopbackAddress() && address instanceof Inet6Address){
                        // A first byte of 0xfd marks a unique local address, e.g. fd12::1.
                        if(address.getAddress()[0] == (byte)0xfd){ //unique local address
                            if(ulaAddress == null){
                                ulaAddress = address;
                            }
                        }
                        else if(address.isSiteLocalAddress()){
                            if(siteLocalAddress == null) {
                                siteLocalAddress = address;
                            }
                        }
                        else if(address.getAddress()[0] == (byte)0xfe && ((address.getAddress()[1] & (byte)0xc0) == (byte)0x80)){ //is link local address
                            if(linkAddress == null) {
                                linkAddress = address;
                            }
                        }
                        else {
                            if (publicAddress == null) {
                                publicAddress = address;
                            }
                        }
                    }else if(!address.isLoopbackAddress() && address instanceof Inet4Address && !ipv6Only){
                        if(address.isSiteLocalAddress()){
                            // The first site-local IPv4 address found ends the search at once and
                            // wins over every IPv6 address, whatever linkAddresses is.
                            return address; //a site local IPv4 address is returned right away
                        }else{
                            if(ipv4Address == null) {
                                ipv4Address = address;
                            }
                        }
                    }
                }
            }

        } catch (SocketException ignored) {}

        // On a SocketException the addresses collected so far are still ranked here.
        if(ulaAddress != null){
            return ulaAddress;
        }else if(siteLocalAddress != null){
            return siteLocalAddress;
        }
        else if(linkAddress != null){
            return linkAddress;
        }
        else if(ipv4Address != null && !ipv6Only && !linkAddresses) {
            return ipv4Address;
        }
        else if(publicAddress != null && !linkAddresses) {
            return publicAddress;
        }else{
            return null;
        }
    }

    public boolean isRunning(){
        // Stays true after a cancel until the task reaches FINISHED.
        return discoveryTask != null && discoveryTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    public void start() {
        // An AsyncTask can run only once, so each start builds a new task.
        discoveryTask = new DiscoveryTask(context);
        // A dedicated single-thread executor keeps the endless loop off the shared serial
        // AsyncTask executor, where it would block other tasks. Its thread ends with the loop
        // once shut down.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        discoveryTask.executeOnExecutor(executor);
        executor.shutdown();

        Log.d(logTag, DiscoveryServer.class.getSimpleName()+" started");
    }

    public void stop() {
        if(isRunning()) {
            // Cancelling without interrupt lets the loop end at its next isCancelled check, after
            // a receive returns or times out.
            discoveryTask.cancel(false);

            try {
                // Cancellation, interruption and execution errors while waiting are ignored; only
                // a timeout is logged, and the reference is cleared either way.
                discoveryTask.get(1, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | CancellationException ignored) {
            } catch (TimeoutException e) {
                Log.e(logTag, "Failed to stop Task");
            }

            // Clearing the reference makes isRunning false so the next start creates a fresh task.
            discoveryTask = null;

            Log.d(logTag, DiscoveryServer.class.getSimpleName()+" stopped");
        }
    }
}
