/*
 * Tests screen capture, the display wake lock and battery reports through the same loopback client
 * setup as the keyboard tests. setUp registers a shadow AVC encoder whose codec copies input to
 * output, then starts a Phone. A capture request (opcode 7) is answered by status frames. answer()
 * plays the permission screen: it builds the helper activity the service started and feeds it a
 * result holding a Binder token backed by the framework's default IMediaProjection. That token's
 * start stores the projection callback, so a test can stop the projection itself, and tearDown
 * clears the registered codecs.
 */
package veldevik.com.wireboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Screen capture, the display lock and the battery state as a desktop client meets them. The
 * system's part of a capture grant, the projection token in the permission screen's result, is
 * played by the framework's own no-op IMediaProjection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenCaptureTest.DeviceCodec.class)
public class ScreenCaptureTest {
    /**
     * Robolectric's codec, plus the persistent input surface a device's codec gives (Robolectric
     * 4.18.1 leaves that native call returning null, which setInputSurface refuses).
     */
    @Implements(MediaCodec.class)
    public static class DeviceCodec extends ShadowMediaCodec {
        /**
         * Builds the surface by loading MediaCodec's nested PersistentSurface class by name and
         * calling its no-argument constructor through reflection.
         */
        @Implementation
        protected static Surface native_createPersistentInputSurface() {
            return (Surface) ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(
                    MediaCodec.class.getClassLoader(), "android.media.MediaCodec$PersistentSurface"));
        }
    }

    /**
     * Started activities are read from this application, and sticky battery broadcasts are sent
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Phone phone;
    /**
     * Set when the service starts the projection on the granted token;
     * stoppedProjectionEndsCaptureWithError303 calls onStop on it.
     */
    private IMediaProjectionCallback projection;

    @Before
    public void setUp() throws Exception {
        // Input and output buffers of 1024 bytes. The codec copies each input buffer straight to
        // the output, so an encoded frame is byte for byte what was queued.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        phone = Phone.start();
    }

    @After
    public void tearDown() {
        phone.stop();
        ShadowMediaCodec.clearCodecs();
    }

    private static void request(DesktopClient client, int video) throws Exception {
        // Body: int 50, the video byte (1 asks to start, 0 to stop) and two zero bytes.
        client.send(7, DesktopClient.body().putInt(50).put((byte) video).put((byte) 0).put((byte) 0));
    }

    /** The next capture status (opcode 65): status byte and code. */
    private static void expectStatus(DesktopClient client, int status, int code) {
        DesktopClient.Frame frame = client.await(65);
        // Compared as one array so a failure shows both values at once.
        assertArrayEquals(new int[]{status, code}, new int[]{frame.body.get(), frame.body.getInt()});
    }

    /** The helper activity the service started asks the user; the user answers with resultCode. */
    private void answer(int resultCode) {
        // Takes the service's start of the helper activity, which must name
        // ScreenCaptureHelperActivity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, ScreenCaptureHelperActivity.class), started.getComponent());
        ScreenCaptureHelperActivity helper = Robolectric.buildActivity(ScreenCaptureHelperActivity.class, started).setup().get();
        // The helper's own request to the system, which the result below must answer.
        Intent ask = shadowOf(helper).getNextStartedActivityForResult().intent;
        // Drops anything else queued, so later assertNull(getNextStartedActivity()) checks see
        // only activities started after this answer.
        shadowOf(app).clearNextStartedActivities();
        Binder token = new Binder();
        // The token's queryLocalInterface returns the framework's no-op projection, except that
        // start keeps the callback.
        token.attachInterface(new IMediaProjection.Default() {
            @Override
            public void start(IMediaProjectionCallback callback) {
                projection = callback;
            }
        }, "android.media.projection.IMediaProjection");
        Intent data = resultCode == Activity.RESULT_OK
                ? new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) : null;
        shadowOf(helper).receiveResult(ask, resultCode, data);
        // Either way the helper closes itself once it has the result.
        assertTrue(helper.isFinishing());
    }

    /** A client whose capture request was granted and started. */
    private DesktopClient capturing(String name) throws Exception {
        DesktopClient client = phone.attach(name);
        request(client, 1);
        // Status 1 comes when the service starts asking, and status 4 once capture runs after the
        // grant.
        expectStatus(client, 1, 0);
        answer(Activity.RESULT_OK);
        expectStatus(client, 4, 0);
        return client;
    }

    @Test
    public void grantedRequestStartsCapture() throws Exception {
        capturing("Desk");
    }

    @Test
    public void deniedRequestGivesPermissionDenied() throws Exception {
        DesktopClient client = phone.attach("Desk");
        request(client, 1);
        expectStatus(client, 1, 0);
        answer(Activity.RESULT_CANCELED);
        expectStatus(client, 2, 0);
    }

    @Test
    public void trialCaptureEndsAfterThirtySecondsAndMayNotRestartUntilReconnect() throws Exception {
        DesktopClient client = capturing("Desk");
        // 29 seconds into the trial capture nothing has been sent; settle lets any frame in flight
        // arrive before take checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        DesktopClient.settle();
        assertNull(client.take(65));
        // The thirtieth second ends capture with code 4000. A new request on the same connection
        // is then refused with 4001 without starting the helper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        expectStatus(client, 0, 4000);
        request(client, 1);
        expectStatus(client, 0, 4001);
        assertNull(shadowOf(app).getNextStartedActivity());
        // After reconnecting, the same name may ask again and gets status 1.
        client.close();
        DesktopClient again = phone.attach("Desk");
        request(again, 1);
        expectStatus(again, 1, 0);
    }

    @Test
    public void secondClientJoinsRunningCaptureWithoutAsking() throws Exception {
        capturing("Desk");
        DesktopClient second = phone.attach("Laptop");
        request(second, 1);
        // A running capture is joined at once with status 4, and no permission screen opens.
        expectStatus(second, 4, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void lastClientsStopEndsCaptureSoTheNextRequestAsksAgain() throws Exception {
        DesktopClient client = capturing("Desk");
        // Stopping with the only client ends capture, so the next request starts the helper again.
        request(client, 0);
        request(client, 1);
        expectStatus(client, 1, 0);
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void grantAfterTheRequesterLeftIsDropped() throws Exception {
        DesktopClient client = phone.attach("Desk");
        request(client, 1);
        expectStatus(client, 1, 0);
        client.close();
        // The grant arrives after the requester is gone and must start nothing. The next client's
        // request is asked again rather than joining at status 4.
        DesktopClient.waitUntil(() -> phone.service.server.countActiveClients() == 0);
        answer(Activity.RESULT_OK);
        DesktopClient next = phone.attach("Laptop");
        request(next, 1);
        expectStatus(next, 1, 0);
    }

    @Test
    public void stoppedProjectionEndsCaptureWithError303() throws Exception {
        DesktopClient client = capturing("Desk");
        // Plays the system stopping the projection; the client gets code 303.
        projection.onStop();
        expectStatus(client, 0, 303);
    }

    private MediaCodec encoder() {
        // Reads the server's captureEncoder field through reflection to get the MediaCodec it
        // feeds. Tests can then queue frames and check whether the encoder was rebuilt.
        return ((ScreenCaptureEncoder) ReflectionHelpers.getField(phone.service.server, "captureEncoder")).encoder;
    }

    /** The phone turned; Robolectric's screen starts in portrait. */
    private void rotate(int orientation) {
        // Copies the current configuration so the service's own resources aren't changed, then
        // hands the new orientation to the service.
        Configuration config = new Configuration(phone.service.getResources().getConfiguration());
        config.orientation = orientation;
        phone.service.onConfigurationChanged(config);
    }

    @Test
    public void encodedFramesGoToRecordingClientsAndRotationWaitsForThem() throws Exception {
        DesktopClient recorder = capturing("Desk");
        DesktopClient watcher = phone.attach("Laptop");
        request(watcher, 1);
        expectStatus(watcher, 4, 0);
        // Opcode 68 with 1 turns recording on for this client only; the watcher stays a viewer.
        recorder.send(68, DesktopClient.body().put((byte) 1));
        DesktopClient.settle();
        // The screen's part: one frame into the encoder.
        MediaCodec encoder = encoder();
        byte[] frame = {0, 0, 0, 1, 0x65, 7, 8, 9};
        encoder.getInputBuffer(0).put(frame);
        // A key frame at timestamp 1000. The copying codec turns it into one output buffer, which
        // the server sends as opcode 16.
        encoder.queueInputBuffer(0, 0, frame.length, 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        DesktopClient.Frame sent = recorder.await(16);
        // Body: an int 1, the buffer flags, the timestamp, then the payload, which must equal the
        // queued bytes.
        assertEquals(1, sent.body.getInt());
        assertEquals(MediaCodec.BUFFER_FLAG_KEY_FRAME, sent.body.getInt() & MediaCodec.BUFFER_FLAG_KEY_FRAME);
        assertEquals(1000, sent.body.getLong());
        byte[] data = new byte[sent.body.remaining()];
        sent.body.get(data);
        assertArrayEquals(frame, data);
        DesktopClient.settle();
        // The watcher is not recording, so it got no frame.
        assertNull(watcher.take(16));

        rotate(Configuration.ORIENTATION_LANDSCAPE);
        // While a client records, a rotation keeps the encoder. Once recording is turned off,
        // turning back rebuilds it.
        assertSame(encoder, encoder());
        recorder.send(68, DesktopClient.body().put((byte) 0));
        DesktopClient.settle();
        rotate(Configuration.ORIENTATION_PORTRAIT);
        assertNotSame(encoder, encoder());
    }

    private static int level(PowerManager.WakeLock lock) {
        // The low 16 bits of the lock's flags hold its level; higher bits are option flags.
        return (int) ReflectionHelpers.getField(lock, "mFlags") & 0xffff;
    }

    @Test
    public void displayLockIsHeldBrightOrDimAndReleasedWhenTheClientLeaves() throws Exception {
        DesktopClient client = phone.attach("Desk");
        PowerManager.WakeLock before = ShadowPowerManager.getLatestWakeLock();
        // Opcode 20 with bytes 1 and 0 asks for a dim lock, and 1 and 1 for a bright one. Each
        // change makes a new lock, so the wait looks for a held latest lock other than the one
        // before.
        client.send(20, DesktopClient.body().put((byte) 1).put((byte) 0));
        DesktopClient.waitUntil(() -> ShadowPowerManager.getLatestWakeLock() != before && ShadowPowerManager.getLatestWakeLock().isHeld());
        PowerManager.WakeLock dim = ShadowPowerManager.getLatestWakeLock();
        assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, level(dim));
        client.send(20, DesktopClient.body().put((byte) 1).put((byte) 1));
        DesktopClient.waitUntil(() -> ShadowPowerManager.getLatestWakeLock() != dim && ShadowPowerManager.getLatestWakeLock().isHeld());
        PowerManager.WakeLock bright = ShadowPowerManager.getLatestWakeLock();
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, level(bright));
        // Switching to bright released the dim lock.
        assertFalse(dim.isHeld());
        client.close();
        // Closing the only client holding it releases the bright lock.
        DesktopClient.waitUntil(() -> !bright.isHeld());
    }

    @Test
    public void displayLockStaysUntilTheLastClientHoldingItLeaves() throws Exception {
        DesktopClient first = phone.attach("Desk");
        DesktopClient second = phone.attach("Laptop");
        PowerManager.WakeLock before = ShadowPowerManager.getLatestWakeLock();
        first.send(20, DesktopClient.body().put((byte) 1).put((byte) 0));
        DesktopClient.waitUntil(() -> ShadowPowerManager.getLatestWakeLock() != before && ShadowPowerManager.getLatestWakeLock().isHeld());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        second.send(20, DesktopClient.body().put((byte) 1).put((byte) 0));
        // Lets the second request land before the first client closes, so both hold the lock when
        // one leaves.
        DesktopClient.settle();
        first.close();
        DesktopClient.waitUntil(() -> phone.service.server.countActiveClients() == 1);
        // Still held for the second client.
        assertTrue(lock.isHeld());
        second.close();
        DesktopClient.waitUntil(() -> !lock.isHeld());
    }

    private void battery(int level, int scale, int plugged, int status) {
        // Sticky, so a receiver registered later gets this last battery state when it registers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    private static void expectBattery(DesktopClient client, int level, int plugged, int charging) {
        DesktopClient.Frame frame = client.await(23);
        assertArrayEquals(new byte[]{(byte) level, (byte) plugged, (byte) charging},
                new byte[]{frame.body.get(), frame.body.get(), frame.body.get()});
    }

    @Test
    public void batteryChangeReachesTheClient() throws Exception {
        DesktopClient client = phone.attach("Desk");
        battery(42, 100, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
        // AC plugged gives 1 and charging status gives 1; level 42 of scale 100 stays 42.
        expectBattery(client, 42, 1, 1);
    }

    @Test
    public void batteryLevelIsScaledAndALaterClientGetsItOnAttach() throws Exception {
        DesktopClient client = phone.attach("Desk");
        battery(3, 4, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_FULL);
        // 3 of 4 is reported as 75 percent, USB gives plugged 1 and a full battery gives charging
        // 0. A client attaching afterwards is sent the same values.
        expectBattery(client, 75, 1, 0);
        expectBattery(phone.attach("Laptop"), 75, 1, 0);
    }
}
