/*
 * Runs on the tracker's handler, saving only when dirty, then reposts itself after 1000 ms.
 */
package veldevik.com.wireboard;

class StatsSaveTask implements Runnable
{
    final         StatsTracker stats;

    StatsSaveTask(StatsTracker stats)
    {
        this.stats = stats;
    }

    @Override public void run()
    {
        if(stats.dirty)
            stats.save();

        stats.handler.postDelayed(this,1000);
    }
}
