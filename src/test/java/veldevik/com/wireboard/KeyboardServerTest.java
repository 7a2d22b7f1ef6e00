/*
 * Drives the keyboard service end to end under Robolectric. Each test starts a fresh Phone on a
 * free port and connects DesktopClient sockets over loopback. It sends opcode frames, then waits
 * for the effect on the phone's test field, clipboard, keyboard view, package manager or local
 * broadcasts, or for reply frames on the socket. Most tests attach with a hello first, because
 * frames sent before it are dropped. Waits poll through DesktopClient.waitUntil, since the server
 * handles frames off the test thread.
 */
package veldevik.com.wireboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.E;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;

/**
 * The keyboard server as a desktop client meets it over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardServerTest {
    /**
     * Built fresh in setUp and stopped in tearDown, so no client, listener or field text carries
     * over from one test to the next.
     */
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Phone.start();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /**
     * Sends opcode 21 with the text followed by two ints, position and length. The tests pass 0
     * and the text's length, and the field then holds exactly that text.
     */
    private void type(DesktopClient client, String text, int position, int length) throws Exception {
        ByteBuffer body = DesktopClient.string(DesktopClient.body(), text);
        client.send(21, body.putInt(position).putInt(length));
    }

    private void waitForText(String text) {
        // Polls because the frame is handled off the test thread; the match is exact, so leftover
        // or doubled text keeps the wait going.
        DesktopClient.waitUntil(() -> phone.field.getText().toString().equals(text));
    }

    @Test
    public void typedTextReachesTheFocusedField() throws Exception {
        DesktopClient client = phone.attach("Desk");
        type(client, "abc", 0, 3);
        waitForText("abc");
    }

    @Test
    public void messageLongerThanOneFrameArrivesInFragments() throws Exception {
        DesktopClient client = phone.attach("Desk");
        StringBuilder html = new StringBuilder();
        while (html.length() < 40000) html.append("<b>wireboard</b> ");
        ByteBuffer body = DesktopClient.string(DesktopClient.string(DesktopClient.body(), "wireboard"), html.toString());
        // Each fragment carries a 13-byte header (three ints and one byte, built below), so a
        // slice holds 32762 - 13 = 32749 payload bytes.
        int sliceSize = 32762 - 13;
        // Ceiling division. The html alone is 40001 characters (2353 repeats of the 17-character
        // snippet), more than one slice, so count is at least 2.
        int count = (body.position() + sliceSize - 1) / sliceSize;
        for (int i = 0; i < count; i++) {
            int from = i * sliceSize, length = Math.min(sliceSize, body.position() - from);
            // Header: 7, this fragment's index, the fragment count and the byte 36, then the
            // slice. The last slice takes only what is left of the body.
            ByteBuffer fragment = DesktopClient.body().putInt(7).putInt(i).putInt(count).put((byte) 36);
            client.send(5, fragment.put(body.array(), from, length));
        }
        ClipboardManager clipboard = (ClipboardManager) phone.service.getSystemService(Context.CLIPBOARD_SERVICE);
        // Passes only once the reassembled html has landed whole as the primary clip's html text.
        DesktopClient.waitUntil(() -> clipboard.hasPrimaryClip()
                && html.toString().equals(clipboard.getPrimaryClip().getItemAt(0).getHtmlText()));
    }

    @Test
    public void keyboardViewShowsTheConnection() throws Exception {
        View view = phone.service.onCreateInputView();
        ImageView status = view.findViewById(R.id.imgStatus);
        DesktopClient client = phone.attach("Desk");
        // Attaching already swapped the status image to the connected icon; closing the socket
        // must swap it back, which the wait below watches.
        assertEquals(R.mipmap.wireboard_conneted, shadowOf(status.getDrawable()).getCreatedFromResId());
        client.close();
        DesktopClient.waitUntil(() -> shadowOf(status.getDrawable()).getCreatedFromResId() == R.mipmap.wireboard_notconneted);
    }

    @Test
    public void deleteKeyAndDeleteRangeEditTheField() throws Exception {
        DesktopClient client = phone.attach("Desk");
        type(client, "abcd", 0, 4);
        waitForText("abcd");
        // Opcode 11 with 2, 0, 4 takes the last character off abcd.
        client.send(11, DesktopClient.body().putInt(2).putInt(0).putInt(4));
        waitForText("abc");
        // Opcode 10 with position 1 and length 1 removes the b, leaving ac.
        client.send(10, DesktopClient.body().putInt(1).putInt(1));
        waitForText("ac");
        // More than remains after the position: the client gets the text as it is after the delete.
        client.send(10, DesktopClient.body().putInt(1).putInt(5));
        assertEquals("a", client.await(14).readString());
    }

    @Test
    public void clientOutOfStepGetsTheWholeText() throws Exception {
        DesktopClient client = phone.attach("Desk");
        type(client, "abc", 0, 3);
        waitForText("abc");
        // No selection update answers the insert under Robolectric, so the check runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        DesktopClient.Frame text = client.await(14);
        assertEquals("abc", text.readString());
        // The int after the text is 3, the end of abc.
        assertEquals(3, text.body.getInt());
    }

    @Test
    public void premiumChangeDropsEveryClient() throws Exception {
        DesktopClient client = phone.attach("Desk");
        WireboardApplication app = (WireboardApplication) RuntimeEnvironment.getApplication();
        // Records a purchase in the test billing client. Feeding its history to the app flips the
        // premium state, and the server then closes every attached socket.
        BillingClient.recordPurchaseForTest("p2019", 1);
        try {
            BillingClient billing = new BillingClient();
            billing.connect();
            app.onPurchaseHistoryResponse(billing.queryPurchaseHistory("inapp"));
            DesktopClient.waitUntil(() -> client.closedByDevice);
            assertEquals(0, phone.service.server.countActiveClients());
        } finally {
            // Clears the purchase and reports an empty history, so the premium state is undone
            // even when the wait above fails.
            BillingClient.clearPurchasesForTest();
            app.onPurchaseHistoryResponse(Collections.<E>emptyList());
        }
    }

    @Test
    public void launchMessageStartsThePackagesLaunchIntent() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.notes");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.notes";
        info.activityInfo.name = "com.example.notes.Main";
        // Lets the package manager resolve the package's launcher intent to this activity, so the
        // launch message has a component to start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);

        DesktopClient client = phone.attach("Desk");
        // Opcode 22 carries the package name followed by an int 0.
        client.send(22, DesktopClient.string(DesktopClient.body(), "com.example.notes").putInt(0));
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes what it returns, so each poll looks at the next started
        // intent until one names a component. The one-slot array lets the lambda hand that intent
        // out.
        DesktopClient.waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && started[0].getComponent() != null);
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), started[0].getComponent());
    }

    @Test
    public void sessionMessageCarriesTheFieldsTextAndCursor() throws Exception {
        DesktopClient client = phone.attach("Desk");
        // Takes the session frame sent on attach, so the next opcode 13 frame is the one
        // restartInput triggers.
        client.await(13);
        phone.field.setText("hello");
        phone.field.setSelection(2);
        EditorInfo info = new EditorInfo();
        ((InputMethod) phone.service.onCreateInputMethodInterface()).restartInput(phone.field.onCreateInputConnection(info), info);
        DesktopClient.Frame session = client.await(13);
        // Body: an int, an int whose low 12 bits must not be zero, two strings, then the field's
        // text and its cursor, 2 after setSelection(2).
        session.body.getInt();
        assertTrue((session.body.getInt() & 0xfff) != 0);
        session.readString();
        session.readString();
        assertEquals("hello", session.readString());
        assertEquals(2, session.body.getInt());
    }

    @Test
    public void statusBroadcastCountsTheClientAndCarriesItsName() throws Exception {
        Intent[] status = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status[0] = intent;
            }
        };
        // Matches the status action with any MIME type.
        LocalBroadcastManager.getInstance(phone.service).registerReceiver(receiver, new IntentFilter("ACTION_STATUSINFO", "*/*"));
        phone.attach("Study PC");
        // Waits for a broadcast that counts one client, since earlier broadcasts may still carry
        // another count.
        DesktopClient.waitUntil(() -> status[0] != null && status[0].getIntExtra("ClientsConnected", 0) == 1);
        assertEquals("Study PC", status[0].getStringExtra("ClientPCName"));
        // The client came over loopback, so that is the address reported. A hello at version 2 is
        // not out of date.
        assertEquals(InetAddress.getLoopbackAddress(), status[0].getSerializableExtra("ClientIP"));
        assertFalse(status[0].getBooleanExtra("ClientOutOfDate", true));
    }

    @Test
    public void messageBeforeHelloIsDropped() throws Exception {
        DesktopClient client = phone.connect();
        // No hello yet, so this frame must leave no trace. The field ending as exactly x shows
        // that early was never typed.
        type(client, "early", 0, 5);
        client.hello(2, "Desk");
        type(client, "x", 0, 1);
        waitForText("x");
    }

    @Test
    public void versionOneClientIsOutOfDate() throws Exception {
        DesktopClient client = phone.connect();
        client.hello(1, "Old");
        // Waits until the client counts as attached before asking about it; a hello at version 1
        // marks it outdated.
        DesktopClient.waitUntil(() -> phone.service.server.hasActiveClients());
        assertTrue(phone.service.server.hasOutdatedClient());
    }

    @Test
    public void onlyLocalAddressesAreAccepted() throws Exception {
        // A public IPv4 address is refused and a 192.168 private one accepted. An fc00::/7 unique
        // local IPv6 address is accepted, and a 2001:db8 documentation address refused.
        assertFalse(KeyboardServer.isLocalAddress(InetAddress.getByAddress(new byte[]{8, 8, 4, 4})));
        assertTrue(KeyboardServer.isLocalAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 20})));
        assertTrue(KeyboardServer.isLocalAddress(InetAddress.getByName("fd12::1")));
        assertFalse(KeyboardServer.isLocalAddress(InetAddress.getByName("2001:db8::1")));
    }
}
