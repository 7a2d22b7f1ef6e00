/*
 * Drives a RecyclerView of status cards rebuilt from status and statistics callbacks. The list
 * holds one optional header card chosen from keyboard and connection state, then up to three
 * warning or notice cards kept in cardTypes, then the fixed statistics overview and keyboard test
 * area cards. onStatusChanged recomputes header and warnings and reports each insertion, removal
 * or replacement, while getItemViewType and positionOf map positions and card types through the
 * same layout. Expanded flags live in the adapter rather than in holders, and click listeners
 * reach it through the expandable holder's adapter field.
 */
package veldevik.com.wireboard.StatusUserInterface;

import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import veldevik.com.wireboard.FormatUtils;
import veldevik.com.wireboard.R;
import veldevik.com.wireboard.StatsListener;
import veldevik.com.wireboard.StatsTracker;

/**
 * View types are the card type constants, so each position maps to exactly one holder class in
 * onCreateViewHolder.
 */
public class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.BaseViewHolder> implements StatusListener, StatsListener {

    /**
     * Log tag shared with the click listeners of this package.
     */
    static final String TAG = StatusAdapter.class.getName();

    // view types of the cards
    private static final int CARD_TYPE_OVERVIEW = 1;
    private static final int CARD_TYPE_TESTAREA = 2;
    /**
     * Types 3 to 6 are header cards: at most one is shown, always at position 0, and they share a
     * single expanded flag.
     */
    private static final int CARD_TYPE_IME_DISABLED = 3;
    private static final int CARD_TYPE_CLIENT_DISCONNECTED = 4;
    private static final int CARD_TYPE_CLIENT_INACTIVE = 5;
    private static final int CARD_TYPE_CLIENT_CONNECTED = 6;
    /**
     * Types 7 to 10 are warning or notice cards held in cardTypes, placed between the header and
     * the overview card.
     */
    private static final int CARD_TYPE_BACKGROUND_RESTRICTED = 7;
    private static final int CARD_TYPE_POWERSAVER = 8;
    private static final int CARD_TYPE_CLIENT_OUTOFDATE = 9;
    private static final int CARD_TYPE_BOUGHT = 10;

    /**
     * Source of keyboard, server and client details read by onStatusChanged and by the holders'
     * bind methods; package-visible so the purchase card listener can call refresh on it.
     */
    final StatusMonitor state;

    /**
     * Counters shown by the overview card.
     */
    private final StatsTracker statistics;

    /**
     * Expanded flag of whichever header card is shown; reset to false whenever the header type
     * changes.
     */
    private boolean headerExpanded = false;
    /**
     * Current header card type, or -1 while no header is shown, which is the case until the first
     * status update.
     */
    private int headerType = -1;

    /**
     * Warning and notice card types in display order; onStatusChanged keeps it in step with what
     * RecyclerView has been told.
     */
    private LinkedList<Integer> cardTypes = new LinkedList<>();
    /**
     * Non-header card types whose cards are currently expanded; each type appears at most once.
     */
    private LinkedList<Integer> expandedTypes = new LinkedList<>();

    public StatusAdapter(StatusMonitor state, StatsTracker statistics) {
        this.state = state;
        this.statistics = statistics;
    }

    /**
     * Header types write the shared flag; any other type is added to or removed from
     * expandedTypes.
     */
    void setExpanded(int type, boolean expand) {
        switch (type) {
            case CARD_TYPE_IME_DISABLED:
            case CARD_TYPE_CLIENT_DISCONNECTED:
            case CARD_TYPE_CLIENT_INACTIVE:
            case CARD_TYPE_CLIENT_CONNECTED:
                headerExpanded = expand;
                break;

            default:
                // The Integer cast selects remove(Object) instead of remove(int index); removing
                // before adding keeps a type from being listed twice when expand is set
                // repeatedly.
                expandedTypes.remove((Integer) type);
                if (expand) {
                    expandedTypes.add(type);
                }
        }
    }

    private int getHeaderType() {
        return headerType;
    }

    /**
     * Adapter position of a card type, following the same layout as getItemViewType; a value
     * outside the constants returns -1.
     */
    private int positionOf(int type) {
        int position = -1;
        switch(type) {
            case CARD_TYPE_IME_DISABLED:
            case CARD_TYPE_CLIENT_DISCONNECTED:
            case CARD_TYPE_CLIENT_INACTIVE:
            case CARD_TYPE_CLIENT_CONNECTED:
                // Any header type maps to 0, the only header slot.
                position = 0;
                break;

            case CARD_TYPE_BACKGROUND_RESTRICTED:
            case CARD_TYPE_CLIENT_OUTOFDATE:
            case CARD_TYPE_POWERSAVER:
            case CARD_TYPE_BOUGHT:
                int headerExists = getHeaderType() >= 0 ? 1 : 0;
                // Example: with a header shown and cardTypes [BOUGHT, POWERSAVER], POWERSAVER is
                // at 1 + 1 = 2.
                position = headerExists + cardTypes.indexOf(type);
                break;

            case CARD_TYPE_OVERVIEW:
                headerExists = getHeaderType() >= 0 ? 1 : 0;
                // The overview follows the last warning card and the test area follows the
                // overview; with a header and two warning cards they sit at 3 and 4.
                position = headerExists + cardTypes.size() + 0;
                break;

            case CARD_TYPE_TESTAREA:
                headerExists = getHeaderType() >= 0 ? 1 : 0;
                position = headerExists + cardTypes.size() + 1;
                break;
        }
        return position;
    }

    /**
     * Read by ExpandableViewHolder.bind to pick the layout and by ExpandClickListener to compute
     * the toggled value.
     */
    final boolean isExpanded(int type) {
        switch (type) {
            case CARD_TYPE_IME_DISABLED:
            case CARD_TYPE_CLIENT_DISCONNECTED:
            case CARD_TYPE_CLIENT_INACTIVE:
            case CARD_TYPE_CLIENT_CONNECTED:
                return headerExpanded;

            default:
                return expandedTypes.contains(type);
        }
    }

    @Override
    public int getItemCount() {
        int headerExists = getHeaderType() >= 0 ? 1 : 0;
        // Two fixed cards, overview and test area, plus the optional header and the warning cards;
        // before any status update this is 2.
        return headerExists + 2 + cardTypes.size();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder v, int i) {
        // Holders pull what they show from the adapter's fields when bound, so the position is not
        // needed here.
        v.bind();
    }

    @Override
    public void onStatusChanged(StatusMonitor status) {
        Log.d(TAG, "Statusupdate, Running: " + state.isServerRunning());

        // which header are we supposed to show?
        int newHeaderType;
        // Priority: a disabled keyboard wins, then a stopped server, then no connected clients,
        // and otherwise the connected card.
        if (!state.isImeEnabled()) {
            newHeaderType = CARD_TYPE_IME_DISABLED;
        } else {
            if (!state.isServerRunning()) {
                newHeaderType = CARD_TYPE_CLIENT_INACTIVE;
            } else {
                if (state.getClientsConnected() == 0) {
                    newHeaderType = CARD_TYPE_CLIENT_DISCONNECTED;
                    // When the same header stays, it is only rebound so its details, such as the
                    // listening address or client name, are refreshed.
                    if (headerType == newHeaderType) {
                        notifyItemChanged(positionOf(newHeaderType));
                    }
                } else {
                    newHeaderType = CARD_TYPE_CLIENT_CONNECTED;

                    if (headerType == newHeaderType) {
                        notifyItemChanged(positionOf(newHeaderType));
                    }
                }
            }
        }
        // A header change is reported as removal of the old card at 0 followed by insertion of the
        // new one, rather than as a change.
        if (newHeaderType != headerType) {
            if (headerType != -1) {
                // Cleared before notifying so getItemCount already excludes the removed header
                // when the removal is reported.
                headerType = -1;
                notifyItemRemoved(0);
            }
            // The new header starts collapsed, since the shared flag belonged to the previous
            // header.
            headerExpanded = false;
            headerType = newHeaderType;
            notifyItemInserted(positionOf(headerType));
        }

        // Desired cards in a fixed order: purchase notice, then power saver or, only when power
        // saving is off, background restriction, then outdated client, so at most three entries.
        LinkedList<Integer> newCardTypes = new LinkedList<>();
        if (status.isProEnabled()) {
            newCardTypes.add(CARD_TYPE_BOUGHT);
        }
        if (status.isPowerSaveMode()) {
            newCardTypes.add(CARD_TYPE_POWERSAVER);
        }
        else if (status.isBackgroundRestricted()) {
            newCardTypes.add(CARD_TYPE_BACKGROUND_RESTRICTED);
        }

        if (status.isClientOutOfDate()) {
            newCardTypes.add(CARD_TYPE_CLIENT_OUTOFDATE);
        }

        // sync the shown cards with the new list, notifying each single change
        for (int i = 0; i < newCardTypes.size() || i < cardTypes.size(); i++) {
            // Recomputed each pass but constant through the loop, since the header was settled
            // above.
            int headerExists = getHeaderType() >= 0 ? 1 : 0;
            // both lists have an entry here
            if (i < newCardTypes.size() && i < cardTypes.size()) {
                // replace existing entry
                if (!newCardTypes.get(i).equals(cardTypes.get(i))) {
                    // A differing type at the same index is reported as a removal and an insertion
                    // at that position.
                    cardTypes.set(i, newCardTypes.get(i));
                    notifyItemRemoved(headerExists + i);
                    notifyItemInserted(headerExists + i);
                }
            }
            // old list has more
            else if (i >= newCardTypes.size()) {
                // remove from old list
                if (i < cardTypes.size()) {
                    // Example: old [BOUGHT, POWERSAVER], new [POWERSAVER]. At i = 0 the entry is
                    // replaced; at i = 1 the surplus entry is removed and i drops to 0, then the
                    // counter rises to 1, both sizes are 1 and the loop ends.
                    cardTypes.remove(i);
                    notifyItemRemoved(headerExists + i);
                    // the next entry moved to this index, so check it again
                    i--;
                }
            }
            // new list has more
            else {
                // add new entry
                cardTypes.add(newCardTypes.get(i));
                // cardTypes has exactly i entries here, since every earlier index already holds
                // the new list's entry, so the append lands at index i.
                notifyItemInserted(headerExists + i);
            }
        }

        // drop the expanded state of cards that are no longer shown
        for (Integer exType : new ArrayList<>(expandedTypes)) {
            // Iterating over a copy lets entries be removed without a
            // ConcurrentModificationException; exType is an Integer, so remove drops the value
            // rather than an index.
            if (!cardTypes.contains(exType)) {
                expandedTypes.remove(exType);
            }
        }
    }

    @Override
    public void onStatsChanged(StatsTracker stats) {
        // Only the overview card shows statistics, so only its position is rebound.
        notifyItemChanged(positionOf(CARD_TYPE_OVERVIEW));
    }

    @Override
    public int getItemViewType(int position) {

        // Reverse of positionOf: header slot first, then cardTypes, then overview and test area.
        // Example: header present and two warning cards, position 3 gives 3 - 1 - 2 = 0, the
        // overview.
        if (getHeaderType() >= 0) {
            if (position == 0) {
                return getHeaderType();
            }
            position--;
        }
        if (cardTypes.size() > position) {
            return cardTypes.get(position);
        }
        position -= cardTypes.size();
        switch (position) {
            default:
                // Positions past the test area yield -1.
                return -1;
            case 0:
                return CARD_TYPE_OVERVIEW;
            case 1:
                return CARD_TYPE_TESTAREA;
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type is a card type constant; each maps to its own holder class and layout.
        switch (i) {
            case CARD_TYPE_IME_DISABLED:
                return new ImeNotEnabledViewHolder(viewGroup, R.layout.card_notice_imenotenabled);

            case CARD_TYPE_CLIENT_INACTIVE:
                return new NotActiveViewHolder(viewGroup, R.layout.card_notice_notactive);

            case CARD_TYPE_CLIENT_DISCONNECTED:
                return new NotConnectedViewHolder(viewGroup, R.layout.card_notice_notconnected);

            case CARD_TYPE_CLIENT_CONNECTED:
                return new ConnectedViewHolder(viewGroup, R.layout.card_status_connected);

            case CARD_TYPE_CLIENT_OUTOFDATE:
                return new OutOfDateViewHolder(viewGroup, R.layout.card_warning_clientoutofdate);

            case CARD_TYPE_POWERSAVER:
                return new PowerSaverViewHolder(viewGroup, R.layout.card_warning_powersaver);

            case CARD_TYPE_BACKGROUND_RESTRICTED:
                return new BackgroundRestrictedViewHolder(viewGroup, R.layout.card_notice_backgroundrestricted);

            case CARD_TYPE_BOUGHT:
                return new BoughtViewHolder(viewGroup, R.layout.card_notice_bought);

            case CARD_TYPE_OVERVIEW:
                return new OverviewViewHolder(viewGroup, R.layout.card_status_overview);

            case CARD_TYPE_TESTAREA:
                return new TestAreaViewHolder(viewGroup, R.layout.card_testarea);


            default:
                return new BaseViewHolder(viewGroup, -1);
        }
    }

    /**
     * Inflates the given layout without attaching it to the parent, leaving that to RecyclerView;
     * bind does nothing in this base holder.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(ViewGroup parent, int layout) {
            super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }

        public void bind() {}
    }

    /**
     * Non-static inner class so holders can read the adapter's state and expansion data directly.
     */
    public class ExpandableViewHolder extends BaseViewHolder {

        /**
         * Exposed to the click listeners so they can reach the adapter's expansion methods and its
         * StatusMonitor.
         */
        final StatusAdapter adapter = StatusAdapter.this;

        public ExpandableViewHolder(ViewGroup parent, int layout) {
            super(parent, layout);
        }

        @Override
        public void bind() {
            super.bind();

            View expandedArea = itemView.findViewById(R.id.expand_area);
            // Expansion is looked up by view type, not position, so it follows the card when it
            // moves; expanded cards are activated, show the expand area and turn the button 180
            // degrees.
            if (isExpanded(getItemViewType())) {
                itemView.setActivated(true);
                expandedArea.setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.expand_button).setRotation(180.0f);
            } else {
                itemView.setActivated(false);
                expandedArea.setVisibility(View.GONE);
                itemView.findViewById(R.id.expand_button).setRotation(0.0f);
            }
            // A new listener is attached on every bind, replacing the previous one.
            itemView.findViewById(R.id.expand_button).setOnClickListener(new ExpandClickListener(this));
        }

    }

    /**
     * Connected-client header: its action button opens the keyboard picker and its rows show the
     * client's name and address.
     */
    public class ConnectedViewHolder extends ExpandableViewHolder {

        public ConnectedViewHolder(ViewGroup parent, int layout) {
            super(parent, layout);
        }

        @Override
        public void bind() {
            super.bind();

            itemView.findViewById(R.id.action_button_1).setOnClickListener(new InputMethodPickerClickListener(this));

            // Name and address each fall back to Unknown, the name when missing or empty and the
            // address when null.
            String clientName = "Unknown";
            if (state.getClientPcName() != null && !state.getClientPcName().isEmpty()) {
                clientName = state.getClientPcName();
            }
            ((TextView)itemView.findViewById(R.id.mal_item_text)).setText(clientName);
            InetAddress clientIp = state.getClientIp();
            String clientIpString = "Unknown";
            if (clientIp != null) {
                clientIpString = clientIp.getHostAddress();
            }
            ((TextView)itemView.findViewById(R.id.mal_action_item_subtext)).setText(clientIpString);
        }
    }

    /**
     * Outdated-client warning; only its supporting text differs from the expandable base.
     */
    public class OutOfDateViewHolder extends ExpandableViewHolder {

        public OutOfDateViewHolder(ViewGroup parent, int layout) {
            super(parent, layout);
        }

        @Override
        public void bind() {
            super.bind();

            // make links clickable
            TextView textView = itemView.findViewById(R.id.supporting_text);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Server-inactive header; its action button opens the keyboard picker.
     */
    public class NotActiveViewHolder extends ExpandableViewHolder {

        public NotActiveViewHolder(ViewGroup parent, int layout) {
            super(parent, layout);
        }
        @Override
        public void bind() {
            super.bind();
            itemView.findViewById(R.id.action_button_1).setOnClickListener(new NotActivePickerClickListener(this));
        }
    }

    /**
     * No-client header: shows the address and port clients should use and offers the keyboard
     * picker.
     */
    public class NotConnectedViewHolder extends ExpandableViewHolder {

        public NotConnectedViewHolder(ViewGroup parent, int layout) {
            super(parent, layout);
        }
        @Override
        public void bind() {
            super.bind();
            itemView.findViewById(R.id.action_button_1).setOnClickListener(new NotConnectedPickerClickListener(this));

            // make links clickable
            TextView textView = itemView.findViewById(R.id.supporting_text);
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            // Subtext joins address and port with " : "; a null address or a port of 0 or less
            // shows Unknown, so with neither known the text reads Unknown : Unknown.
            InetAddress ipAddress = state.getIpAddress();
            int port = state.getTcpPort();
            String ipString = "Unknown";
            String portString = "Unknown";
            if (ipAddress != null) {
                ipString = ipAddress.getHostAddress();
            }
            if (port > 0) {
                portString = String.valueOf(port);
            }
            String subtext = ipString + " : " + portString;

            ((TextView)itemView.findViewById(R.id.mal_action_item_subtext)).setText(subtext);

        }
    }

    /**
     * Keyboard-disabled header; its action button opens the input method settings.
     */
    public class ImeNotEnabledViewHolder extends ExpandableViewHolder {

        public ImeNotEnabledViewHolder(ViewGroup parent, int layout) {
            super(parent, layout);
        }
        @Override
        public void bind() {
            super.bind();
            itemView.findViewById(R.id.action_button_1).setOnClickListener(new ImeSettingsClickListener(this));
        }
    }

    /**
     * Power-saver warning; its action button opens battery saver settings.
     */
    public class PowerSaverViewHolder extends ExpandableViewHolder {

        public PowerSaverViewHolder(ViewGroup parent, int layout) {
            super(parent, layout);
        }
        @Override
        public void bind() {
            super.bind();
            itemView.findViewById(R.id.action_button_1).setOnClickListener(new BatterySaverClickListener(this));
        }
    }

    /**
     * Background-restriction notice; only its action button listener differs from the expandable
     * base.
     */
    public class BackgroundRestrictedViewHolder extends ExpandableViewHolder {
        public BackgroundRestrictedViewHolder(ViewGroup parent, int layout) {
            super(parent, layout);
        }
        @Override
        public void bind() {
            super.bind();
            itemView.findViewById(R.id.action_button_1).setOnClickListener(new BackgroundRestrictedClickListener(this));
        }
    }

    /**
     * Purchase notice; its action button asks the StatusMonitor to refresh.
     */
    public class BoughtViewHolder extends ExpandableViewHolder {
        public BoughtViewHolder(ViewGroup parent, int layout) {
            super(parent, layout);
        }
        @Override
        public void bind() {
            super.bind();
            itemView.findViewById(R.id.action_button_1).setOnClickListener(new BoughtClickListener(this));

        }
    }

    /**
     * Not expandable: it shows statistics counts formatted with the default locale and byte totals
     * through FormatUtils.formatSize.
     */
    public class OverviewViewHolder extends BaseViewHolder {
        public OverviewViewHolder(ViewGroup parent, int layout) {
            super(parent, layout);
        }

        @Override
        public void bind() {
            super.bind();

            TextView title_characters = itemView.findViewById(R.id.title_characters);
            title_characters.setText(String.format(Locale.getDefault(), "%d Characters typed or pasted", statistics.getCharacters()));

            TextView subtitle_characters = itemView.findViewById(R.id.subtitle_characters);
            subtitle_characters.setText(String.format(Locale.getDefault(),"%d Keystrokes", statistics.getKeyStrokes()));

            TextView title_receivedFiles = itemView.findViewById(R.id.title_receivedfiles);
            title_receivedFiles.setText(String.format(Locale.getDefault(),"%d Files received", statistics.getDownloadedFiles()));

            TextView title_sentFiles = itemView.findViewById(R.id.title_sentfiles);
            title_sentFiles.setText(String.format(Locale.getDefault(),"%d Files sent", statistics.getUploadedFiles()));

            TextView subtitle_receivedfiles = itemView.findViewById(R.id.subtitle_receivedfiles);
            subtitle_receivedfiles.setText(FormatUtils.formatSize(statistics.getDownloadedBytes(), true));

            TextView subtitle_sentfiles = itemView.findViewById(R.id.subtitle_sentfiles);
            subtitle_sentfiles.setText(FormatUtils.formatSize(statistics.getUploadedBytes(), true));
        }
    }

    /**
     * Not expandable: its button clears the test edit text, and the keyboard's send action clears
     * it too.
     */
    public class TestAreaViewHolder extends BaseViewHolder {
        public TestAreaViewHolder(ViewGroup parent, int layout) {
            super(parent, layout);
        }

        @Override
        public void bind() {
            super.bind();
            View button = itemView.findViewById(R.id.action_button_1);
            button.setOnClickListener(new ClearTextClickListener(this));

            AppCompatEditText editTextTest = itemView.findViewById(R.id.editTextTest);
            editTextTest.setOnEditorActionListener(new EditorActionListener(this));
        }
    }
}
