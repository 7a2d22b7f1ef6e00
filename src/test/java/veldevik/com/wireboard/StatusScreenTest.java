/*
 * Builds MainActivity under Robolectric and checks its RecyclerView cards by list position. Which
 * header and notices appear depends on the shadowed input-method list and background-restriction
 * flag, which are set before the activity is built. The card helper scrolls to a position, runs
 * the main looper so a view holder gets bound, and fails if none is there. The shows helper
 * searches a card's view tree for displayed text. The connected-client test starts a Phone and
 * reads that phone's own activity, and tearDown stops it.
 */
package veldevik.com.wireboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import veldevik.com.wireboard.StatusUserInterface.MainActivity;
import veldevik.com.wireboard.StatusUserInterface.SettingsActivity;

/**
 * The status screen (MainActivity) and its cards, as a user meets them.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusScreenTest {
    /**
     * Set only by the test that needs a live server.
     */
    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) phone.stop();
    }

    /** The card at this list position, laid out. */
    private static View card(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Holders exist only for laid-out rows, so scrolling and then running the looper binds the
        // one at that position; otherwise the lookup would return null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no card at " + position, holder);
        return holder.itemView;
    }

    private static boolean shows(View card, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the string, ignoring case.
        card.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void opensWithHeaderOverviewAndTestAreaAndItsMenuOpensSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The keyboard is not enabled yet: that header comes first, then the overview, then the test area.
        assertTrue(shows(card(activity, 0), "Keyboard not enabled"));
        assertEquals("0 Characters typed or pasted",
                ((TextView) card(activity, 1).findViewById(R.id.title_characters)).getText().toString());
        assertNotNull(card(activity, 2).findViewById(R.id.editTextTest));

        // clickMenuItem reports whether the menu item was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void connectedHeaderNamesTheAttachedClient() throws Exception {
        // Listing Wireboard's keyboard as enabled makes the header show the connection instead of
        // the not-enabled notice.
        InputMethodInfo ime = new InputMethodInfo("veldevik.com.wireboard", BigKeyboardService.class.getName(), "Wireboard", null);
        InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(ime));
        phone = Phone.start();
        phone.attach("Study PC");
        // Attaching is asynchronous, so the test polls until the header's text equals the client
        // name.
        DesktopClient.waitUntil(() -> {
            TextView name = card(phone.activity, 0).findViewById(R.id.mal_item_text);
            return name != null && name.getText().toString().equals("Study PC");
        });
    }

    @Test
    public void backgroundRestrictedCardOpensAppDetailsAndCardsExpand() {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Set before the activity is built so the restriction notice takes position 1.
        shadowOf(am).setBackgroundRestricted(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Header, then the restriction notice.
        View card = card(activity, 1);
        assertTrue(shows(card, "Background use restricted"));

        card.findViewById(R.id.action_button_1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The package URI points the app-details screen at this app.
        assertEquals(Uri.parse("package:veldevik.com.wireboard"), started.getData());

        assertEquals(View.GONE, card.findViewById(R.id.expand_area).getVisibility());
        card.findViewById(R.id.expand_button).performClick();
        // The card is fetched again after each toggle because the list may rebind a different
        // holder.
        assertEquals(View.VISIBLE, card(activity, 1).findViewById(R.id.expand_area).getVisibility());
        card(activity, 1).findViewById(R.id.expand_button).performClick();
        assertEquals(View.GONE, card(activity, 1).findViewById(R.id.expand_area).getVisibility());
    }
}
