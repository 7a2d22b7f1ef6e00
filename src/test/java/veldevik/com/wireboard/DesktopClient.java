package veldevik.com.wireboard;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import veldevik.com.wireboard.packet.Packet;

/**
 * Plays the desktop client over loopback: writes frames in the wire format and collects the
 * device's frames (fragments joined) on a thread of its own. Waiting runs the main looper, where
 * the device handles what it reads.
 */
class DesktopClient implements Closeable {
    static class Frame {
        final byte opcode;
        final ByteBuffer body;

        Frame(byte opcode, byte[] body) {
            this.opcode = opcode;
            this.body = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        }

        /** Decodes the frame with the project's own Packet.decode. */
        Packet decode(int version) {
            byte[] header = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) 11594).putShort((short) body.capacity()).put(opcode).array();
            return new Packet(header).decode(body.array(), (byte) version);
        }

        String readString() {
            return PacketCodec.readString(body);
        }
    }

    final Socket socket;
    private final OutputStream out;
    private final List<Frame> frames = new ArrayList<>();
    volatile boolean closedByDevice;

    DesktopClient(int port) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        out = socket.getOutputStream();
        Thread reader = new Thread(this::readLoop);
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] header = new byte[5];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                h.getShort();
                byte[] body = new byte[h.getShort()];
                byte opcode = h.get();
                in.readFully(body);
                if (opcode == 5) {
                    ByteBuffer f = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                    f.getInt();
                    int number = f.getInt(), count = f.getInt();
                    opcode = f.get();
                    joined.write(body, 13, body.length - 13);
                    if (number + 1 < count) continue;
                    body = joined.toByteArray();
                    joined.reset();
                }
                synchronized (frames) {
                    frames.add(new Frame(opcode, body));
                }
            }
        } catch (IOException e) {
            closedByDevice = true;
        }
    }

    static ByteBuffer body() {
        return ByteBuffer.allocate(70000).order(ByteOrder.LITTLE_ENDIAN);
    }

    static ByteBuffer string(ByteBuffer body, String text) {
        PacketCodec.writeString(text, body);
        return body;
    }

    /** Sends one frame: magic, body length, opcode, body (the bytes written into body so far). */
    void send(int opcode, ByteBuffer body) throws IOException {
        ByteBuffer frame = ByteBuffer.allocate(5 + body.position()).order(ByteOrder.LITTLE_ENDIAN);
        frame.putShort((short) 11594).putShort((short) body.position()).put((byte) opcode);
        frame.put(body.array(), 0, body.position());
        out.write(frame.array());
        out.flush();
    }

    /** Hello (opcode 3) and the device's answer, a SessionPacket (opcode 32). */
    Frame hello(int version, String name) throws IOException {
        send(3, string(body().put((byte) version), name));
        return await(32);
    }

    /** The first frame with this opcode not taken yet; frames of other opcodes stay. */
    Frame await(int opcode) {
        Frame[] found = new Frame[1];
        waitUntil(() -> (found[0] = take(opcode)) != null);
        return found[0];
    }

    Frame take(int opcode) {
        synchronized (frames) {
            for (Iterator<Frame> it = frames.iterator(); it.hasNext(); ) {
                Frame frame = it.next();
                if (frame.opcode == (byte) opcode) {
                    it.remove();
                    return frame;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) fail("Timed out waiting");
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for a while, for things that must not happen. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
