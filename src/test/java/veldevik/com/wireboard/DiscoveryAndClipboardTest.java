/*
 * Robolectric tests that drive the running input service from outside over loopback. UDP discovery
 * datagrams go to port 52946, and TCP frames go through DesktopClient for clipboard sync and the
 * password handshake. Each test starts a Phone in setUp and stops it in tearDown, which also
 * resets the password preference and the stored secret. The password tests build the client side
 * of the proof themselves: PBKDF2 over the password and the device's salt, then AES-CBC over the
 * challenge. Any mismatch with the device's own derivation therefore shows up as a refused client.
 */
package veldevik.com.wireboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Discovery over UDP, the clipboard both ways, and the connection password, as a desktop client
 * of one's own making meets them over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryAndClipboardTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        // A fresh Phone per test, so clients, focus and clipboard state never carry over from one
        // test to the next.
        phone = Phone.start();
    }

    @After
    public void tearDown() {
        phone.stop();
        // Resets what the password tests change: the preference flag and SharedSecretStore's key,
        // whose cleared state is then saved.
        requirePassword(false);
        SharedSecretStore.clear();
        SharedSecretStore.saveSecret(context, false);
    }

    private void requirePassword(boolean on) {
        // commit writes synchronously, unlike apply, so the very next discovery request or hello
        // already sees the new value.
        context.getSharedPreferences("veldevik.com.wireboard_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("pref_requirepw", on).commit();
    }

    // --- discovery ---

    /** Sends the datagram and returns the reply's body after the header, or null after the timeout. */
    private static ByteBuffer ask(DatagramSocket socket, byte[] datagram, int timeout) throws Exception {
        // With a timeout, receive ends in SocketTimeoutException instead of blocking forever when
        // the device stays silent.
        socket.setSoTimeout(timeout);
        socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), 52946));
        // 1024 bytes is ample for a discovery reply. A longer datagram would be cut to the buffer
        // by DatagramSocket.
        byte[] buffer = new byte[1024];
        DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
        try {
            socket.receive(reply);
        } catch (SocketTimeoutException e) {
            return null;
        }
        // Only the received length is wrapped, so passwordFlag's final hasRemaining check catches
        // any trailing bytes.
        ByteBuffer body = ByteBuffer.wrap(buffer, 0, reply.getLength()).order(ByteOrder.LITTLE_ENDIAN);
        // Reply header: the 11594 magic, a length equal to the datagram minus its five header
        // bytes, and opcode 2. The buffer is returned positioned just past it.
        assertEquals(11594, body.getShort());
        assertEquals(reply.getLength() - 5, body.getShort());
        assertEquals(2, body.get());
        return body;
    }

    /**
     * Six bytes: magic, a body length of 1, opcode 1 and a single version byte. With magic 11594
     * and version 1 this is the valid request; another magic makes a malformed one.
     */
    private static byte[] request(int magic, int version) {
        return ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) magic).putShort((short) 1).put((byte) 1).put((byte) version).array();
    }

    /** The discovery task binds its socket on a thread of its own: ask until it answers. */
    private static ByteBuffer askValid(DatagramSocket socket) throws Exception {
        ByteBuffer reply = null;
        // Up to eight tries of one second each, so the test waits about eight seconds at most for
        // the discovery socket to be bound.
        for (int i = 0; i < 8 && reply == null; i++) reply = ask(socket, request(11594, 1), 1000);
        assertNotNull("no discovery reply", reply);
        return reply;
    }

    /**
     * Walks the whole reply body and checks every field except the flag, which is returned. The
     * fields are a leading 1, the address type and address, the port, the device name, the flag,
     * two 1 bytes and the GUID.
     */
    private int passwordFlag(ByteBuffer reply) {
        assertEquals(1, reply.get());
        int type = reply.get();
        assertTrue("address type " + type, type >= 0 && type <= 2);
        // Skips the address bytes: none for type 0, four for type 1 and sixteen for type 2.
        reply.position(reply.position() + (type == 0 ? 0 : type == 1 ? 4 : 16));
        // Masking with 0xffff reads the port as unsigned. A port of 50000, read as the short
        // -15536, compares as 50000.
        assertEquals(phone.service.server.getPort(), reply.getShort() & 0xffff);
        assertEquals(FormatUtils.getDeviceName(), PacketCodec.readString(reply));
        byte flag = reply.get();
        assertEquals(1, reply.get());
        assertEquals(1, reply.get());
        assertEquals(SharedSecretStore.getOrCreateGuid(context), reply.getInt());
        assertFalse(reply.hasRemaining());
        return flag;
    }

    @Test
    public void discoveryReplyCarriesPortNameGuidAndPasswordFlag() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // The flag is 0 while the preference is off and 1 once it is on. The same socket asks
            // both times.
            assertEquals(0, passwordFlag(askValid(socket)));
            requirePassword(true);
            assertEquals(1, passwordFlag(askValid(socket)));
        }
    }

    @Test
    public void malformedDatagramsAreNotAnswered() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // A valid exchange first proves the task is listening, so a later null means the
            // datagram was refused rather than sent too early.
            askValid(socket);
            assertNull("bad magic answered", ask(socket, request(11595, 1), 1000));
            // Keeps the five header bytes, which still announce one body byte, and drops the
            // version byte itself.
            byte[] headerOnly = new byte[5];
            System.arraycopy(request(11594, 1), 0, headerOnly, 0, 5);
            assertNull("datagram without its version byte answered", ask(socket, headerOnly, 1000));
        }
    }

    // --- clipboard ---

    private ClipboardManager clipboard() {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static void focus(DesktopClient client, int state) throws Exception {
        // Opcode 64 with one state byte. The tests send 1 to make a client focused and 0 to take
        // focus away.
        client.send(64, DesktopClient.body().put((byte) state));
    }

    /** Sends the client's clipboard and waits until it is the phone's. */
    private void copyFrom(DesktopClient client, String plain, String html) throws Exception {
        // Opcode 36 carries the plain text, then the HTML. waitUntil keeps the main looper
        // running, because the device applies the clip there.
        client.send(36, DesktopClient.string(DesktopClient.string(DesktopClient.body(), plain), html));
        DesktopClient.waitUntil(() -> clipboard().hasPrimaryClip()
                && plain.equals(String.valueOf(clipboard().getPrimaryClip().getItemAt(0).getText())));
    }

    @Test
    public void clientCopyLandsInPhoneClipboardAndIsNotSentBack() throws Exception {
        DesktopClient client = phone.attach("Desk");
        focus(client, 1);
        copyFrom(client, "from desk", "<b>from desk</b>");
        assertEquals("<b>from desk</b>", clipboard().getPrimaryClip().getItemAt(0).getHtmlText());
        // settle runs the looper for about 200 ms (40 rounds of 5 ms). No frame 36 in that time
        // means the client's own clip was not echoed back.
        DesktopClient.settle();
        assertNull(client.take(36));
    }

    @Test
    public void localCopyReachesOnlyFocusedClients() throws Exception {
        DesktopClient away = phone.attach("Away");
        // Away gains focus and then loses it. Its copy comes after both focus frames on the same
        // connection, so waiting for it gives a point after they were sent.
        focus(away, 1);
        focus(away, 0);
        copyFrom(away, "b", "");
        DesktopClient focused = phone.attach("Focused");
        focus(focused, 1);
        copyFrom(focused, "a", "");

        // A copy made on the phone itself, with plain and HTML parts.
        clipboard().setPrimaryClip(ClipData.newHtmlText("test", "local", "<i>local</i>"));
        DesktopClient.Frame text = focused.await(36);
        // The focused client reads the plain text first and then the HTML, in the same order as
        // the client's own opcode 36.
        assertEquals("local", text.readString());
        assertEquals("<i>local</i>", text.readString());
        DesktopClient.settle();
        // After the same settle window, the unfocused client has still received nothing.
        assertNull(away.take(36));
    }

    // --- password ---

    private static final String PASSWORD = "correct horse";

    /**
     * Turns the requirement on and derives and saves the device key from PASSWORD. proveWith then
     * succeeds only when given the same string.
     */
    private void setPassword() {
        requirePassword(true);
        SharedSecretStore.deriveKey(PASSWORD.toCharArray());
        SharedSecretStore.saveSecret(context, false);
    }

    /** Says hello and answers the challenge as a desktop client would, with the given password. */
    private DesktopClient proveWith(String password, String sneak) throws Exception {
        DesktopClient client = phone.connect();
        DesktopClient.Frame answer = client.hello(2, "Desk");
        // The answer starts with an int, then the 64-bit challenge, the device name and the Base64
        // salt.
        answer.body.getInt();
        long challenge = answer.body.getLong();
        assertEquals(FormatUtils.getDeviceName(), answer.readString());
        byte[] salt = Base64.getDecoder().decode(answer.readString());
        assertEquals(16, salt.length);
        // Messages before the proof are dropped.
        client.send(21, DesktopClient.string(DesktopClient.body(), sneak).putInt(0).putInt(sneak.length()));
        DesktopClient.settle();
        assertEquals(0, phone.service.server.countActiveClients());
        assertNull(client.take(13));

        // PBKDF2 with HMAC-SHA256, 50000 iterations and a 256-bit key, over the UTF-8 password and
        // the device's salt.
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(password.getBytes(StandardCharsets.UTF_8), salt, 50000);
        byte[] key = ((KeyParameter) generator.generateDerivedParameters(256)).getKey();
        // A fresh random IV for each proof, sent along with it.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // 256 bytes is sixteen AES blocks, so NoPadding accepts it. The challenge fills the first
        // eight bytes, little-endian, and zeros fill the rest.
        byte[] proof = cipher.doFinal(ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN).putLong(challenge).array());
        // Opcode 48 body: a leading 2, then salt, IV and proof, each written by
        // PacketCodec.writeBytes.
        ByteBuffer body = DesktopClient.body().put((byte) 2);
        PacketCodec.writeBytes(salt, body);
        PacketCodec.writeBytes(iv, body);
        PacketCodec.writeBytes(proof, body);
        client.send(48, body);
        return client;
    }

    @Test
    public void rightPasswordAttachesTheClient() throws Exception {
        setPassword();
        DesktopClient client = proveWith(PASSWORD, "sneak");
        // Frame 13 arrives only once the proof is accepted, and the client then counts as active.
        client.await(13);
        assertEquals(1, phone.service.server.countActiveClients());
        client.send(21, DesktopClient.string(DesktopClient.body(), "ok").putInt(0).putInt(2));
        DesktopClient.waitUntil(() -> phone.field.getText().toString().contains("ok"));
        // An exact match also shows that the earlier "sneak" text never reached the field.
        assertEquals("ok", phone.field.getText().toString());
    }

    @Test
    public void wrongPasswordIsRefusedAndDisconnected() throws Exception {
        setPassword();
        DesktopClient client = proveWith("wrong horse", "sneak");
        // The refusal is frame 8 with a first byte of 1. The device then closes the socket, and
        // the client is never counted or sent frame 13.
        assertEquals(1, client.await(8).body.get());
        DesktopClient.waitUntil(() -> client.closedByDevice);
        assertEquals(0, phone.service.server.countActiveClients());
        assertNull(client.take(13));
    }

    @Test
    public void withoutTheSettingAClientIsAttachedWithoutProof() throws Exception {
        // A key exists but the setting is off. The hello answer then carries an empty salt string,
        // and frame 13 follows without any proof.
        SharedSecretStore.deriveKey(PASSWORD.toCharArray());
        SharedSecretStore.saveSecret(context, false);
        DesktopClient client = phone.connect();
        DesktopClient.Frame answer = client.hello(2, "Desk");
        answer.body.getInt();
        answer.body.getLong();
        answer.readString();
        assertEquals("", answer.readString());
        client.await(13);
        assertEquals(1, phone.service.server.countActiveClients());
    }
}
