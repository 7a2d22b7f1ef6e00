/*
 * Keeps usage counters for keystrokes, characters and file transfers in memory and persists them
 * to the Stats SharedPreferences file. Each record or add call bumps a counter and sets dirty.
 * With setPeriodicSave(true), a StatsSaveTask runs on the handler once a second and writes
 * everything only while dirty is set. A StatsListener set through setListener is told about each
 * preference change, after all counters have first been reloaded from storage.
 */
package veldevik.com.wireboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

/**
 * Class to store Stats into Sharedpreferences
 */

public class StatsTracker implements SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Kept as a single instance, so removeCallbacks in setPeriodicSave can find and cancel the
     * posted task.
     */
    private Runnable saveTask = new StatsSaveTask(this);


    /**
     * Created in the constructor, so tasks run on the looper of the thread that built the tracker.
     * StatsSaveTask reposts itself here.
     */
    Handler handler;

    /**
     * Set by every counter change and cleared by save. While it is false, StatsSaveTask skips
     * writing.
     */
    boolean dirty;

    private StatsListener listener;

    // A fixed file name, so the stats outlive system updates
    private static final String PREFS_NAME = "Stats";

    // Stats
    private int keyStrokes;
    private long characters;
    private int downloadedFiles;
    private int uploadedFiles;
    private long downloadedBytes;
    private long uploadedBytes;


    private SharedPreferences prefs;

    public StatsTracker( Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        handler = new Handler();
        load();
    }

    public void recordKeyStroke() {
        keyStrokes++;
        dirty =true;

    }

    public void addCharacters(int length) {
        characters = characters + length;
        dirty =true;
    }


    public void addDownloadedFile(long length) {

        downloadedFiles++;
        downloadedBytes = downloadedBytes + length;
        dirty =true;
    }

    public void setListener(StatsListener listener) {

        if (this.listener != listener) {
            // The preference listener is registered only when moving from no listener to one, so
            // swapping one listener for another does not register twice.
            if (this.listener == null) {
                prefs.registerOnSharedPreferenceChangeListener(this);
            }

            this.listener = listener;
            load();
        }
    }

    public void setPeriodicSave(boolean enabled)
    {
        if(enabled)
        {
            // Posting runs the task right away. It then reposts itself every 1000 ms until
            // removeCallbacks cancels it.
            handler.post(saveTask);
        }
        else
        {
            handler.removeCallbacks(saveTask);
        }
    }

    public void clearListener() {
        if (listener != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            listener = null;
        }

    }

    public void addUploadedFile(long length) {
        uploadedFiles++;
        uploadedBytes = uploadedBytes + length;
        dirty =true;

    }

    public void save() {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("KeyStrokes", keyStrokes);
        editor.putLong("Characters", characters);
        editor.putInt("DownloadedFiles", downloadedFiles);
        editor.putInt("UploadedFiles", uploadedFiles);
        editor.putLong("DownloadedBytes", downloadedBytes);
        editor.putLong("UploadedBytes", uploadedBytes);
        // apply writes asynchronously, and on a change it triggers onSharedPreferenceChanged for
        // registered listeners.
        editor.apply();
        dirty = false;
    }

    public long getCharacters() {
        return characters;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public int getDownloadedFiles() {
        return downloadedFiles;
    }

    public int getKeyStrokes() {
        return keyStrokes;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    public int getUploadedFiles() {
        return uploadedFiles;
    }

    public void load() {

        // Replaces each in-memory counter with its stored value, or 0 if none is stored, so
        // increments not yet saved are overwritten.
        keyStrokes = prefs.getInt("KeyStrokes", 0);
        characters = prefs.getLong("Characters", 0);
        downloadedFiles = prefs.getInt("DownloadedFiles", 0);
        uploadedFiles = prefs.getInt("UploadedFiles", 0);
        downloadedBytes = prefs.getLong("DownloadedBytes", 0);
        uploadedBytes = prefs.getLong("UploadedBytes", 0);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reloading before notifying lets the listener read the stored totals through the getters.
        load();
        if (listener != null) listener.onStatsChanged(this);
    }
}
