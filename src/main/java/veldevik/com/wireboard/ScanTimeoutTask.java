package veldevik.com.wireboard;

import android.util.Log;

/**
 * Runnable to handle a timeout of a pending scan request
 */

class ScanTimeoutTask implements Runnable {

    final ShareHelperActivity shareActivity;

    ScanTimeoutTask(ShareHelperActivity shareActivity) {
        this.shareActivity = shareActivity;
    }

    /**
     * Reports the scan as finished with a null result, so the activity stops waiting when no
     * result arrives in time.
     */
    @Override
    public void run() {
        Log.w(ShareHelperActivity.LOG_TAG, "Scanrequest timeout for " + shareActivity.sharedFilePath);
        // Report the scan as completed without a result
        shareActivity.onScanCompleted(shareActivity.sharedFilePath, null);
    }
}
