package veldevik.com.wireboard;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import veldevik.com.wireboard.packet.ByteCommandPacket;
import veldevik.com.wireboard.packet.ByteStatePacket;
import veldevik.com.wireboard.packet.ConfirmPacket;
import veldevik.com.wireboard.packet.EncryptionKeyPacket;
import veldevik.com.wireboard.packet.ExtendedPacket;
import veldevik.com.wireboard.packet.FlagsPacket;
import veldevik.com.wireboard.packet.NamedValuePacket;
import veldevik.com.wireboard.packet.Packet;
import veldevik.com.wireboard.packet.PacketFragment;
import veldevik.com.wireboard.packet.PingPacket;
import veldevik.com.wireboard.packet.ReceiveData;
import veldevik.com.wireboard.packet.ReceiveInfo;
import veldevik.com.wireboard.packet.ReceiveRange;
import veldevik.com.wireboard.packet.ReceiveRegion;
import veldevik.com.wireboard.packet.ReceiveText;
import veldevik.com.wireboard.packet.ReceiveToggle;
import veldevik.com.wireboard.packet.SendFileData;
import veldevik.com.wireboard.packet.SessionPacket;
import veldevik.com.wireboard.packet.SetIntPacket;
import veldevik.com.wireboard.packet.TextPacket;
import veldevik.com.wireboard.packet.ToggleStatusPacket;

/**
 * One client on its TCP socket. Frames are read on a background thread and handled on the main
 * thread; packets go out through a writer thread. The client's first message must be a hello
 * (ReceiveInfo); it is attached once that came, and, with a password required, once it proved the
 * password. Events go to the server through PeerEventListener.
 */
public class ClientConnection {
    private static final String logTag = "veldevik.com.wireboard.ClientConnection";
    /**
     * Queued after the last packet so the writer closes the socket once everything before it went
     * out.
     */
    private static final ByteBuffer[] CLOSE = new ByteBuffer[0];

    private final Context context;
    private final Socket socket;
    private final int sessionId;
    private final KeyboardServer server;
    private final Handler handler = new Handler();
    private final LinkedBlockingQueue<ByteBuffer[]> writeQueue = new LinkedBlockingQueue<>(64);
    private final HashMap<Integer, List<PacketFragment>> fragments = new HashMap<>();
    private final ReceiveManager receiveManager;
    private final UploadQueue uploadQueue;

    private volatile byte protocolVersion = 0;
    private volatile boolean attached = false;
    private volatile boolean closed = false;
    private boolean passwordPending = false;
    private boolean focused = false;
    private long challenge;
    private String clientName;
    private String iconPackage;

    /**
     * Runs on the main thread, since the managers post to its handler.
     */
    ClientConnection(Context context, Socket socket, int sessionId, KeyboardServer server, TransferListener listener) {
        this.context = context;
        this.socket = socket;
        this.sessionId = sessionId;
        this.server = server;
        receiveManager = new ReceiveManager(context, this, listener);
        uploadQueue = new UploadQueue(this, listener);
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                readFrames();
            }
        }, "Wireboard reader " + sessionId).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeFrames();
            }
        }, "Wireboard writer " + sessionId).start();
    }

    private void readFrames() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            byte[] header = new byte[5];
            while (!closed) {
                in.readFully(header);
                final Packet frame = new Packet(header);
                if (!frame.isValid()) {
                    // Without a valid header the stream cannot be followed any further.
                    Log.w(logTag, "Closing connection: " + frame.getError());
                    break;
                }
                final byte[] body = new byte[frame.getSize()];
                in.readFully(body);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!closed) handlePacket(frame.decode(body, protocolVersion));
                    }
                });
            }
        } catch (IOException e) {
            Log.d(logTag, "Connection " + sessionId + " ended - " + e.getMessage());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    private void writeFrames() {
        try {
            OutputStream out = socket.getOutputStream();
            while (true) {
                ByteBuffer[] frames = writeQueue.take();
                if (frames == CLOSE) break;
                for (ByteBuffer frame : frames) {
                    out.write(frame.array(), frame.arrayOffset() + frame.position(), frame.remaining());
                }
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            Log.d(logTag, "Writer " + sessionId + " ended - " + e.getMessage());
        } finally {
            // The reader then ends too and closes this connection on the main thread.
            closeSocket();
        }
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException ignored) {}
    }

    /**
     * Packets that failed to decode are dropped; so is everything before the hello, which decode
     * refuses at version 0, and everything but the password proof before the client is attached.
     */
    final void handlePacket(Packet packet) {
        if (!packet.isValid()) {
            Log.w(logTag, "Dropped packet from " + getClientName() + ": " + packet.getError());
        } else if (packet instanceof ReceiveInfo) {
            onHello((ReceiveInfo) packet);
        } else if (packet instanceof PacketFragment) {
            onFragment((PacketFragment) packet);
        } else if (packet instanceof EncryptionKeyPacket) {
            onPasswordProof((EncryptionKeyPacket) packet);
        } else if (!attached) {
            Log.w(logTag, "Dropped packet from client that is not attached");
        } else if (packet instanceof ReceiveText) {
            ReceiveText text = (ReceiveText) packet;
            server.notifyText(this, text.getText(), text.getPosition(), text.getLength());
        } else if (packet instanceof ReceiveRange) {
            server.notifyDeleteText(this, ((ReceiveRange) packet).getPosition(), ((ReceiveRange) packet).getLength());
        } else if (packet instanceof ReceiveRegion) {
            ReceiveRegion key = (ReceiveRegion) packet;
            server.notifyKey(this, key.getKeyCode(), key.getModifiers(), key.getCursor());
        } else if (packet instanceof NamedValuePacket) {
            server.notifyLaunchApp(this, ((NamedValuePacket) packet).getLabel(), ((NamedValuePacket) packet).getValue());
        } else if (packet instanceof ConfirmPacket) {
            server.performEditorAction();
        } else if (packet instanceof TextPacket) {
            server.copyFromClient(((TextPacket) packet).getPlainText(), ((TextPacket) packet).getHtml());
        } else if (packet instanceof ByteStatePacket) {
            focused = ((ByteStatePacket) packet).getState() != 0;
        } else if (packet instanceof ToggleStatusPacket) {
            server.notifyDisplayLock(this, ((ToggleStatusPacket) packet).isEnabled(), ((ToggleStatusPacket) packet).isLocked());
        } else if (packet instanceof FlagsPacket) {
            FlagsPacket capture = (FlagsPacket) packet;
            if (capture.isVideo()) server.notifyCaptureRequest(this, (byte) capture.getIndex());
            else server.notifyCaptureStopped(this);
        } else if (packet instanceof ReceiveToggle) {
            server.notifyRecording(this, ((ReceiveToggle) packet).isEnabled());
        } else if (packet instanceof SessionPacket) {
            String lastName = clientName;
            clientName = ((SessionPacket) packet).getHostName();
            server.notifyNameChanged(this, lastName, clientName);
        } else if (packet instanceof ExtendedPacket) {
            onFileNotice((ExtendedPacket) packet);
        } else if (packet instanceof ReceiveData) {
            ReceiveData offer = (ReceiveData) packet;
            receiveManager.startReceive(offer.getFileName(), offer.getMimeType(), offer.getFileSize(), offer.getFileId());
        } else if (packet instanceof SendFileData) {
            SendFileData data = (SendFileData) packet;
            receiveManager.onFileData(data.getFileId(), data.getOffset(), ByteBuffer.wrap(data.getData()));
        } else if (!(packet instanceof PingPacket)) {
            Log.d(logTag, "Unhandled packet " + packet.getClass().getSimpleName() + " dropped");
        }
    }

    /**
     * The device answers with its name, the session id and a challenge; with a password required
     * it also sends the password's salt (Base64) as the session token and waits for the proof.
     */
    private void onHello(ReceiveInfo info) {
        if (protocolVersion != 0) {
            Log.w(logTag, "Repeated hello ignored");
            return;
        }
        if (info.getVersion() < 1) {
            Log.w(logTag, "Client protocol version unsupported (" + info.getVersion() + ")");
            close();
            return;
        }
        protocolVersion = (byte) Math.min(info.getVersion(), 2);
        clientName = info.getName();
        passwordPending = SharedSecretStore.isSecretEnabled(context) && SharedSecretStore.hasSecret(context);
        challenge = new SecureRandom().nextLong();
        String token = passwordPending ? Base64.encodeToString(SharedSecretStore.getSalt(context), Base64.NO_WRAP) : "";
        sendPacket(new SessionPacket(protocolVersion, FormatUtils.getDeviceName(), token, challenge, sessionId), true);
        if (passwordPending) {
            server.notifyStateChanged(this, true, false);
        } else {
            attach();
        }
    }

    /**
     * A right proof attaches the client; a wrong one gets ByteCommandPacket 1 and the connection is
     * closed.
     */
    private void onPasswordProof(EncryptionKeyPacket proof) {
        if (!passwordPending) {
            Log.w(logTag, "Unexpected password proof dropped");
            return;
        }
        passwordPending = false;
        if (proof.getKeyType() == EncryptionKeyPacket.TYPE_SECURE
                && Arrays.equals(proof.getSalt(), SharedSecretStore.getSalt(context))
                && MessageDigest.isEqual(proof.getProof(), passwordProof(SharedSecretStore.getSecretKey(context), proof.getIv(), challenge))) {
            attach();
        } else {
            Log.w(logTag, "Wrong password from " + getAddress());
            sendPacket(new ByteCommandPacket(protocolVersion, (byte) 1), true);
            server.notifyStateChanged(this, false, false);
            close();
        }
    }

    /**
     * The proof: 256 bytes, the challenge (8 bytes, little-endian) and zeros, encrypted with
     * AES-256-CBC under the key derived from the password and the client's IV.
     */
    static byte[] passwordProof(byte[] key, byte[] iv, long challenge) {
        byte[] block = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN).putLong(challenge).array();
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            Log.e(logTag, "Cannot compute password proof - " + e.getMessage());
            return new byte[0];
        }
    }

    private void attach() {
        attached = true;
        server.notifyConnected(this);
    }

    private void onFragment(PacketFragment fragment) {
        List<PacketFragment> parts = fragments.get(fragment.getMessageId());
        if (parts == null) {
            parts = new ArrayList<>();
            fragments.put(fragment.getMessageId(), parts);
        }
        parts.add(fragment);
        if (parts.size() == fragment.getCount()) {
            fragments.remove(fragment.getMessageId());
            handlePacket(PacketFragment.join(parts, protocolVersion));
        }
    }

    /**
     * Flagged notices answer the device's own offers; the others cancel a file the client sends.
     */
    private void onFileNotice(ExtendedPacket notice) {
        if (notice.isFlagged()) {
            uploadQueue.onClientResponse(notice.getFileId(), notice.isCancel(), notice.isAccept());
        } else if (notice.isCancel()) {
            receiveManager.cancelFiles(notice.getFileId(), false, true);
        }
    }

    /**
     * Queues the packet for the writer. Before the client is attached only packets marked
     * beforeAttach go out. Returns false when closed, not attached, or the queue is full.
     */
    public boolean sendPacket(Packet packet, boolean beforeAttach) {
        if (closed || !(attached || beforeAttach)) return false;
        ByteBuffer[] frames = packet.encode();
        return frames != null && writeQueue.offer(frames);
    }

    /**
     * Called from the upload task's thread. While the writer is busy it waits up to a second per
     * try, and gives up when the task is cancelled.
     */
    public boolean sendFileData(SendFileData packet, AsyncTask task, int maxTries) {
        ByteBuffer[] frames = packet.encode();
        if (frames == null) return false;
        for (int i = 0; i < maxTries && !task.isCancelled() && attached && !closed; i++) {
            try {
                if (writeQueue.offer(frames, 1, TimeUnit.SECONDS)) return true;
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public boolean sendNotification(int fileId, boolean upload, String error) {
        return sendPacket(new ExtendedPacket(protocolVersion, fileId, (byte) 2, upload, error), false);
    }

    public boolean sendRequest(int fileId) {
        return sendPacket(new ExtendedPacket(protocolVersion, fileId, (byte) 1, false, ""), false);
    }

    public boolean sendFileInfo(String fileName, String mimeType, long size, int fileId) {
        return sendPacket(new ReceiveData(protocolVersion, fileName, mimeType, size, fileId), false);
    }

    public boolean sendDeviceEvent(byte status, int code) {
        return sendPacket(new SetIntPacket(protocolVersion, status, code), false);
    }

    public void reportFileReceived(IncomingFile file) {
        server.notifyFileReceived(this, file);
    }

    public void reportFileSent(OutgoingFile file) {
        server.notifyFileSent(this, file);
    }

    /**
     * Sends the package's icon unless it was the last one sent to this client.
     */
    void requestIcon(String packageName) {
        if (packageName != null && !packageName.equals(iconPackage)) {
            iconPackage = packageName;
            new IconLoadTask(this, context).execute(packageName);
        }
    }

    /**
     * Closes the managers, lets the writer send what is queued and close the socket, and tells the
     * server. Runs on the main thread.
     */
    void close() {
        if (closed) return;
        closed = true;
        receiveManager.close();
        uploadQueue.close();
        if (!writeQueue.offer(CLOSE)) closeSocket();
        server.notifyDisconnected(this);
        attached = false;
    }

    UploadQueue getUploadQueue() {
        return uploadQueue;
    }

    ReceiveManager getReceiveManager() {
        return receiveManager;
    }

    public int getSessionId() {
        return sessionId;
    }

    public byte getProtocolVersion() {
        return protocolVersion;
    }

    public String getClientName() {
        return clientName;
    }

    public boolean isAttached() {
        return attached;
    }

    boolean hasFocus() {
        return focused;
    }

    InetAddress getAddress() {
        return socket.getInetAddress();
    }

    InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }
}
