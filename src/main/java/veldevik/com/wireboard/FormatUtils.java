package veldevik.com.wireboard;

import android.os.Build;

import java.util.Locale;

/**
 * Small text helpers: the device name sent to clients, human readable sizes and a null-safe
 * string comparison.
 */
public class FormatUtils {

    private static final String[] SI_UNITS = {"kB", "MB", "GB", "TB"};
    private static final String[] BINARY_UNITS = {"KiB", "MiB", "GiB", "TiB"};

    private FormatUtils() {
    }

    /**
     * "Manufacturer Model" with the manufacturer capitalised. When the model already starts with
     * the manufacturer, the model alone is used so the name is not repeated.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();

        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return capitalize(model);
        }
        if (model.isEmpty()) {
            return capitalize(manufacturer);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
    }

    /**
     * Same as formatSize(bytes, false): 1024-based units.
     */
    public static String formatSize(long bytes) {
        return formatSize(bytes, false);
    }

    /**
     * Below one unit the plain count, e.g. "123B". Otherwise one decimal and no space, e.g.
     * "1.5MB" with si (1000-based) or "1.5MiB" without (1024-based).
     */
    public static String formatSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + "B";
        }
        String[] units = si ? SI_UNITS : BINARY_UNITS;
        double value = bytes;
        int index = -1;
        // 0.05 below the next unit would print as "1024.0", so it moves up a unit already.
        while (value >= unit - 0.05 && index < units.length - 1) {
            value /= unit;
            index++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[index]);
    }

    /**
     * True when both are null or both hold equal text.
     */
    public static boolean equalsNullSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
