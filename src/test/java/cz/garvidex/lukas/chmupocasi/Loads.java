/*
 * Tests call this after an activity is built or a load is triggered, so they see finished loads.
 * It reads the loader's private field "thread" by reflection, so that field's name and type must
 * stay as they are.
 */
package cz.garvidex.lukas.chmupocasi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;

import cz.garvidex.lukas.chmupocasi.forecast.ForecastLoader;

/**
 * Lets the loader's worker threads finish and hands their messages to the main looper.
 */
final class Loads {
    private Loads() {
    }

    static void await(Activity activity) throws Exception {
        ForecastLoader loader = (ForecastLoader) activity.getFragmentManager().findFragmentByTag("forecastDownloader");
        Field field = ForecastLoader.class.getDeclaredField("thread");
        field.setAccessible(true);
        // This runs queued main-thread work, which may start the loader's thread.
        shadowOf(Looper.getMainLooper()).idle();
        Thread thread;
        // A finished task may start the pending one on a new thread.
        while ((thread = (Thread) field.get(loader)) != null && thread.isAlive()) {
            // Joins in steps of up to ten seconds and rechecks the field after each one.
            thread.join(10000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
