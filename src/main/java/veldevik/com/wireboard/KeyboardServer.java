/*
 * Accepts TCP connections on the port from the settings, refuses peers outside local address
 * ranges, and makes a ClientConnection for each one that is left. Accepting runs on a thread of
 * its own that posts each socket to the main-thread handler, so the client list is only changed
 * there. The server is also the event listener of its connections: input from attached clients
 * goes to SessionCallbacks and is counted in StatsTracker, and capture requests go to
 * ScreenCaptureEncoder. The editor state given to broadcastSession is stored and sent again, with
 * the battery state, to each client when it attaches.
 */
package veldevik.com.wireboard;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;

import veldevik.com.wireboard.packet.ConfigPacket;
import veldevik.com.wireboard.packet.SendSession;
import veldevik.com.wireboard.packet.SendText;
import veldevik.com.wireboard.packet.SendTextPair;
import veldevik.com.wireboard.packet.TextPacket;

/**
 * Listens on the TCP port for desktop clients on the local network and keeps their connections.
 * Their input goes to the keyboard service, the focused editor goes out to them. Runs on the main
 * thread; only accepting waits on a thread of its own.
 */
public class KeyboardServer implements PeerEventListener, BatteryListener {
    private static final String logTag = "veldevik.com.wireboard.KeyboardServer";
    /**
     * Static, so ids keep counting across server instances in the same process.
     */
    private static int nextSessionId = 0;

    private final Context context;
    private final SessionCallbacks callbacks;
    private final TransferListener transferListener;
    private final Handler handler = new Handler();
    private final ScreenCaptureEncoder captureEncoder;
    private final StatsTracker stats;
    private final BatteryMonitor batteryMonitor;
    /**
     * Callbacks iterate over a copy, so a listener may remove itself while it is called.
     */
    private final LinkedList<ClientListener> listeners = new LinkedList<>();
    /**
     * Kept in the order clients connected. getActiveClient scans from the end, so the newest
     * attached client wins.
     */
    private final LinkedList<ClientConnection> clients = new LinkedList<>();
    private ServerSocket serverSocket;
    private int port;

    // The editor last broadcast, sent again to each client that attaches.
    private int sessionImeOptions;
    private int sessionInputType;
    private String sessionHint;
    private String sessionPackage;
    /**
     * A client that attaches before any broadcastSession gets an empty text and field id -1.
     * sessionPackage is then null, and requestIcon skips null.
     */
    private String sessionText = "";
    private int sessionCursor;
    private int sessionFieldId = -1;

    public KeyboardServer(Context context, SessionCallbacks callbacks, TransferListener transferListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.transferListener = transferListener;
        captureEncoder = new ScreenCaptureEncoder(context);
        stats = new StatsTracker(context);
        batteryMonitor = new BatteryMonitor(context, this);
    }

    /**
     * A peer outside loopback, site-local, link-local and unique local (fd00::/8) addresses is
     * refused.
     */
    public static boolean isLocalAddress(InetAddress address) {
        // A null address is refused. For IPv6, only the first byte is checked, so any address
        // starting with byte 0xfd passes.
        return address != null && (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
                || (address instanceof Inet6Address && address.getAddress()[0] == (byte) 0xfd));
    }

    public void startServer() {
        // isRunning only checks serverSocket, which stays null when binding failed, so a later
        // call tries again.
        if (isRunning()) return;
        listen();
        stats.setPeriodicSave(true);
    }

    /**
     * Listens anew on the port the settings give now; connected clients stay.
     */
    public void restartServer() {
        // The old socket is closed first so the port can be bound again. Its accept thread then
        // sees the closed socket and ends.
        closeListener();
        listen();
    }

    private void listen() {
        // Stored before binding, so getPort reports the port that was tried even when bind fails.
        port = SettingsUtil.getTcpPort(context);
        try {
            final ServerSocket listener = new ServerSocket();
            // Must be set before bind. It lets a restart bind the port while earlier connections
            // on it are still winding down.
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(port));
            // Assigned only after a successful bind.
            serverSocket = listener;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each thread holds its own socket, so after a restart the old thread ends on
                    // the closed old socket and never touches the new one.
                    acceptClients(listener);
                }
            }, "Wireboard listener " + port).start();
            Log.d(logTag, "Listening on port " + port);
        } catch (IOException e) {
            Log.e(logTag, "Cannot listen on port " + port + " - " + e.getMessage());
        }
    }

    private void acceptClients(ServerSocket listener) {
        // Closing the socket makes accept throw. The isClosed check ends the loop and keeps that
        // expected exception out of the log.
        while (!listener.isClosed()) {
            try {
                final Socket socket = listener.accept();
                if (!isLocalAddress(socket.getInetAddress())) {
                    Log.w(logTag, "Connection from public network address refused: " + socket.getInetAddress());
                    // Refused peers are closed at once and never get a ClientConnection or a
                    // session id.
                    socket.close();
                    continue;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        addClient(socket);
                    }
                });
            } catch (IOException e) {
                if (!listener.isClosed()) Log.w(logTag, "Accept failed - " + e.getMessage());
            }
        }
    }

    private void addClient(Socket socket) {
        int sessionId = ++nextSessionId;
        // The counter only passes 0 after wrapping round through negative values. For example,
        // from -1 the increment gives 0, which is skipped, and the client gets 1.
        if (sessionId == 0) sessionId = ++nextSessionId;
        ClientConnection client = new ClientConnection(context, socket, sessionId, this, transferListener);
        // Added before the hello arrives, so the list also holds clients that are not yet attached
        // or still owe the password.
        clients.add(client);
        client.start();
        Log.d(logTag, "Client connected from " + socket.getInetAddress() + " session " + sessionId);
    }

    private void closeListener() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {}
            serverSocket = null;
        }
    }

    public void shutdown() {
        closeListener();
        disconnectAll();
        captureEncoder.shutDown();
        batteryMonitor.stop();
        stats.setPeriodicSave(false);
        // Written only when the tracker holds unsaved changes.
        if (stats.dirty) stats.save();
    }

    public void disconnectAll() {
        // Iterates a copy, because close calls notifyDisconnected, which removes the client from
        // the list.
        for (ClientConnection client : new ArrayList<>(clients)) {
            client.close();
        }
    }

    public boolean isRunning() {
        return serverSocket != null;
    }

    public int getPort() {
        return port;
    }

    public void addListener(ClientListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(ClientListener listener) {
        listeners.remove(listener);
    }

    /**
     * Counts only attached clients. Sockets waiting for the hello or the password proof are left
     * out.
     */
    public int countActiveClients() {
        int count = 0;
        for (ClientConnection client : clients) {
            if (client.isAttached()) count++;
        }
        return count;
    }

    public boolean hasActiveClients() {
        return countActiveClients() > 0;
    }

    /**
     * The most recently attached client still attached, or null.
     */
    private ClientConnection getActiveClient() {
        for (int i = clients.size() - 1; i >= 0; i--) {
            if (clients.get(i).isAttached()) return clients.get(i);
        }
        return null;
    }

    public InetAddress getActiveAddress() {
        ClientConnection client = getActiveClient();
        return client != null ? client.getAddress() : null;
    }

    public InetAddress getBoundAddress() {
        ClientConnection client = getActiveClient();
        // The local end of the newest attached client's socket, which is the address it reached
        // this device on.
        return client != null ? client.getLocalAddress() : null;
    }

    public String getActiveName() {
        ClientConnection client = getActiveClient();
        return client != null ? client.getClientName() : null;
    }

    /**
     * True while an attached client speaks a protocol version below 2.
     */
    public boolean hasOutdatedClient() {
        for (ClientConnection client : clients) {
            // ClientConnection caps the version at 2, so this is true only for clients that
            // announced version 1.
            if (client.isAttached() && client.getProtocolVersion() < 2) return true;
        }
        return false;
    }

    public void broadcastText(String text, int cursor) {
        for (ClientConnection client : clients) {
            // Goes to every listed client, but sendPacket drops it for those not attached.
            client.sendPacket(new SendText(client.getProtocolVersion(), text, cursor), false);
        }
    }

    public void broadcastSession(int imeOptions, int inputType, String hint, String packageName, String text, int cursor, int fieldId) {
        // Stored even when no client is attached, so the next client to attach still gets this
        // editor.
        sessionImeOptions = imeOptions;
        sessionInputType = inputType;
        sessionHint = hint;
        sessionPackage = packageName;
        sessionText = text;
        sessionCursor = cursor;
        sessionFieldId = fieldId;
        for (ClientConnection client : clients) {
            if (client.isAttached()) sendSession(client);
        }
    }

    /**
     * The editor and, when it belongs to another app than the client last saw, that app's icon.
     */
    private void sendSession(ClientConnection client) {
        client.sendPacket(new SendSession(client.getProtocolVersion(), sessionImeOptions, sessionInputType,
                sessionHint, sessionPackage, sessionText, sessionCursor, sessionFieldId), false);
        // Loads an icon only when the package differs from the last one sent to this client.
        client.requestIcon(sessionPackage);
    }

    public void sendToFocusedClients(String plainText, String html) {
        for (ClientConnection client : clients) {
            // Focus is set by the client's ByteStatePacket (any nonzero state means focused).
            if (client.hasFocus()) client.sendPacket(new TextPacket(client.getProtocolVersion(), plainText, html), false);
        }
    }

    /**
     * Queues a shared file for the active client; without one it is closed.
     */
    public void sendFile(OutgoingFile file) {
        ClientConnection client = getActiveClient();
        if (client != null) {
            client.getUploadQueue().enqueue(file);
        } else {
            Log.w(logTag, "No client to send " + file.getFileName() + " to");
            // Closed here, so the caller must not use the file after a call with no client.
            file.close();
        }
    }

    public void sendTextPair(String text, String mimeType) {
        ClientConnection client = getActiveClient();
        if (client != null) client.sendPacket(new SendTextPair(client.getProtocolVersion(), text, mimeType), false);
    }

    /**
     * The user cancelled a file that session receives (fileId 0: all of them). False when no such
     * session is connected.
     */
    public boolean cancelReceive(int sessionId, int fileId) {
        for (ClientConnection client : clients) {
            // Stops at the first match, since session ids are unique among connected clients.
            if (client.getSessionId() == sessionId) {
                client.getReceiveManager().cancelFiles(fileId, true, false);
                return true;
            }
        }
        return false;
    }

    public void onCapturePermissionResult(boolean granted, Intent data) {
        captureEncoder.onPermissionResult(granted, data);
    }

    public void onOrientationChanged() {
        captureEncoder.onOrientationChanged();
    }

    final void performEditorAction() {
        // Each input action first reports activity to the transfer listener.
        transferListener.onIdle();
        callbacks.performEditorAction();
    }

    final void copyFromClient(String plainText, String html) {
        callbacks.copyFromClient(plainText, html);
    }

    @Override
    public void onBatteryChanged(byte batteryLevel, boolean plugged, boolean charging) {
        for (ClientConnection client : clients) {
            // Unattached clients are skipped by sendPacket returning false.
            client.sendPacket(new ConfigPacket(client.getProtocolVersion(), batteryLevel, plugged, charging), false);
        }
    }

    @Override
    public void notifyConnected(ClientConnection client) {
        Log.d(logTag, "Client attached: " + client.getClientName() + " version " + client.getProtocolVersion());
        // Attach has already been set when this runs, so the count passed to listeners includes
        // this client.
        for (ClientListener listener : new ArrayList<>(listeners)) {
            listener.onClientAdded(client.getSessionId(), client.getAddress());
            listener.onClientUpdated(true, countActiveClients(), client.getAddress());
        }
        sendSession(client);
        // Started on every attach. The first reading is sent only when the monitor already has a
        // valid level; otherwise the client waits for onBatteryChanged.
        batteryMonitor.start();
        if (batteryMonitor.hasValidLevel()) {
            client.sendPacket(new ConfigPacket(client.getProtocolVersion(), batteryMonitor.getLevelByte(), batteryMonitor.isPlugged(), batteryMonitor.isCharging()), false);
        }
    }

    @Override
    public void notifyDisconnected(ClientConnection client) {
        // Removed first, so countActiveClients below no longer includes this client.
        clients.remove(client);
        captureEncoder.allowRestart(client);
        transferListener.onDisplayLock(client.getSessionId(), false, false);
        // Still true here, because ClientConnection.close sets attached to false only after this
        // call. Listeners are told only about clients that had attached.
        if (client.isAttached()) {
            for (ClientListener listener : new ArrayList<>(listeners)) {
                listener.onClientUpdated(false, countActiveClients(), client.getAddress());
            }
        }
        // The monitor stops once no attached client is left.
        if (!hasActiveClients()) batteryMonitor.stop();
        Log.d(logTag, "Client disconnected, session " + client.getSessionId());
    }

    @Override
    public void notifyStateChanged(ClientConnection client, boolean passwordPending, boolean connected) {
        // Called with pending true after a hello that needs the password, and with false after a
        // wrong proof, hence the two log texts.
        Log.d(logTag, "Session " + client.getSessionId() + (passwordPending ? " waits for the password" : " refused"));
    }

    @Override
    public void notifyNameChanged(ClientConnection client, String lastName, String newName) {
        Log.d(logTag, "Client " + lastName + " is now " + newName);
        for (ClientListener listener : new ArrayList<>(listeners)) {
            listener.onClientUpdated(true, countActiveClients(), client.getAddress());
        }
    }

    @Override
    public void notifyText(ClientConnection client, String text, int position, int length) {
        transferListener.onIdle();
        // Counted in UTF-16 units, as given by String.length.
        stats.addCharacters(text.length());
        callbacks.insertText(text, position, length);
    }

    @Override
    public void notifyDeleteText(ClientConnection client, int position, int length) {
        transferListener.onIdle();
        callbacks.deleteText(position, length);
    }

    /**
     * A key press; modifier bit 1 is Shift.
     */
    @Override
    public void notifyKey(ClientConnection client, int keyCode, int modifiers, int cursor) {
        transferListener.onIdle();
        stats.recordKeyStroke();
        // Modifiers are passed on whole, and the lowest bit also becomes the Shift flag. For
        // example, 5 (binary 101) gives 5 & 1 = 1, so Shift is on; 4 gives 0, so Shift is off.
        callbacks.pressKey(keyCode, modifiers, cursor, (modifiers & 1) != 0);
    }

    @Override
    public void notifyLaunchApp(ClientConnection client, String packageName, int fieldId) {
        transferListener.onIdle();
        callbacks.launchApp(packageName, fieldId);
    }

    @Override
    public void notifyFileReceived(ClientConnection client, IncomingFile file) {
        stats.addDownloadedFile(file.getSize());
    }

    @Override
    public void notifyFileSent(ClientConnection client, OutgoingFile file) {
        stats.addUploadedFile(file.getSize());
    }

    @Override
    public void notifyCaptureRequest(ClientConnection client, byte quality) {
        // The quality is the index carried by the client's FlagsPacket.
        captureEncoder.requestCapture(client, quality);
    }

    @Override
    public void notifyRecording(ClientConnection client, boolean recording) {
        captureEncoder.setClientRecording(client, recording);
    }

    @Override
    public void notifyCaptureStopped(ClientConnection client) {
        // A FlagsPacket without video removes the client from the capture.
        captureEncoder.removeClient(client);
    }

    @Override
    public void notifyDisplayLock(ClientConnection client, boolean enabled, boolean bright) {
        transferListener.onDisplayLock(client.getSessionId(), enabled, bright);
    }
}
