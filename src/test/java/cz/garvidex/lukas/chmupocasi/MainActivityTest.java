/*
 * Drives MainActivity under Robolectric against a local service and checks what the user sees:
 * list rows, the status line, menus, the about dialog, row flipping, and cached or reloaded
 * forecasts. Each test serves a temporary copy of stubs/pages, so it can delete or rewrite pages,
 * while expected rows are always parsed from the untouched stubs/pages. Tests launch through
 * launchController, which brings the activity up and waits for its first load. They call
 * Loads.await after every action that starts a download.
 */
package cz.garvidex.lukas.chmupocasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import cz.garvidex.lukas.chmupocasi.forecast.ForecastCache;
import cz.garvidex.lukas.chmupocasi.forecast.ForecastCacheTest;
import cz.garvidex.lukas.chmupocasi.forecast.parser.ForecastParser;
import cz.garvidex.lukas.chmupocasi.forecastmodel.DayForecast;
import cz.garvidex.lukas.chmupocasi.forecastmodel.Forecast;
import cz.garvidex.lukas.chmupocasi.forecastmodel.Region;
import cz.garvidex.lukas.chmupocasi.ui.ForecastViewFragment;
import stubs.ForecastService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path pages;
    private ForecastService service;

    @Before
    public void startService() throws Exception {
        pages = folder.getRoot().toPath();
        // The pages are copied for each test, so deleting or rewriting them in one test cannot
        // affect another test or the originals.
        try (DirectoryStream<Path> stubs = Files.newDirectoryStream(Paths.get("stubs/pages"))) {
            for (Path page : stubs) {
                Files.copy(page, pages.resolve(page.getFileName()));
            }
        }
        service = new ForecastService(pages);
        service.start();
    }

    @After
    public void stopService() throws Exception {
        service.stop();
    }

    private static MainActivity launch() throws Exception {
        return launchController().get();
    }

    private static ActivityController<MainActivity> launchController() throws Exception {
        // setup brings the activity through create, start and resume. The wait afterwards lets the
        // first region's load finish before a test reads the list.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Loads.await(controller.get());
        return controller;
    }

    private static ForecastViewFragment fragment(MainActivity activity) {
        return (ForecastViewFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
    }

    private static CacheFragment cacheFragment(MainActivity activity) {
        return (CacheFragment) activity.getFragmentManager().findFragmentByTag("cache");
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.forecastView);
    }

    /** The row at position i as the list builds it. */
    private static View row(MainActivity activity, int i) {
        ListView list = list(activity);
        // Passing null as convertView makes the adapter build a new row, so the result does not
        // depend on views the ListView has recycled.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static ArrayList<DayForecast> page(Region region) throws Exception {
        // This reads the original stub, not the served copy. After a test breaks its copy, it
        // still yields the forecast that was shown before.
        try (InputStream in = Files.newInputStream(Paths.get("stubs/pages/p_" + region.code() + ".html"))) {
            return ForecastParser.parse(in);
        }
    }

    private static void assertShows(MainActivity activity, Region region) throws Exception {
        ArrayList<DayForecast> days = page(region);
        // The list has one row per day plus one more; the launch test finds the issue time in that
        // last row.
        assertEquals(days.size() + 1, list(activity).getAdapter().getCount());
        for (int i = 0; i < days.size(); i++) {
            View row = row(activity, i);
            assertEquals(activity.getString(days.get(i).getDay().getLabelId()), text(row, R.id.dayView));
            assertEquals(days.get(i).getRawData(), text(row, R.id.forecastTextView));
        }
    }

    private static String statusText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.forecastViewStatusText)).getText().toString();
    }

    /** The activity's options menu, inflated and prepared as when the user opens it. */
    private static Menu menu(MainActivity activity) {
        // A PopupMenu only supplies an empty Menu to inflate into. onPrepareOptionsMenu then sets
        // the items as the activity would, including the icons check mark the tests read.
        Menu menu = new PopupMenu(activity, list(activity)).getMenu();
        activity.getMenuInflater().inflate(R.menu.main, menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void select(MainActivity activity, Menu menu, int id) {
        // The item goes through the activity's own onMenuItemSelected, so the menu passed in is
        // the one whose check state the test reads afterwards.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    @Test
    public void launchShowsTheFirstRegionsForecastWithIconsAndTime() throws Exception {
        MainActivity activity = launch();

        assertShows(activity, Region.values()[0]);
        View day = row(activity, 0);
        assertEquals(View.VISIBLE, day.findViewById(R.id.forecastIconView).getVisibility());
        Spanned text = (Spanned) ((TextView) day.findViewById(R.id.forecastTextView)).getText();
        StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // The first bold span in the first day's text must cover exactly the temperature range
        // from the stub page.
        assertEquals("3 až 7 °C", text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());
        int last = list(activity).getAdapter().getCount() - 1;
        assertTrue(text(row(activity, last), R.id.forecasttime).startsWith("Předpověď vydána "));
        assertEquals(ForecastViewFragment.Status.SUCCESS, fragment(activity).getStatus());
    }

    @Test
    public void regionChosenInTheActionBarIsShownAndOpenedOnTheNextLaunch() throws Exception {
        MainActivity activity = launch();

        // Selecting a navigation item starts a download for that region, hence the wait before the
        // rows are checked.
        activity.getActionBar().setSelectedNavigationItem(Region.PLZENSKY.ordinal());
        Loads.await(activity);
        assertShows(activity, Region.PLZENSKY);
        activity.getActionBar().setSelectedNavigationItem(Region.ZLINSKY.ordinal());
        Loads.await(activity);
        assertShows(activity, Region.ZLINSKY);

        // A second launch builds a new activity, which must restore ZLINSKY from the saved
        // preference and load it.
        MainActivity next = launch();
        assertEquals(Region.ZLINSKY.ordinal(), next.getActionBar().getSelectedNavigationIndex());
        assertShows(next, Region.ZLINSKY);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void regionChosenInTheSideListIsShownAndChecked() throws Exception {
        MainActivity activity = launch();
        ListView regions = activity.findViewById(R.id.regionListView);
        ListAdapter adapter = regions.getAdapter();
        assertEquals(Region.values().length, adapter.getCount());
        for (Region region : Region.values()) {
            assertEquals(activity.getString(region.getLabelResId()),
                    ((TextView) adapter.getView(region.ordinal(), null, regions)).getText().toString());
        }

        // performItemClick with a null view still reaches the list's click handling and sets its
        // checked item.
        regions.performItemClick(null, Region.JIHOCESKY.ordinal(), Region.JIHOCESKY.ordinal());
        Loads.await(activity);

        assertShows(activity, Region.JIHOCESKY);
        assertTrue(regions.isItemChecked(Region.JIHOCESKY.ordinal()));
    }

    @Test
    public void refreshShowsProgressThenSuccessHiddenAfterThreeSeconds() throws Exception {
        MainActivity activity = launch();
        // Letting the launch's success status expire first means the states checked below come
        // only from this refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ForecastViewFragment.Status.HIDDEN, fragment(activity).getStatus());

        shadowOf(activity).clickMenuItem(R.id.action_update);
        // PROGRESS is already showing right after the click, before Loads.await lets the download
        // finish.
        assertEquals(ForecastViewFragment.Status.PROGRESS, fragment(activity).getStatus());
        assertEquals(activity.getString(R.string.status_progress), statusText(activity));
        Loads.await(activity);
        assertEquals(activity.getString(R.string.status_success), statusText(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.forecastViewStatus).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ForecastViewFragment.Status.HIDDEN, fragment(activity).getStatus());
        assertEquals(View.GONE, activity.findViewById(R.id.forecastViewStatus).getVisibility());
    }

    @Test
    public void refreshErrorsWithoutAUsablePageOrConnectionAndATapHidesIt() throws Exception {
        MainActivity activity = launch();
        // Deleting the served copy makes the refresh fail. The expected rows still come from
        // stubs/pages, so the test proves the earlier forecast stays on screen.
        Files.delete(pages.resolve("p_" + Region.values()[0].code() + ".html"));

        shadowOf(activity).clickMenuItem(R.id.action_update);
        Loads.await(activity);
        assertEquals(ForecastViewFragment.Status.ERROR, fragment(activity).getStatus());
        assertEquals(activity.getString(R.string.status_error), statusText(activity));
        // The launch's success would have hidden itself by now; the newer error stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ForecastViewFragment.Status.ERROR, fragment(activity).getStatus());
        View status = activity.findViewById(R.id.forecastViewStatus);
        assertEquals(View.VISIBLE, status.getVisibility());
        status.performClick();
        assertEquals(ForecastViewFragment.Status.HIDDEN, fragment(activity).getStatus());
        assertEquals(View.GONE, status.getVisibility());
        assertShows(activity, Region.values()[0]);

        // A page that exists but holds no forecast also ends in ERROR and keeps the old rows.
        Files.write(pages.resolve("p_" + Region.values()[0].code() + ".html"), "<html>Nic</html>".getBytes("US-ASCII"));
        shadowOf(activity).clickMenuItem(R.id.action_update);
        Loads.await(activity);
        assertEquals(ForecastViewFragment.Status.ERROR, fragment(activity).getStatus());
        assertShows(activity, Region.values()[0]);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the refresh ends in ERROR as well.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.action_update);
        Loads.await(activity);
        assertEquals(ForecastViewFragment.Status.ERROR, fragment(activity).getStatus());
    }

    @Test
    public void weatherIconsMenuTurnsIconsOffAndOnAndIsRemembered() throws Exception {
        MainActivity activity = launch();
        // Icons start visible, as the launch test shows, so this first selection turns them off.
        // The next launch must read that choice back.
        select(activity, menu(activity), R.id.action_weatherIcons);
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.forecastIconView).getVisibility());

        MainActivity next = launch();
        assertEquals(View.GONE, row(next, 0).findViewById(R.id.forecastIconView).getVisibility());
        Menu menu = menu(next);
        assertFalse(menu.findItem(R.id.action_weatherIcons).isChecked());
        select(next, menu, R.id.action_weatherIcons);
        assertTrue(menu.findItem(R.id.action_weatherIcons).isChecked());
        assertEquals(View.VISIBLE, row(next, 0).findViewById(R.id.forecastIconView).getVisibility());
    }

    @Test
    public void aboutOpensTheDialog() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        // The dialog fragment is added by a fragment transaction, so pending transactions are run
        // before it is looked up by its tag.
        activity.getFragmentManager().executePendingTransactions();

        DialogFragment about = (DialogFragment) activity.getFragmentManager().findFragmentByTag("aboutDialog");
        assertTrue(about.getDialog().isShowing());
        assertEquals(activity.getString(R.string.app_name), shadowOf((AlertDialog) about.getDialog()).getTitle().toString());
        TextView message = about.getDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.about_text), message.getText().toString());
    }

    private static void swipe(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        // This makes one horizontal drag at y 10 from fromX to toX over 40 ms, with a single move
        // event. Going from 200 to 100 is a leftward swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, toX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void dayRowFlipsBetweenForecastAndSituation() throws Exception {
        MainActivity activity = launch();
        View row = row(activity, 0);
        ViewSwitcher switcher = row.findViewById(R.id.viewSwitcher);
        View forecast = row.findViewById(R.id.forecastView);
        View situation = row.findViewById(R.id.situationView);
        // The situation side shows the first day's summary from the stub page.
        assertEquals(page(Region.values()[0]).get(0).getSummary(), text(row, R.id.situationContentView));

        // The header arrows and the side switches each flip the row both ways. assertSame checks
        // which child the switcher is showing.
        row.findViewById(R.id.listHeadRight).performClick();
        assertSame(situation, switcher.getCurrentView());
        row.findViewById(R.id.listHeadLeft).performClick();
        assertSame(forecast, switcher.getCurrentView());
        row.findViewById(R.id.switchRight).performClick();
        assertSame(situation, switcher.getCurrentView());
        row.findViewById(R.id.switchLeft).performClick();
        assertSame(forecast, switcher.getCurrentView());

        View content = row.findViewById(R.id.listContent);
        swipe(content, 200, 100);
        assertSame(situation, switcher.getCurrentView());
        swipe(content, 100, 200);
        assertSame(forecast, switcher.getCurrentView());
    }

    @Test
    public void cacheIsWrittenOnStopAndShownOnTheNextLaunchWithoutTheService() throws Exception {
        ActivityController<MainActivity> controller = launchController();
        // Stopping writes cache.dat. The service is then stopped, so the next launch can show the
        // region only from that file.
        controller.pause().stop();
        assertTrue(new File(controller.get().getCacheDir(), "cache.dat").isFile());
        service.stop();

        MainActivity next = launch();
        assertShows(next, Region.values()[0]);
    }

    @Test
    public void recentForecastIsAskedForWithIfModifiedSince() throws Exception {
        Region region = Region.values()[0];
        Path file = pages.resolve("p_" + region.code() + ".html");
        // The page's file time is set an hour back here, and set to the present only after its
        // text changes. The first restart therefore finds the page unchanged, and the second finds
        // it newer.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - 3600000));
        ActivityController<MainActivity> controller = launchController();
        ForecastCache cache = cacheFragment(controller.get()).getCache();
        Forecast first = cache.forecastFor(region);

        // A day back makes any stored forecast RECENT.
        ForecastCacheTest.changeSlotDate(cache, region, stored -> new Date(stored.getTime() - 24 * 3600000L));
        assertEquals(ForecastCache.Freshness.RECENT, cache.freshnessOf(region));
        controller.pause().stop().restart().start().resume();
        Loads.await(controller.get());
        // assertSame shows the very same Forecast object is kept, so the unchanged answer did not
        // replace the stored slot.
        assertSame(first, cache.forecastFor(region));
        assertEquals(ForecastViewFragment.Status.SUCCESS, fragment(controller.get()).getStatus());

        // The page is read and written as windows-1250, so the Czech text keeps its encoding
        // through the replace.
        String changed = new String(Files.readAllBytes(file), Charset.forName("windows-1250"))
                .replace("3 až 7 °C", "5 až 9 °C");
        Files.write(file, changed.getBytes(Charset.forName("windows-1250")));
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis()));
        // Still RECENT: the unchanged answer left the stored slot as it was.
        controller.pause().stop().restart().start().resume();
        Loads.await(controller.get());
        assertNotEquals(first, cache.forecastFor(region));
        assertTrue(text(row(controller.get(), 0), R.id.forecastTextView).contains("5 až 9 °C"));
    }

    @Test
    public void recreationKeepsForecastRegionAndStatus() throws Exception {
        ActivityController<MainActivity> controller = launchController();
        controller.get().getActionBar().setSelectedNavigationItem(Region.LIBERECKY.ordinal());
        Loads.await(controller.get());
        // Deleting LIBERECKY's page makes the refresh end in ERROR, so recreation must keep both
        // the shown region and that error status.
        Files.delete(pages.resolve("p_" + Region.LIBERECKY.code() + ".html"));
        shadowOf(controller.get()).clickMenuItem(R.id.action_update);
        Loads.await(controller.get());

        // recreate builds a new activity in the same controller, so controller.get() is fetched
        // again afterwards.
        controller.recreate();
        Loads.await(controller.get());
        MainActivity activity = controller.get();
        assertEquals(Region.LIBERECKY.ordinal(), activity.getActionBar().getSelectedNavigationIndex());
        assertShows(activity, Region.LIBERECKY);
        assertEquals(ForecastViewFragment.Status.ERROR, fragment(activity).getStatus());
        assertEquals(activity.getString(R.string.status_error), statusText(activity));
    }

    @Test
    public void downloadRunningDuringRecreationReachesTheNewActivity() throws Exception {
        ActivityController<MainActivity> controller = launchController();
        byte[] body = Files.readAllBytes(pages.resolve("p_" + Region.values()[0].code() + ".html"));
        // Port 0 picks a free loopback port. The property points downloads at this socket, with %s
        // standing for the region code as in the stub file names.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("chmupocasi.forecastUrl", "http://127.0.0.1:" + slow.getLocalPort() + "/p_%s.html");
            shadowOf(controller.get()).clickMenuItem(R.id.action_update);
            controller.recreate();
            try (Socket client = slow.accept()) {
                // The request is read once into a buffer and never parsed.
                client.getInputStream().read(new byte[4096]);
                OutputStream out = client.getOutputStream();
                // The reply is written only after recreate, so the download begun before
                // recreation finishes into the new activity. It is a minimal HTTP/1.0 answer whose
                // Content-Length matches the stub body.
                out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("US-ASCII"));
                out.write(body);
            }
        }
        Loads.await(controller.get());
        MainActivity activity = controller.get();
        // The new activity must show success and hold the downloaded forecast in its cache
        // fragment.
        assertEquals(ForecastViewFragment.Status.SUCCESS, fragment(activity).getStatus());
        assertNotNull(cacheFragment(activity).getCache().forecastFor(Region.values()[0]));
    }
}
