/*
 * Drives the settings screen and the Pro purchase screen under Robolectric by tapping list rows
 * and pressing dialog buttons as a user would. It then checks the stored preferences, the running
 * server, files on external storage and the premium flag. The helpers chain: openSettings builds
 * the activity and runs the main looper, tap finds a preference's row in the list adapter and
 * clicks it, enter taps and then fills and confirms the text dialog, and openPro follows the
 * intent that tapping the Pro row starts. Purchase history and the shared secret live in static
 * state, so tearDown resets them after each test.
 */
package veldevik.com.wireboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Collections;

import veldevik.com.wireboard.StatusUserInterface.BuyProActivity;
import veldevik.com.wireboard.StatusUserInterface.MainActivity;
import veldevik.com.wireboard.StatusUserInterface.SettingsActivity;

/**
 * The settings screen and the Pro screen, as a user meets them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndProTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same file the settings screen writes, since the name follows the default preferences naming
     * of package name plus "_preferences".
     */
    private final SharedPreferences prefs = app.getSharedPreferences("veldevik.com.wireboard_preferences", Context.MODE_PRIVATE);
    /**
     * Set only by tests that need the live server; tearDown stops it.
     */
    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) phone.stop();
        // The stored secret outlives a test otherwise, so the password test could leak into the
        // others.
        SharedSecretStore.clear();
        // The purchase state is static: an empty history, as a fresh start reads it, sets it back.
        BillingClient.clearPurchasesForTest();
        WireboardApplication.cancelPurchaseAttempt();
        ((WireboardApplication) app).onPurchaseHistoryResponse(Collections.emptyList());
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, such as the billing client's posted
        // product answer and preference listeners' posted work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PreferenceFragment openSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // The settings fragment is looked up where the activity places it, in the content frame.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the settings list. */
    private static void tap(PreferenceFragment settings, String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        Preference preference = settings.findPreference(key);
        // The row index is found by scanning the adapter for the same Preference object, not by
        // assuming the rows follow the preference order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // No row view is passed; position and id are both the adapter index.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached when the key has no visible row, for example a missing or hidden preference.
        fail("no row " + key);
    }

    /** Taps the row, types the text into its dialog and presses OK. */
    private static void enter(PreferenceFragment settings, String key, String text) {
        tap(settings, key);
        EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
        // The edit text belongs to the dialog that tap has just opened, so enter must tap first.
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the Pro screen from its settings entry; the store's answers wait on the main looper. */
    private BuyProActivity openPro(PreferenceFragment settings) {
        tap(settings, "pref_pro");
        // Built from the intent the tap recorded; only create runs, so the product answer stays
        // queued until the caller idles.
        return Robolectric.buildActivity(BuyProActivity.class, shadowOf(app).getNextStartedActivity()).create().get();
    }

    private static View view(BuyProActivity pro, int id) {
        return pro.findViewById(id);
    }

    @Test
    public void portChangeInSettingsMovesTheServer() throws Exception {
        phone = Phone.start();
        int port;
        // Port 0 lets the system pick a free port; the probe socket closes before the server needs
        // to bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        PreferenceFragment settings = openSettings();
        enter(settings, "TCPPort", String.valueOf(port));
        assertEquals(port, SettingsUtil.getTcpPort(app));
        // The server rebinds asynchronously, so the test polls rather than asserting at once.
        DesktopClient.waitUntil(() -> phone.service.server.getPort() == port);
        try (DesktopClient client = new DesktopClient(port)) {
            client.hello(2, "Desk");
        }

        // 65536 is one past the largest port, so it is refused with a toast and the stored port
        // stays as it was.
        enter(settings, "TCPPort", "65536");
        assertEquals("The port must be a number from 1 to 65535", ShadowToast.getTextOfLatestToast());
        assertEquals(port, SettingsUtil.getTcpPort(app));
    }

    @Test
    public void storedPortFallsBackOnlyOutsideTheValidRange() {
        // 65535 is the top of the accepted range; 0, 65536 and a non-number each read back as the
        // default 7591.
        prefs.edit().putString("TCPPort", "65535").commit();
        assertEquals(65535, SettingsUtil.getTcpPort(app));
        for (String bad : new String[] {"0", "65536", "port"}) {
            prefs.edit().putString("TCPPort", bad).commit();
            assertEquals(7591, SettingsUtil.getTcpPort(app));
        }
    }

    @Test
    public void passwordSetInSettingsHoldsAKeyAndAnEmptyOneClearsIt() {
        PreferenceFragment settings = openSettings();
        enter(settings, "pref_password", "correct horse");
        // The key is written asynchronously, so the test waits for the stored value before reading
        // the store.
        DesktopClient.waitUntil(() -> !prefs.getString("SharedSecret_Key", "").isEmpty());
        assertTrue(SharedSecretStore.hasSecret(app));
        // A 32-byte key and a 16-byte salt are expected.
        assertEquals(32, SharedSecretStore.getSecretKey(app).length);
        assertEquals(16, SharedSecretStore.getSalt(app).length);

        enter(settings, "pref_password", "");
        assertFalse(SharedSecretStore.hasSecret(app));
        // Clearing leaves an empty string stored rather than removing the entry, which would read
        // back as null here.
        assertEquals("", prefs.getString("SharedSecret_Key", null));
    }

    @Test
    public void deleteReceivedFilesRemovesTheFilesOnly() throws Exception {
        // External storage must read as mounted for the folder to be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "Wireboard");
        // A subfolder checks that only plain files are deleted.
        File kept = new File(folder, "album");
        assertTrue(kept.mkdirs());
        for (String name : new String[] {"a.txt", "b.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                out.write(new byte[100]);
            }
        }
        PreferenceFragment settings = openSettings();
        // The summary counts the two files and not the subfolder.
        assertTrue(settings.findPreference("pref_deletefiles").getSummary().toString().startsWith("2 files"));
        tap(settings, "pref_deletefiles");
        // Only the album folder remains.
        assertEquals(1, folder.listFiles().length);
        assertTrue(kept.isDirectory());
        assertTrue(settings.findPreference("pref_deletefiles").getSummary().toString().startsWith("0 files"));
    }

    @Test
    public void proScreenShowsThePriceThenTheRefusedPurchase() {
        // Not yet idled, so the product query's answer is still queued and the waiting text shows.
        BuyProActivity pro = openPro(openSettings());
        assertEquals(View.VISIBLE, view(pro, R.id.text_status).getVisibility());
        assertEquals("Querying Android Billing Client, please wait...", ((TextView) view(pro, R.id.text_status)).getText().toString());
        idle();
        TextView buy = (TextView) view(pro, R.id.buy_button);
        assertEquals(View.VISIBLE, buy.getVisibility());
        // The price text comes from the product details the billing client returns for "p2019".
        assertEquals("Buy now - €4.99", buy.getText().toString());
        assertEquals(View.GONE, view(pro, R.id.text_status).getVisibility());

        // The query ended the connection: buying connects again and gets the store's refusal.
        buy.performClick();
        idle();
        TextView error = (TextView) view(pro, R.id.text_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The screen's text is followed by the billing client's debug message for the refusal.
        assertTrue(error.getText().toString(), error.getText().toString().startsWith("There was an error while trying to process your purchase Billing unavailable"));
        assertEquals(View.VISIBLE, buy.getVisibility());
        // A refused purchase leaves the premium flag unset.
        assertFalse(WireboardApplication.isPremium());
    }

    @Test
    public void recordedPurchaseMakesTheAppPro() {
        // The main screen is built before the purchase to check that an already open toolbar picks
        // up the change.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals("Wireboard", toolbar.getLogoDescription().toString());

        // State 1 marks the recorded purchase as purchased.
        BillingClient.recordPurchaseForTest("p2019", 1);
        PreferenceFragment settings = openSettings();
        BuyProActivity pro = openPro(settings);
        idle();
        // Buying connects again, and the history shows the purchase.
        view(pro, R.id.buy_button).performClick();
        idle();
        assertTrue(WireboardApplication.isPremium());
        // The Pro screen closes itself once the premium state is confirmed.
        assertTrue(pro.isFinishing());
        assertTrue(toolbar.getLogoDescription().toString().contains("Pro"));

        pro = openPro(settings);
        // Without idling, the status is already set at creation from the premium state.
        assertEquals("You already upgraded to the Pro Version", ((TextView) view(pro, R.id.text_status)).getText().toString());
        assertEquals(View.GONE, view(pro, R.id.buy_button).getVisibility());
    }

    @Test
    public void pendingPurchaseShowsTheOrderPending() {
        // State 2 marks the recorded purchase as pending.
        BillingClient.recordPurchaseForTest("p2019", 2);
        PreferenceFragment settings = openSettings();
        openPro(settings);
        idle();
        // Opened again, the Pro screen connects again and reads the history.
        openPro(settings);
        idle();
        // This third screen is not idled, so its pending status comes from the history read by the
        // screen opened before it.
        BuyProActivity pro = openPro(settings);
        assertFalse(WireboardApplication.isPremium());
        assertTrue(((TextView) view(pro, R.id.text_status)).getText().toString().startsWith("Your order is pending"));
        assertEquals(View.GONE, view(pro, R.id.buy_button).getVisibility());
    }
}
