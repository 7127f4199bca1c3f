/*
 * Keeps a forecast cache and a per-region map of download results alive across activity recreation
 * by retaining itself. On first creation the cache is taken from the saved-state bundle, otherwise
 * from the serialized file cache.dat in the app's cache directory, otherwise a new empty one is
 * made. onStop writes the cache back to that file. The results map starts empty on each onCreate
 * and has no locking of its own, so callers must guard access to it.
 */
package cz.garvidex.lukas.chmupocasi;

import android.app.Fragment;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import cz.garvidex.lukas.chmupocasi.forecast.ForecastCache;
import cz.garvidex.lukas.chmupocasi.forecastmodel.Region;

/**
 * Retained fragment holding the forecast cache and pending download results.
 */
public class CacheFragment extends Fragment {

    private HashMap<Region, ForecastResult> forecasts;
    private ForecastCache cache;

    private void initCache() {
        // readCacheFile returns null on any read failure, such as a missing file on first run,
        // which leads to an empty cache here.
        if ((cache = readCacheFile()) == null) {
            cache = new ForecastCache();
        }
    }

    private ForecastCache readCacheFile() {
        File file = new File(getActivity().getCacheDir(), "cache.dat");
        ForecastCache cache = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            ObjectInputStream is = new ObjectInputStream(fis);
            // If the file holds another type, the cast throws into the catch below and null is
            // returned.
            cache = (ForecastCache) is.readObject();
            is.close();
        } catch (Exception e) {
        } finally {
            try { if (fis != null) fis.close(); } catch (IOException e) {}
        }

        return cache;
    }

    private void writeCacheFile() {
        File file = new File(getActivity().getCacheDir(), "cache.dat");
        FileOutputStream fos = null;
        ObjectOutputStream os;

        try {
            if (!file.exists() || !file.canWrite()) {
                // createNewFile returns false when the file already exists, so a file that exists
                // but cannot be written is skipped without writing.
                if (!file.createNewFile()) {
                    return;
                }
            }

            fos = new FileOutputStream(file);
            os = new ObjectOutputStream(fos);
            os.writeObject(cache);
            os.close();
        } catch (IOException e) {
        } finally {
            try { if (fos != null) fos.close(); } catch (IOException e) {}
        }
    }

    public ForecastCache getCache() {
        return cache;
    }

    public HashMap<Region, ForecastResult> getForecasts() {
        return forecasts;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Here all about cache should be loaded
        if (savedInstanceState == null || ((cache = (ForecastCache) savedInstanceState.getSerializable("cache")) == null)) {
            // Because the instance is retained, onCreate runs once per fragment rather than on
            // each rotation, so this load is not repeated then.
            initCache();
        }

        forecasts = new HashMap<Region, ForecastResult>();

        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("cache", cache);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Writing on every stop keeps the cache on disk even if the process is later killed in the
        // background.
        writeCacheFile();
    }
}
