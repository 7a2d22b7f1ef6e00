/*
 * Works on the app's download folder, a directory named after the app_name string at the root of
 * external storage. deleteDownloadedFiles removes the regular files in it. getDownloadedStats
 * counts those files and sums their sizes. Both methods first require the storage to be mounted,
 * and both log rather than throw on any error.
 */
package veldevik.com.wireboard;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Utility class to work with transmitted files on the device or keep the device's storage clean
 */

public abstract class StorageUtil {

    protected static final String TAG = StorageUtil.class.getName();

    public static void deleteDownloadedFiles(Context context) {
        try {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                throw new Exception("External storage unavailable");

            File filestore = new File(Environment.getExternalStorageDirectory() + File.separator + context.getText(R.string.app_name));
            if (filestore.exists()) {
                File files[] = filestore.listFiles();

                // Only regular files are deleted; subdirectories and their contents are left in
                // place.
                for (File f : files) {

                    if (f.isFile()) {
                        try {
                            // File.delete reports failure by returning false, which is not checked
                            // here. The catch only sees thrown exceptions such as
                            // SecurityException.
                            f.delete();
                        } catch (Exception ex) {
                            Log.w(TAG, "Exception while trying to delete file " + ex.getMessage());
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Log.w(TAG, "Exception while trying to delete files: " + ex.getMessage());
        }
    }

    public static TransferStats getDownloadedStats(Context context) {
        try {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                throw new Exception("External storage unavailable");

            File filestore = new File(Environment.getExternalStorageDirectory() + File.separator + context.getText(R.string.app_name));
            if (filestore.exists() && filestore.listFiles() != null) {


                TransferStats stats = new TransferStats();

                // Example: two files of 100 and 250 bytes give files 2 and bytes 350.
                for (File currentFile : filestore.listFiles()) {

                    if (currentFile.isFile()) {

                        stats.files++;
                        stats.bytes += currentFile.length();
                    }
                }

                return stats;
            }

        } catch (Exception ex) {
            Log.w(TAG, "Exception while trying to get file list: " + ex.getMessage());
        }

        // Unmounted storage, a missing or unlistable folder, or any exception yields zero files
        // and zero bytes.
        return new TransferStats();
    }


    /**
     * A plain result holder whose fields both start at zero.
     */
    public static class TransferStats {
        public long bytes = 0;
        public int files = 0;
    }

}
