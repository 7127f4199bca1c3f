package cz.garvidex.lukas.chmupocasi;

import android.content.Context;
import android.content.SharedPreferences;

import cz.garvidex.lukas.chmupocasi.forecastmodel.Region;

/**
 * Helper class reading data from Settings
 *
 */
public class AppUtils {

    /**
     * Read location value from shared preferences
     * @param context
     * @return Stored region, the first one if none is stored
     */
    public static Region loadLocation(Context context) {
        // All four methods must use the same file name and keys.
        SharedPreferences pref = context.getSharedPreferences("cz.garvidex.lukas.chmu", Context.MODE_PRIVATE);
        // The region is stored as its ordinal, so reordering Region changes which region a saved
        // value means. A stored value outside the enum range throws
        // ArrayIndexOutOfBoundsException.
        return Region.values()[pref.getInt("location", 0)];
    }

    /**
     * Read if icons should be shown from shared preferences
     * @param context
     * @return If icons are enabled, true by default
     */
    public static boolean loadIconsEnabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences("cz.garvidex.lukas.chmu", Context.MODE_PRIVATE);
        return pref.getBoolean("icons", true);
    }

    /**
     * Save location to shared preferences
     * @param context
     * @param region Region of location on which forecast should be downloaded/shown
     */
    public static void saveLocation(Context context, Region region) {
        SharedPreferences.Editor pref = context.getSharedPreferences("cz.garvidex.lukas.chmu", Context.MODE_PRIVATE).edit();
        pref.putInt("location", region.ordinal());
        // apply returns at once and writes to disk in the background.
        pref.apply();
    }

    /**
     * Save if icons should be shown into shared preferences
     * @param context
     * @param enabled
     */
    public static void saveIconsEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor pref = context.getSharedPreferences("cz.garvidex.lukas.chmu", Context.MODE_PRIVATE).edit();
        pref.putBoolean("icons", enabled);
        pref.apply();
    }
}
