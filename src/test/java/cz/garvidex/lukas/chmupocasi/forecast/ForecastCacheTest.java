/*
 * Tests how ForecastCache rates and forgets a stored forecast, and how Forecast.dropOld trims past
 * entries. The helpers build DayForecast entries dated relative to now and wrap them in a
 * Forecast. changeSlotDate uses reflection to reach the cache's private slots array, indexed by
 * region ordinal, and rewrites the time that store() recorded. This lets a test act as if a
 * forecast had been stored hours or days ago without waiting.
 */
package cz.garvidex.lukas.chmupocasi.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.UnaryOperator;

import org.junit.Test;

import cz.garvidex.lukas.chmupocasi.forecastmodel.Day;
import cz.garvidex.lukas.chmupocasi.forecastmodel.DayForecast;
import cz.garvidex.lukas.chmupocasi.forecastmodel.Forecast;
import cz.garvidex.lukas.chmupocasi.forecastmodel.Region;

public class ForecastCacheTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000;
    private static final Region REGION = Region.OLOMOUCKY;

    /**
     * The age is subtracted from the current time, so a positive age dates the entry in the past
     * and a negative one, such as -24 * HOUR, dates it a day ahead.
     */
    private static DayForecast entry(Day day, long age) {
        DayForecast entry = new DayForecast(day);
        entry.setDate(new Date(System.currentTimeMillis() - age));
        return entry;
    }

    private static Forecast forecast(DayForecast... entries) {
        // The entries are wrapped in a resizable ArrayList, because the fixed-size view from
        // Arrays.asList throws on removal and dropOld removes entries.
        return new Forecast(new ArrayList<DayForecast>(Arrays.asList(entries)), 1);
    }

    /** Replaces the slot time that store() gave the region's forecast by what change makes of it. */
    public static void changeSlotDate(ForecastCache cache, Region region, UnaryOperator<Date> change) throws Exception {
        Field slots = ForecastCache.class.getDeclaredField("slots");
        slots.setAccessible(true);
        // The slot for a region sits at its ordinal. This is called only after store() for that
        // region, so the slot holds the object whose date field is replaced.
        Object slot = ((Object[]) slots.get(cache))[region.ordinal()];
        Field date = slot.getClass().getDeclaredField("date");
        date.setAccessible(true);
        // The stored date is handed to change, so a caller could shift it. Both tests here ignore
        // it and return a fixed time.
        date.set(slot, change.apply((Date) date.get(slot)));
    }

    @Test
    public void freshnessFollowsTheLimitsOfTheSlotTheForecastWasStoredIn() throws Exception {
        // Hours below which a forecast is FRESH, then RECENT, for the 8:00, 13:00 and 19:00 slots.
        int[][] limits = { { 5, 35 }, { 5, 59 }, { 13, 48 } };
        Calendar prague = Calendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
        long now = System.currentTimeMillis();
        for (int age = 0; age < 72; age++) {
            // The extra half hour keeps the store time off an hour boundary. For example, age 10
            // at 00:30 now gives 14:00 the day before, which picks the 13:00 limits {5, 59} and
            // expects RECENT.
            Date date = new Date(now - age * HOUR - HOUR / 2);
            prague.setTime(date);
            int hour = prague.get(Calendar.HOUR_OF_DAY);
            if (hour < 8) {
                continue; // no slot starts before 8:00
            }
            int[] limit = limits[hour >= 19 ? 2 : hour >= 13 ? 1 : 0];
            ForecastCache cache = new ForecastCache();
            // The entry is dated a day ahead so the forecast still has a future entry. Only the
            // slot time then decides freshness.
            cache.store(REGION, forecast(entry(Day.Mon, -24 * HOUR)));
            changeSlotDate(cache, REGION, stored -> date);

            // An age equal to a limit already falls into the next, staler class. With the 8:00
            // limits, age 5 gives RECENT and age 35 gives OLD.
            ForecastCache.Freshness expected = age < limit[0] ? ForecastCache.Freshness.FRESH
                    : age < limit[1] ? ForecastCache.Freshness.RECENT : ForecastCache.Freshness.OLD;
            assertEquals("stored at " + hour + " h, " + age + " h ago", expected, cache.freshnessOf(REGION));
        }
    }

    @Test
    public void forecastWithOnlyPastEntriesIsForgotten() throws Exception {
        ForecastCache cache = new ForecastCache();
        // An empty cache reports OLD and has no forecast.
        assertEquals(ForecastCache.Freshness.OLD, cache.freshnessOf(REGION));
        assertNull(cache.forecastFor(REGION));

        Forecast past = forecast(entry(Day.Mon, 25 * HOUR));
        cache.store(REGION, past);
        // The slot time is six days back at 13 h in Prague, far past every RECENT limit.
        Calendar slot = Calendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
        slot.add(Calendar.DAY_OF_YEAR, -6);
        slot.set(Calendar.HOUR_OF_DAY, 13);
        changeSlotDate(cache, REGION, stored -> slot.getTime());
        // The forecast is still returned once. Only after freshnessOf has reported OLD does
        // forecastFor give null.
        assertSame(past, cache.forecastFor(REGION));
        assertEquals(ForecastCache.Freshness.OLD, cache.freshnessOf(REGION));
        assertNull(cache.forecastFor(REGION));
    }

    @Test
    public void dropOldRemovesTheLeadingPastEntries() {
        DayForecast kept = entry(Day.Wed, 2 * HOUR);
        DayForecast afterKept = entry(Day.Thu, 30 * HOUR);
        // The entries 25 h and 10 h in the past are dropped, while the one 2 h in the past and
        // everything after it are kept.
        Forecast forecast = forecast(entry(Day.Tue, 25 * HOUR), entry(Day.NIGHT, 10 * HOUR), kept, afterKept);
        forecast.dropOld();
        assertEquals(Arrays.asList(kept, afterKept), forecast.getEntries());

        DayForecast night = entry(Day.NIGHT, 8 * HOUR);
        DayForecast undated = new DayForecast(Day.UNKNOWN);
        forecast = forecast(night, entry(Day.Fri, 30 * HOUR));
        forecast.dropOld();
        // A NIGHT entry 8 h in the past at the head of the list is kept.
        assertSame(night, forecast.getEntries().get(0));
        forecast = forecast(undated, entry(Day.Fri, 30 * HOUR));
        forecast.dropOld();
        // An undated UNKNOWN entry at the head is not dropped either, so both entries remain.
        assertEquals(2, forecast.getEntries().size());
    }
}
