/*
 * Robolectric tests of file transfer in both directions and of app icons, with DesktopClient in
 * the desktop's place. Incoming files go through an offer (opcode 50), the device's notice (33)
 * and data frames (34) of at most 20000 bytes. They are checked in the Wireboard folder of the
 * shadowed external storage once they appear under their final name. Outgoing files start from
 * ShareHelperActivity intents over the SharedFiles provider, whose bytes the content resolver
 * serves from the static SHARED map. Notifications, their actions and toasts are read through
 * Robolectric shadows.
 */
package veldevik.com.wireboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import veldevik.com.wireboard.permissionhelper.PermissionActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Files both ways and app icons, as a desktop client meets them over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    private static final String AUTHORITY = "veldevik.com.wireboard.testfiles";
    /**
     * Static so the provider instance that Robolectric creates sees the same files the test
     * registers. tearDown empties it.
     */
    static final Map<String, byte[]> SHARED = new HashMap<>();

    /** Names, sizes and type of the shared files, as a file manager's provider gives them. */
    public static class SharedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // One row per URI: the last path segment as the display name and the length of its
            // bytes in SHARED as the size.
            cursor.addRow(new Object[]{uri.getLastPathSegment(), SHARED.get(uri.getLastPathSegment()).length});
            return cursor;
        }
        /**
         * Every shared file reports text/plain, the type the share tests also put on their
         * intents.
         */
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        // Mounted storage and a granted write permission let incoming files be written without
        // asking. One test revokes the permission to reach the request path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(SharedFiles.class, AUTHORITY);
        phone = Phone.start();
    }

    @After
    public void tearDown() {
        // sharingWithTheServiceDownSaysItIsNotRunning stops the phone itself and leaves it null.
        if (phone != null) phone.stop();
        SHARED.clear();
    }

    private static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "Wireboard");
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeded with the size, so equal sizes give equal bytes and every run produces the same
        // content.
        new Random(size).nextBytes(data);
        return data;
    }

    private static void offer(DesktopClient client, String name, long size, int id) throws Exception {
        // Offer body: file name, type, then the size as a long and the id as an int.
        ByteBuffer body = DesktopClient.string(DesktopClient.string(DesktopClient.body(), name), "text/plain");
        client.send(50, body.putLong(size).putInt(id));
    }

    /** The device's file notice (opcode 33): file id, kind, flagged; returns the note. */
    private static String notice(DesktopClient client, int id, int kind, int flagged) {
        // Notice layout: id int, kind byte, flagged byte, then a note string. The tests see kind 1
        // after an accepted offer and kind 2 for a cancel or a write error.
        DesktopClient.Frame frame = client.await(33);
        assertEquals(id, frame.body.getInt());
        assertEquals(kind, frame.body.get());
        assertEquals(flagged, frame.body.get());
        return frame.readString();
    }

    private static void answer(DesktopClient client, int id, int kind, int flagged) throws Exception {
        // Mirrors the notice layout with an empty note. The tests answer kind 1 to accept and kind
        // 2 to refuse or cancel.
        client.send(33, DesktopClient.string(DesktopClient.body().putInt(id).put((byte) kind).put((byte) flagged), ""));
    }

    private static void data(DesktopClient client, int id, byte[] data, int from, int to) throws Exception {
        // Data frame: id, the long offset of the first byte, then bytes from through to minus one.
        // Each chunk of at most 20000 fits the 70000-byte body.
        client.send(34, DesktopClient.body().putInt(id).putLong(from).put(data, from, to - from));
    }

    private static void receive(DesktopClient client, String name, int id, byte[] content) throws Exception {
        offer(client, name, content.length, id);
        // Data goes out only after the device accepts with kind 1.
        notice(client, id, 1, 0);
        // 50000 bytes go as chunks at 0, 20000 and 40000, the last holding 10000. Empty content
        // sends no data frame.
        for (int from = 0; from < content.length; from += 20000) {
            data(client, id, content, from, Math.min(content.length, from + 20000));
        }
    }

    /** The file once it has its final name, which it gets only when all its data is written. */
    private static File arrived(String name) {
        File file = new File(folder(), name);
        // Polls until the file shows up under its final name. A partial file under that name would
        // make this pass too early.
        DesktopClient.waitUntil(file::exists);
        return file;
    }

    private void share(String action, String type, Intent extras) {
        Intent intent = new Intent(action).setType(type).putExtras(extras);
        // create runs the activity's onCreate, which handles the share intent straight away.
        Robolectric.buildActivity(ShareHelperActivity.class, intent).create();
    }

    /** A file of the test provider; its bytes come through the content resolver. */
    private Uri sharedFile(String name, byte[] content) {
        // Put first, since the provider's query looks the name up in SHARED.
        SHARED.put(name, content);
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + name);
        // Robolectric cannot close a ParcelFileDescriptor on Java 17 without opening java.io.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        return uri;
    }

    @Test
    public void offeredFileArrivesWholeAndASecondWithTheSameNameGetsASuffix() throws Exception {
        DesktopClient client = phone.attach("Desk");
        byte[] first = bytes(50000), second = bytes(1234);
        receive(client, "notes.txt", 7, first);
        // With data written in 20000-byte chunks, the file must still match byte for byte.
        assertArrayEquals(first, Files.readAllBytes(arrived("notes.txt").toPath()));
        receive(client, "notes.txt", 8, second);
        // The second file of the same name gets a _1 before its extension. Exactly two entries
        // means no partial file stays behind.
        assertArrayEquals(second, Files.readAllBytes(arrived("notes_1.txt").toPath()));
        assertEquals(2, folder().list().length);

        // Runs the looper a further second so that both downloads are counted in the Stats
        // preferences.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, app.getSharedPreferences("Stats", Context.MODE_PRIVATE).getInt("DownloadedFiles", 0));
    }

    /** The action with this title on the session's notification, or null. */
    private Notification.Action action(String title) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Notifications without actions count as having none rather than failing the loop.
            for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
                if (title.contentEquals(action.title)) return action;
            }
        }
        return null;
    }

    @Test
    public void anEmptyFileArrivesEmpty() throws Exception {
        DesktopClient client = phone.attach("Desk");
        // No data frame is sent, yet the file must still appear, with length 0.
        receive(client, "empty.txt", 12, new byte[0]);
        assertEquals(0, arrived("empty.txt").length());
    }

    @Test
    public void theFinishedNoticeSharesAndDeletesOnlyTheReceivedFile() throws Exception {
        DesktopClient client = phone.attach("Desk");
        receive(client, "photo.txt", 11, bytes(30));
        File file = arrived("photo.txt");
        // The Delete action appears only once the finished notice is posted.
        DesktopClient.waitUntil(() -> action("Delete") != null);
        // The Share action's saved intent is replayed into a new activity, just as tapping the
        // action would start it.
        ShareHelperActivity share = Robolectric.buildActivity(ShareHelperActivity.class,
                shadowOf(action("Share").actionIntent).getSavedIntent()).create().get();
        // The media scanner answers on a binder thread; only this app takes the file's type.
        Thread scanner = new Thread(() -> share.onScanCompleted(file.getPath(), null));
        scanner.start();
        scanner.join();
        DesktopClient.waitUntil(() -> "No installed app can open this file type".equals(ShadowToast.getTextOfLatestToast()));

        // The Delete intent is replayed first with FilePath pointed at a file outside the folder,
        // which must survive.
        Intent delete = shadowOf(action("Delete").actionIntent).getSavedIntent();
        File elsewhere = new File(app.getFilesDir(), "notes.txt");
        Files.write(elsewhere.toPath(), bytes(3));
        Robolectric.buildActivity(ShareHelperActivity.class, new Intent(delete).putExtra("FilePath", elsewhere.getPath())).create();
        assertTrue(elsewhere.exists());
        // The unchanged intent removes the received file and the notice's Delete action.
        Robolectric.buildActivity(ShareHelperActivity.class, delete).create();
        assertFalse(file.exists());
        assertNull(action("Delete"));
    }

    @Test
    public void withoutStoragePermissionTheFileWaitsForTheUsersAnswer() throws Exception {
        // Without the permission, the offer must wait on a notification with tag
        // "PermissionRequest" and ID 54349.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DesktopClient client = phone.attach("Desk");
        offer(client, "late.txt", 10, 9);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] asked = new Notification[1];
        DesktopClient.waitUntil(() -> (asked[0] = shadowOf(notifications).getNotification("PermissionRequest", 54349)) != null);
        // Opens PermissionActivity from the notification's content intent, as a tap would.
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class,
                shadowOf(asked[0].contentIntent).getSavedIntent()).create().get();
        // Granted before the result arrives. The later notice must then report kind 1, which shows
        // the held offer was only waiting for this answer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(54349, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        notice(client, 9, 1, 0);
    }

    @Test
    public void progressNotificationShowsTheSpeedAndItsCancelDeletesTheTempFileAndTellsTheClient() throws Exception {
        DesktopClient client = phone.connect();
        // The first int of the hello answer is the session id, which the progress notification
        // uses as its ID.
        int session = client.hello(2, "Desk").body.getInt();
        byte[] content = bytes(60000);
        offer(client, "big.bin", content.length, 5);
        notice(client, 5, 1, 0);
        // Only 500 of 60000 bytes, so the transfer stays in progress with a Cancel action to find.
        data(client, 5, content, 0, 500);
        DesktopClient.waitUntil(() -> {
            File[] files = folder().listFiles();
            return files.length == 1 && files[0].length() == 500 && action("Cancel") != null;
        });
        // The speed is reckoned in real time: 500 bytes in over a second is under 1 byte/ms.
        Thread.sleep(1200);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's sub-text holds the speed, which must be one to three digits followed
        // by B/s.
        String speed = shadowOf(notifications).getNotification(session).extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString();
        assertTrue(speed, speed.matches("[1-9][0-9]{0,2}B/s"));
        Intent intent = shadowOf(action("Cancel").actionIntent).getSavedIntent();
        // The action string is checked exactly as the device spells it.
        assertEquals("ACTION_PRIVATE_NOTIFCIATION", intent.getAction());
        assertEquals(session, intent.getIntExtra("SessionID", 0));
        // Replaying the Cancel intent ends the transfer. The client gets a kind 2 notice with a
        // note, the temporary file is deleted and the action goes away.
        Robolectric.buildActivity(ShareHelperActivity.class, intent).create();
        assertNotEquals("", notice(client, 5, 2, 0));
        DesktopClient.waitUntil(() -> folder().list().length == 0);
        assertNull(action("Cancel"));
    }

    @Test
    public void sharedContentIsOfferedAndAfterAcceptTheBytesReachTheClient() throws Exception {
        DesktopClient client = phone.attach("Desk");
        byte[] content = bytes(70000);
        share(Intent.ACTION_SEND, "text/plain", new Intent().putExtra(Intent.EXTRA_STREAM, sharedFile("report.txt", content)));
        // Device offer: name, type, size long, id int, the same layout the client uses for its own
        // offers.
        DesktopClient.Frame offer = client.await(50);
        assertEquals("report.txt", offer.readString());
        assertEquals("text/plain", offer.readString());
        assertEquals(content.length, offer.body.getLong());
        int id = offer.body.getInt();
        // Kind 1 accepts the offer; the flagged byte is 1 here.
        answer(client, id, 1, 1);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        while (received.size() < content.length) {
            DesktopClient.Frame frame = client.await(34);
            assertEquals(id, frame.body.getInt());
            // Each data frame's offset must equal the bytes already collected, so frames come in
            // order with no gaps.
            assertEquals(received.size(), frame.body.getLong());
            // Skips the 12-byte prefix of id (4) and offset (8). remaining counts the data bytes
            // after it.
            received.write(frame.body.array(), 12, frame.body.remaining());
        }
        assertArrayEquals(content, received.toByteArray());

        // The Stats counter may be written after the last frame, so each poll also advances the
        // looper by a second.
        DesktopClient.waitUntil(() -> { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return app.getSharedPreferences("Stats", Context.MODE_PRIVATE).getInt("UploadedFiles", 0) == 1; });
    }

    @Test
    public void aRefusedOfferMovesOnToTheNextFile() throws Exception {
        DesktopClient client = phone.attach("Desk");
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(sharedFile("one.txt", bytes(10)), sharedFile("two.txt", bytes(20))));
        share(Intent.ACTION_SEND_MULTIPLE, "text/plain", new Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        DesktopClient.Frame first = client.await(50);
        assertEquals("one.txt", first.readString());
        first.readString();
        first.body.getLong();
        int id = first.body.getInt();
        // Only one offer is outstanding at a time. The second file waits until the first is
        // answered.
        DesktopClient.settle();
        assertNull(client.take(50));
        // Kind 2 refuses the first file, and the offer for the second follows.
        answer(client, id, 2, 1);
        assertEquals("two.txt", client.await(50).readString());
    }

    @Test
    public void sharingWithNoClientAttachedAsksForAConnection() throws Exception {
        share(Intent.ACTION_SEND, "text/plain", new Intent().putExtra(Intent.EXTRA_STREAM, sharedFile("a.txt", bytes(5))));
        DesktopClient.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // With no client attached, the share ends in this toast instead of an offer.
        assertEquals("Wireboard must be connected to the remote client on your PC to send this file.", ShadowToast.getTextOfLatestToast());
    }

    private static String iconPackage(DesktopClient client) {
        // Icon frame, opcode 17: the package name, then the image bytes, which must start with the
        // 8-byte PNG signature.
        DesktopClient.Frame icon = client.await(17);
        String pkg = icon.readString();
        byte[] signature = new byte[8];
        icon.body.get(signature);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, signature);
        return pkg;
    }

    @Test
    public void theIconOfTheEditorsAppArrivesAsPng() throws Exception {
        // Robolectric's package manager knows only the icons it is given.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(R.mipmap.ic_launcher));
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.notes", app.getDrawable(R.mipmap.wireboardpro));
        DesktopClient client = phone.attach("Desk");
        // Attaching sends the icon of the app whose editor is active, here the app's own package.
        assertEquals(app.getPackageName(), iconPackage(client));

        EditorInfo info = new EditorInfo();
        info.packageName = "com.example.notes";
        ((InputMethod) phone.service.onCreateInputMethodInterface()).restartInput(phone.field.onCreateInputConnection(info), info);
        assertEquals("com.example.notes", iconPackage(client));
    }

    @Test
    public void aNameWithFoldersLandsInsideTheAppFolder() throws Exception {
        DesktopClient client = phone.attach("Desk");
        // The folder parts of the name are dropped, so the file lands directly in the app folder
        // as escape.txt.
        receive(client, "../../escape.txt", 3, bytes(10));
        assertEquals(10, arrived("escape.txt").length());
    }

    @Test
    public void theClientsCancelAndExcessDataEndTheFileWithNothingLeft() throws Exception {
        DesktopClient client = phone.attach("Desk");
        byte[] content = bytes(100);
        offer(client, "part.bin", 100, 4);
        notice(client, 4, 1, 0);
        data(client, 4, content, 0, 40);
        // Waits until the 40 bytes are on disk before the client cancels with kind 2, which must
        // remove the partial file.
        DesktopClient.waitUntil(() -> folder().listFiles()[0].length() == 40);
        answer(client, 4, 2, 0);
        DesktopClient.waitUntil(() -> folder().list().length == 0);

        offer(client, "over.bin", 50, 6);
        notice(client, 6, 1, 0);
        // 100 bytes against an offered size of 50. The device ends the file with a kind 2 "Write
        // Error" notice and deletes it.
        data(client, 6, content, 0, 100);
        assertEquals("Write Error", notice(client, 6, 2, 0));
        DesktopClient.waitUntil(() -> folder().list().length == 0);
    }

    @Test
    public void sharedTextGoesToTheClientWithItsType() throws Exception {
        DesktopClient client = phone.attach("Desk");
        share(Intent.ACTION_SEND, "text/plain", new Intent().putExtra(Intent.EXTRA_TEXT, "see you at 5"));
        // Shared text arrives as opcode 15, the text first and then its MIME type.
        DesktopClient.Frame pair = client.await(15);
        assertEquals("see you at 5", pair.readString());
        assertEquals("text/plain", pair.readString());
    }

    @Test
    public void sharingWithTheServiceDownSaysItIsNotRunning() throws Exception {
        phone.stop();
        // Cleared so tearDown does not stop the service a second time.
        phone = null;
        share(Intent.ACTION_SEND, "text/plain", new Intent().putExtra(Intent.EXTRA_TEXT, "hi"));
        assertEquals("Wireboard is not running. Set it as input method and connect from your PC to upload this file.",
                ShadowToast.getTextOfLatestToast());
    }
}
