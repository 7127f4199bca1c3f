/*
 * Tests ForecastParser against pages built in memory. parse() wraps the given lines in the page's
 * only pre block, with heading-like text before and after it, and encodes the page as windows-1250
 * bytes. Each result is checked by its Day, raw text, shared summary and date. Expected dates are
 * the next matching weekday, counted forward from today in Prague time.
 */
package cz.garvidex.lukas.chmupocasi.forecast.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

import cz.garvidex.lukas.chmupocasi.forecastmodel.Day;
import cz.garvidex.lukas.chmupocasi.forecastmodel.DayForecast;

public class ForecastParserTest {

    private static ArrayList<DayForecast> parse(String... lines) throws Exception {
        // "V pátek:" and the text before the block would make entries if they were read. The
        // expected day lists show that only the pre block counts.
        String page = "<html><body>\nPředpověď mimo blok:\nmimo blok\n<pre>\n" + String.join("\n", lines)
                + "\n</pre>\nV pátek:\nza blokem\n</body></html>\n";
        // The Czech text must come back from these windows-1250 bytes unchanged for the text
        // assertions to match.
        return ForecastParser.parse(new ByteArrayInputStream(page.getBytes(Charset.forName("windows-1250"))));
    }

    private static List<Day> days(List<DayForecast> entries) {
        List<Day> days = new ArrayList<Day>();
        for (DayForecast entry : entries) {
            days.add(entry.getDay());
        }
        return days;
    }

    /** The first date on or after the given one that falls on the weekday. */
    private static Calendar next(Calendar from, int weekday) {
        // The calendar is cloned so the caller's calendar is not moved. A date already on the
        // weekday is returned as it is, so next(Wednesday, WEDNESDAY) is that same Wednesday.
        Calendar calendar = (Calendar) from.clone();
        while (calendar.get(Calendar.DAY_OF_WEEK) != weekday) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar;
    }

    private static void assertSameSecond(Calendar expected, Date actual) {
        // Whole seconds are compared, so the milliseconds of the moment each time was taken do not
        // matter.
        assertEquals(expected.getTimeInMillis() / 1000, actual.getTime() / 1000);
    }

    @Test
    public void readsDatedDaysWithSituationAndRainfallRemarks() throws Exception {
        List<DayForecast> entries = parse(
                "ČHMÚ - regionální předpověď",
                "Čas vydání: 8:00",
                "=========================",
                "PŘEDPOVĚĎ POČASÍ PRO KRAJ: Kraj Vysočina",
                "Situace:",
                "Nad   střední Evropou",
                "se udržuje tlaková výše.",
                "Ve středu:",
                "Polojasno. Nejvyšší teploty",
                "2 až 6 °C.",
                "V noci:",
                "Jasno.",
                "Ve čtvrtek:",
                "Místy déšť.",
                "V sobotu:",
                "Zataženo.",
                "Předpokládané množství srážek:",
                "Čtvrtek: 0 až 2 mm",
                "Čtvrtek: 1 až 4 mm");

        // Only the four headings make entries. "Situace:" and the rainfall block make none.
        assertEquals(Arrays.asList(Day.Wed, Day.NIGHT, Day.Thu, Day.Sat), days(entries));
        assertEquals("Polojasno. Nejvyšší teploty 2 až 6 °C.", entries.get(0).getRawData());
        // Thursday's rainfall line is appended as "Srážky: ...", and of the two Čtvrtek lines the
        // later one (1 až 4 mm) is the one kept.
        assertEquals("Místy déšť. Srážky: 1 až 4 mm", entries.get(2).getRawData());
        assertEquals("Zataženo.", entries.get(3).getRawData());
        for (DayForecast entry : entries) {
            // The situation lines are joined with their runs of spaces collapsed, and every entry
            // carries the same text.
            assertEquals("Nad střední Evropou se udržuje tlaková výše.", entry.getSummary());
        }

        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        // Each entry's date is expected at one second past midnight in Prague.
        today.set(Calendar.SECOND, 1);
        Calendar wednesday = next(today, Calendar.WEDNESDAY);
        Calendar thursday = next(wednesday, Calendar.THURSDAY);
        assertSameSecond(wednesday, entries.get(0).getDate());
        // The night after Wednesday takes the date of the entry that follows it, Thursday.
        assertSameSecond(thursday, entries.get(1).getDate());
        assertSameSecond(thursday, entries.get(2).getDate());
        // Saturday is counted on from Thursday, since no Friday heading comes between them.
        assertSameSecond(next(thursday, Calendar.SATURDAY), entries.get(3).getDate());
    }

    @Test
    public void dayListsGiveGenericHeadingsTheirDays() throws Exception {
        // The leading line lists weekdays in the order in which the later generic headings take
        // them.
        List<DayForecast> entries = parse(
                "pondělí úterý",
                "Předpověď počasí:",
                "Počasí přes den:",
                "Oblačno.",
                "Počasí večer:",
                "Jasno.",
                "noc noci",
                "Zítra přes den:",
                "Mlhy.");

        // The empty first heading is dropped and leaves Monday to the next generic heading.
        assertEquals(Arrays.asList(Day.Mon, Day.Tue, Day.UNKNOWN), days(entries));
        assertEquals("Oblačno.", entries.get(0).getRawData());
        // A list made only of nights is text, not a list, and the unknown day gets no date.
        assertEquals("Jasno. noc noci", entries.get(1).getRawData());
        assertNull(entries.get(2).getDate());
    }

    @Test
    public void headingsPreferWeekdaysAndSituationKeepsDayNames() throws Exception {
        List<DayForecast> entries = parse(
                "Situace:",
                "Fronta přejde v úterý a středa bude chladná.",
                "V noci na pátek:",
                "Déšť.",
                "V pátek:",
                "Sníh.",
                "V noci:",
                "Mráz.");

        // "V noci na pátek:" names a weekday and becomes Fri, not NIGHT. The day names inside the
        // situation text make no entries.
        assertEquals(Arrays.asList(Day.Fri, Day.Fri, Day.NIGHT), days(entries));
        assertEquals("Fronta přejde v úterý a středa bude chladná.", entries.get(0).getSummary());
        // Both Friday entries get the same date.
        assertEquals(entries.get(0).getDate(), entries.get(1).getDate());
        // A night that ends the list has no following entry to take a date from.
        assertNull(entries.get(2).getDate());
    }

    @Test
    public void firstEntryRepeatingTheNextDayWithoutSituationIsDropped() throws Exception {
        List<DayForecast> entries = parse(
                "V pondělí:",
                "Oblačno.",
                "V pondělí:",
                "Zataženo.",
                "V úterý:",
                "Jasno.");

        // With no situation block, a first entry whose day is repeated by the next heading is
        // dropped, leaving one Monday.
        assertEquals(Arrays.asList(Day.Mon, Day.Tue), days(entries));
        // The Monday that remains is the second one.
        assertEquals("Zataženo.", entries.get(0).getRawData());
    }

    @Test
    public void pageWithoutPreBlockGivesNoEntries() throws Exception {
        String page = "<html><body>Stránka nenalezena</body></html>";
        // A page with no pre block gives an empty list, not null.
        assertEquals(0, ForecastParser.parse(new ByteArrayInputStream(page.getBytes("US-ASCII"))).size());
    }
}
