/*
 * Builds the settings screen: the activity hosts a preference fragment that validates the TCP
 * port, turns a typed password into a derived key instead of storing it, and offers actions to
 * delete downloaded files, copy the debug log and open the Pro screen. Port and file summaries are
 * recomputed on resume and after each change that affects them. A port change is written to the
 * preferences first and only then announced by a local broadcast, so the listener can rebind using
 * the stored value. Key derivation runs on a background task whose result is saved back on the
 * main thread.
 */
package veldevik.com.wireboard.StatusUserInterface;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import veldevik.com.wireboard.DebugLog;
import veldevik.com.wireboard.FormatUtils;
import veldevik.com.wireboard.R;
import veldevik.com.wireboard.SettingsUtil;
import veldevik.com.wireboard.SharedSecretStore;
import veldevik.com.wireboard.StorageUtil;

/**
 * Settings screen, opened from MainActivity's menu. The preferences (res/xml/preferences.xml) live
 * in the default preferences file, where SettingsUtil and SharedSecretStore read them.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Default visibility lets other classes in this package open the same preferences file by this
     * name.
     */
    static final String PREFS_NAME = "veldevik.com.wireboard_preferences";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Settings");
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a second copy over it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onCreate ends this activity, returning to whatever screen
        // started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The file name is fixed so it matches the readers even if the package name changes.
            getPreferenceManager().setSharedPreferencesName(PREFS_NAME);
            addPreferencesFromResource(R.xml.preferences);

            findPreference("TCPPort").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Input is trimmed and parsed, and anything non-numeric becomes 0 so it hits
                    // the same range rejection: " 8080 " is accepted as 8080, while "abc" or
                    // "70000" shows the toast and leaves the stored port unchanged.
                    int port;
                    try {
                        port = Integer.parseInt(String.valueOf(newValue).trim());
                    } catch (NumberFormatException e) {
                        port = 0;
                    }
                    if (port < 1 || port > 65535) {
                        Toast.makeText(getActivity(), "The port must be a number from 1 to 65535", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    // Stored here, before the broadcast, so the server reads the new port when it
                    // listens anew. Returning false keeps the preference from storing it twice.
                    ((EditTextPreference) preference).setText(String.valueOf(port));
                    updateSummaries();
                    // The MIME type takes part in intent matching, so only receivers registered
                    // for this action with a filter that accepts the type see it.
                    LocalBroadcastManager.getInstance(getActivity())
                            .sendBroadcast(new Intent("ACTION_REBIND_LISTENER").setType("*/*"));
                    return false;
                }
            });

            findPreference("pref_password").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The application context outlives this screen, so the background task can
                    // still save after the activity is closed.
                    Context app = getActivity().getApplicationContext();
                    String password = String.valueOf(newValue);
                    // An empty entry clears any derived key and saves that cleared state at once;
                    // any other entry is handed to DeriveKeyTask.
                    if (password.isEmpty()) {
                        SharedSecretStore.clear();
                        SharedSecretStore.saveSecret(app, true);
                    } else {
                        new DeriveKeyTask(app, password.toCharArray()).execute();
                    }
                    // The plain text is never stored.
                    return false;
                }
            });

            findPreference("pref_deletefiles").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Refreshing here makes the file count and size reflect the deletion
                    // immediately.
                    StorageUtil.deleteDownloadedFiles(getActivity());
                    updateSummaries();
                    return true;
                }
            });

            findPreference("pref_copylog").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DebugLog.copyDebugLogToClipboard(getActivity());
                    return true;
                }
            });

            findPreference("pref_pro").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity(), BuyProActivity.class));
                    return true;
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // Recomputed on every return to the screen, since files may have been downloaded or
            // the port changed while it was hidden.
            updateSummaries();
        }

        private void updateSummaries() {
            Context context = getActivity();
            // Shows the port SettingsUtil reports, such as "Port 8080", rather than the raw field
            // text.
            findPreference("TCPPort").setSummary("Port " + SettingsUtil.getTcpPort(context));
            StorageUtil.TransferStats stats = StorageUtil.getDownloadedStats(context);
            findPreference("pref_deletefiles").setSummary(
                    stats.files + " files, " + FormatUtils.formatSize(stats.bytes, true));
        }
    }

    /** Derives the key off the main thread, then saves it on the main thread. */
    @SuppressWarnings("deprecation")
    private static class DeriveKeyTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final char[] password;

        DeriveKeyTask(Context context, char[] password) {
            this.context = context;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // deriveKey overwrites the password array.
            SharedSecretStore.deriveKey(password);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread only after doInBackground has returned, so the secret saved
            // is the one just derived.
            SharedSecretStore.saveSecret(context, true);
        }
    }
}
