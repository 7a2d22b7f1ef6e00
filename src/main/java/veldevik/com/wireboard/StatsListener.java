/*
 * Notified with the tracker whenever the stored usage statistics change.
 */
package veldevik.com.wireboard;

public interface StatsListener {
    void onStatsChanged(StatsTracker stats);
}
