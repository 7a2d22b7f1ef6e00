/*
 * Main screen listing connection and stats status in a RecyclerView fed by a StatusMonitor and a
 * StatsTracker, with the adapter listening to both. Listeners are attached in onStart, which also
 * pushes the current values to the adapter at once, and removed in onStop, so the monitor polls
 * only while the screen is visible. The toolbar logo is the Pro logo when the app is premium at
 * creation, and it switches to it on any later state change. onDestroy drops the state
 * registration and stops the monitor.
 */
package veldevik.com.wireboard.StatusUserInterface;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import veldevik.com.wireboard.R;
import veldevik.com.wireboard.StateListener;
import veldevik.com.wireboard.StatsTracker;
import veldevik.com.wireboard.WireboardApplication;

public class MainActivity extends AppCompatActivity implements StateListener {

    private StatusMonitor statusMonitor;
    private StatusAdapter adapter;
    private StatsTracker statsTracker;

    /**
     * This only ever switches to the Pro logo; nothing here switches back to the plain logo.
     */
    @Override
    public void onStateChanged() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.mipmap.wireboardpro);
        toolbar.setLogoDescription(getString(R.string.app_name) + " Pro");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        statusMonitor = new StatusMonitor(this);
        statsTracker = new StatsTracker(this);

        Toolbar toolbar = findViewById(R.id.toolbar);

        if (WireboardApplication.isPremium())
        {
            toolbar.setLogo(R.mipmap.wireboardpro);
            toolbar.setLogoDescription(getString(R.string.app_name) + " Pro");
        }
        else
        {
            toolbar.setLogo(R.mipmap.wireboard);
            toolbar.setLogoDescription(R.string.app_name);
        }

        toolbar.setTitle("");

        setSupportActionBar(toolbar);

        RecyclerView recyclerView =  findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        adapter = new StatusAdapter(statusMonitor, statsTracker);
        recyclerView.setAdapter(adapter);

        // Registers for application state changes; the registration is removed again in onDestroy.
        final WireboardApplication app = (WireboardApplication)getApplication();
        app.addPendingAction(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        final WireboardApplication app = (WireboardApplication)getApplication();
        app.removePendingAction(this);
        // stop unregisters the monitor's broadcast receiver and cancels polling; onStop by itself
        // only detaches the listener.
        statusMonitor.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Setting the listener also starts the one-second poll, and the direct onStatusChanged
        // call fills the list without waiting for the first poll.
        statusMonitor.setStatusListener(adapter);
        adapter.onStatusChanged(statusMonitor);

        statsTracker.setListener(adapter);
        adapter.onStatsChanged(statsTracker);
    }

    @Override
    protected void onStop() {
        statusMonitor.removeStatusListener();
        statsTracker.clearListener();
        super.onStop();
    }
}
