package cz.garvidex.lukas.chmupocasi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cz.garvidex.lukas.chmupocasi.forecast.ForecastLoader;
import cz.garvidex.lukas.chmupocasi.forecastmodel.Region;
import cz.garvidex.lukas.chmupocasi.ui.AboutDialogFragment;
import cz.garvidex.lukas.chmupocasi.ui.ForecastViewFragment;

/**
 * Main activity of the application.
 *
 */
public class MainActivity extends Activity {

    /**
     * Location selected by user.
     */
    private Region selectedRegion;

    /**
     * Fragment which downloads forecasts.
     */
    private ForecastLoader forecastDownloader;

    /**
     * Frament showing given forecasts in ui.
     */
    private ForecastViewFragment forecastView;

    /**
     * Retained across activity recreation (see CacheFragment), so the cache and pending results
     * survive a rotation.
     */
    private CacheFragment cacheFragment;

    private Handler handler;

    /**
     * Guards the forecasts map of the cache fragment, which the handler fills and
     * handleDownloadResult drains.
     */
    private final Object lock = new Object();

    /**
     * True only after recreation from a saved state and until the next onPause; it decides whether
     * onStart reloads or only redisplays.
     */
    private boolean configChanged;

    /**
     * Shows cached forecast for the selected region and requests a refresh if it is not fresh.
     */
    private void loadForecast() {
        switch (cacheFragment.getCache().freshnessOf(selectedRegion)) {
            case FRESH:
                // Show it
                forecastView.addForecast(cacheFragment.getCache().forecastFor(selectedRegion));
                break;
            case RECENT:
                // Show it and ask again for refreshed data
                forecastView.addForecast(cacheFragment.getCache().forecastFor(selectedRegion));
                requestForecast(true);
                break;
            case OLD:
                // Show it, show progress and ask for refreshed data
                forecastView.addForecast(cacheFragment.getCache().forecastFor(selectedRegion));
                forecastView.showProgress();
                requestForecast(false);
                break;
        }
    }

    /**
     * Set this region as selected, save it, update views and load its forecast.
     * Called when the user picks a region in the list or in the action bar navigation.
     * @param region Region selected by user.
     */
    private void selectRegion(Region region) {
        selectedRegion = region;
        AppUtils.saveLocation(this, selectedRegion);
        forecastView.hideStatus();
        loadForecast();
        // Picks up a result that arrived for this region while another one was selected, or shows
        // progress if its download is still running.
        handleDownloadResult();
    }

    /**
     * Distinguish mobile and tablet devices.
     * @return If is app running in landscape mode on tablet.
     */
    private boolean isWideLandscape() {
        // Only LARGE and XLARGE screen sizes count as tablets; small and normal screens never get
        // the side list.
        boolean isTablet = (((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
                ((getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE));

        return isTablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Puts result from receiver into cache (if forecast was downloaded), removes from hash map, update view
     */
    private void handleDownloadResult() {
        ForecastResult result;
        synchronized (lock) {
            // Only the selected region's result is consumed; results for other regions wait in the
            // map until that region is selected.
            result = cacheFragment.getForecasts().get(selectedRegion);

            // A PROGRESS entry is left in the map so that switching back to this region shows
            // progress again until the final result replaces it.
            if (result != null && result.getStatus() != ForecastResult.Status.PROGRESS) {
                cacheFragment.getForecasts().remove(selectedRegion);
            }
        }

        if (result != null) {
            switch (result.getStatus()) {
                case SUCCESS:
                    // The result's region equals selectedRegion here, because the handler keys the
                    // map by the result's region.
                    cacheFragment.getCache().store(result.getRegion(), result.getForecast());
                    forecastView.addForecast(result.getForecast());
                    forecastView.showSuccess();
                    break;
                case PROGRESS:
                    forecastView.showProgress();
                    break;
                // Unchanged and error results only update a visible status, so a refresh started
                // with the status hidden stays silent.
                case SUCCESS_UNCHANGED:
                    if (forecastView.getStatus() == ForecastViewFragment.Status.HIDDEN) {
                        break;
                    }
                    forecastView.showSuccess();
                    break;
                case ERROR:
                    if (forecastView.getStatus() != ForecastViewFragment.Status.HIDDEN) {
                        forecastView.showError();
                    }
                    break;
            }
        }
    }

    /**
     * Starts loading of forecast for selected region, or posts an error result when there is no connection
     */
    private void requestForecast(boolean conditional) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Without a connection no download starts; the ERROR result goes through the handler and
        // the map like a loader result.
        if (networkInfo != null && networkInfo.isConnected()) {
            forecastDownloader.startLoad(selectedRegion, conditional);
        } else {
            handler.sendMessage(Message.obtain(handler, 3, new
                    ForecastResult(selectedRegion, ForecastResult.Status.ERROR)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FragmentManager fm = getFragmentManager();
        // Fragments retained from before a recreation are reused; they are only created on the
        // first start, so no second copy is added under the same tag.
        if ((cacheFragment = (CacheFragment) fm.findFragmentByTag("cache")) == null) {
            cacheFragment = new CacheFragment();
            fm.beginTransaction().add(cacheFragment, "cache").commit();
        }
        if ((forecastDownloader = (ForecastLoader) fm.findFragmentByTag("forecastDownloader")) == null) {
            forecastDownloader = new ForecastLoader();
            fm.beginTransaction().add(forecastDownloader, "forecastDownloader").commit();
        }
        forecastView = (ForecastViewFragment) fm.findFragmentById(R.id.fragment);

        // Init handler, set handler to the ForecastLoader
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ForecastResult result = (ForecastResult) msg.obj;
                if (result != null) {
                    synchronized (lock) {
                        cacheFragment.getForecasts().put(result.getRegion(), result);
                    }
                    handleDownloadResult();
                }
            }
        };
        // Set on every creation, including when the loader was retained, so results reach this
        // activity's handler.
        forecastDownloader.setHandler(handler);

        selectedRegion = AppUtils.loadLocation(this);

        // List adapter for wide landscape
        if (isWideLandscape()) {
            // Init list
            ListView regionListView = findViewById(R.id.regionListView);
            regionListView.setAdapter(new LocationAdapter(this));
            regionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position i is Region.values()[i] because LocationAdapter lists regions in
                    // ordinal order; picking the current region again does nothing.
                    if (selectedRegion != Region.values()[i]) {
                        selectRegion(Region.values()[i]);
                    }
                }
            });
        }

        // False on a first launch, when there is no saved state.
        configChanged = savedInstanceState != null && savedInstanceState.getBoolean("confChange", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // For every other than wide landscape: init spinner in action bar
        if (!isWideLandscape()) {
            // Init navigation
            ActionBar bar = getActionBar();
            if (bar != null) {
                bar.setDisplayShowTitleEnabled(false);
                bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                bar.setListNavigationCallbacks(new LocationAdapter(this), new NavigationListener());
                // The navigation index is the region ordinal, in the same order as the adapter.
                bar.setSelectedNavigationItem(selectedRegion.ordinal());
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_update:
                forecastView.showProgress();
                requestForecast(false);
                return true;
            case R.id.action_weatherIcons:
                // The checked state is toggled here by hand; an options menu item does not toggle
                // itself.
                boolean isEnabled = !item.isChecked();
                forecastView.refreshIcons(isEnabled);
                item.setChecked(isEnabled);
                return super.onOptionsItemSelected(item);
            case R.id.action_about:
                new AboutDialogFragment().show(getFragmentManager(), "aboutDialog");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so that an onStart without recreation, such as returning from the background,
        // loads the forecast again.
        configChanged = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_weatherIcons);
        // Re-read from preferences each time the menu is prepared.
        item.setChecked(AppUtils.loadIconsEnabled(MainActivity.this));
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate treats any recreation from this bundle as a configuration change.
        outState.putBoolean("confChange", true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After recreation the cached forecast is only redisplayed; pending results are not read
        // here.
        if (configChanged) {
            forecastView.addForecast(cacheFragment.getCache().forecastFor(selectedRegion));
        } else {
            loadForecast();
            handleDownloadResult();
        }

        if (isWideLandscape()) {
            ((ListView) findViewById(R.id.regionListView)).setItemChecked(selectedRegion.ordinal(), true);
        }

        // Dithering -> smooth background gradient
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }


    /**
     * Listener for navigation element.
     */
    private class NavigationListener implements ActionBar.OnNavigationListener {
        @Override
        public boolean onNavigationItemSelected(int i, long l) {
            // Do not change region if still the same
            if (selectedRegion != Region.values()[i]) {
                selectRegion(Region.values()[i]);
            }
            return true;
        }
    }
}
