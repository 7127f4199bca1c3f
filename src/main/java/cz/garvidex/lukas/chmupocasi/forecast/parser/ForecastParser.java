/*
 * Turns a text forecast page, read as windows-1250, into a list of DayForecast entries. parse
 * looks only at the lines inside the pre block and switches between situation, forecast-text and
 * precipitation-remark modes on heading lines, while the helpers classify headings by Czech day
 * names. Each finished entry is closed through addEntry, which also takes its day out of the
 * current day list so that generic headings can move on to the next listed day. After the text
 * ends, remarks are appended to matching entries, dates are assigned and a leading duplicate entry
 * is dropped.
 */
package cz.garvidex.lukas.chmupocasi.forecast.parser;

import cz.garvidex.lukas.chmupocasi.forecastmodel.Day;
import cz.garvidex.lukas.chmupocasi.forecastmodel.DayForecast;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class ForecastParser {
	/**
	 * Dates are worked out in Prague local time, so "today" follows that zone rather than the JVM
	 * default zone.
	 */
	final private static TimeZone zone = TimeZone.getTimeZone("Europe/Prague");
	final private static Locale locale = new Locale("cs", "CZ");
	final private static Charset charset = Charset.forName("windows-1250");

	/**
	 * Closes the entry being built. An entry without raw data is dropped and its day stays in
	 * dayList, so a later generic heading can still take that day. Only the first occurrence of the
	 * day is removed.
	 */
	private static void addEntry(ArrayList<DayForecast> list, DayForecast entry, StringBuilder summary, StringBuilder rawData, ArrayList<Day> dayList) {
		String rawDataString = rawData.toString().trim();
		if (entry == null || rawDataString.length() == 0)
			return;
		entry.setSummary(summary.toString().trim().replaceAll("\\s+", " "));
		entry.setRawData(rawDataString.replaceAll("\\s+", " "));
		list.add(entry);
		if (dayList != null)
			dayList.remove(entry.getDay());
	}

	private static String stripBreaks(String text) {
		return text.replace("<br />", "");
	}

	private static void removeDuplicateFirst(ArrayList<DayForecast> list) {
		// Needs at least three entries, and drops the first only when it repeats the second
		// entry's day and has an empty summary.
		if (list.size() > 2 && list.get(0).getDay() == list.get(1).getDay() && list.get(0).getSummary().isEmpty())
			list.remove(0);
	}

	private static void assignDates(ArrayList<DayForecast> list) {
		// Starts at today, one second past midnight. curr only moves forward, so the dates never
		// decrease along the list. Example: on a Wednesday, Thu then Sat get tomorrow and three
		// days ahead, and a Wed entry gets today.
		Calendar curr = Calendar.getInstance(zone);
		curr.set(Calendar.HOUR_OF_DAY, 0);
		curr.set(Calendar.MINUTE, 0);
		curr.set(Calendar.SECOND, 1);
		for (DayForecast item : list) {
			if (item.getDay() != Day.UNKNOWN && item.getDay() != Day.NIGHT) {
				while (item.getDay().getCalendarDay() != curr.get(Calendar.DAY_OF_WEEK))
					curr.add(Calendar.DAY_OF_YEAR, 1);
				item.setDate(curr.getTime());
			}
		}
		// the first night takes the date of the entry that follows it
		for (int i = 0; i < list.size(); ++i) {
			DayForecast item = list.get(i);
			if (item.getDay() == Day.NIGHT) {
				// A night that is last in the list gets no date.
				if (i < list.size() - 1)
					item.setDate(list.get(i + 1).getDate());
				break;
			}
		}
	}

	private static Day parseDayName(String dayName) {
		Day day;
		if (dayName.contains("pondělí"))
			day = Day.Mon;
		else if (dayName.contains("úterý"))
			day = Day.Tue;
		else if (dayName.matches(".*střed[yau].*"))
			day = Day.Wed;
		else if (dayName.contains("čtvrtek"))
			day = Day.Thu;
		else if (dayName.contains("pátek"))
			day = Day.Fri;
		else if (dayName.matches(".*sobot[yau].*"))
			day = Day.Sat;
		else if (dayName.matches(".*neděl[ei].*"))
			day = Day.Sun;
		else if (dayName.contains("noc"))
			day = Day.NIGHT;
		else if (dayName.matches(".*([Pp]očasí|[Pp]ředpověď|den|večer).*"))
			day = Day.UNKNOWN;
		else
			day = null;
		return day;
	}

	private static Day parseDayHeading(String line) {
		if (!line.endsWith(":"))
			return null;
		return parseDayName(line);
	}

	private static ArrayList<Day> parseDayList(String line) {
		ArrayList<Day> result = new ArrayList<Day>();
		if (line.endsWith(":"))
			return result;
		int pos;
		// Splits on single spaces. Two spaces in a row give an empty token, which the i == pos
		// check skips. Example: "noc na sobotu" yields [NIGHT, Sat], which is kept because it is
		// not made only of nights.
		for (int i = 0; i < line.length(); i = pos + 1) {
			pos = line.indexOf(" ", i);
			if (pos < 0)
				pos = line.length();
			if (i == pos)
				continue;
			String s = line.substring(i, pos);
			Day day;
			if (s.contains("pondělí"))
				day = Day.Mon;
			else if (s.contains("úterý"))
				day = Day.Tue;
			else if (s.matches("střed[yau].*"))
				day = Day.Wed;
			else if (s.contains("čtvrtek"))
				day = Day.Thu;
			else if (s.contains("pátek"))
				day = Day.Fri;
			else if (s.matches("sobot[yau].*"))
				day = Day.Sat;
			else if (s.matches("neděl[ei].*"))
				day = Day.Sun;
			else if (s.matches("noc.*"))
				day = Day.NIGHT;
			else
				continue;
			result.add(day);
		}
		// a list made only of nights does not count as a list of days
		boolean allNight = true;
		for (Day i : result)
			if (i != Day.NIGHT) {
				allNight = false;
				break;
			}
		if (allNight)
			result.clear();
		return result;
	}

	public static ArrayList<DayForecast> parse(InputStream inputStream) throws IOException {
		ArrayList<DayForecast> result = new ArrayList<DayForecast>(4);
		HashMap<Day, String> remarks = new HashMap<Day, String>(6);
		BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, charset));
		boolean data = false;
		boolean situation = false;
		boolean rawData = false;
		boolean remarksMode = false;
		StringBuilder situationText = new StringBuilder();
		StringBuilder rawDataText = new StringBuilder();
		DayForecast current = null;
		ArrayList<Day> dayList = null;
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			// Everything up to and including the line holding <pre> is ignored.
			if (!data) {
				if (line.contains("<pre>"))
					data = true;
				continue;
			}
			if (line.contains("</pre>"))
				break;
			line = stripBreaks(line).replaceAll("==+", "").replaceAll("--+", "").replace("\n", "");
			if (line.length() == 0)
				continue;
			if (line.contains("ČHMÚ"))
				continue;
			if (line.contains("Čas vydání"))
				continue;
			// Day lists are looked for only outside a situation or remarks block, so day names
			// inside their text stay part of it.
			if (!situation && !remarksMode){
				ArrayList<Day> list = parseDayList(line);
				if (list.size() != 0) {
					addEntry(result, current, situationText, rawDataText, dayList);
					situationText.setLength(0);
					rawDataText.setLength(0);
					dayList = list;
					current = null;
					situation = rawData = remarksMode = false;
					continue;
				}
			}
			// A heading line with these three words in this order, each letter in either case, is
			// skipped without changing the mode.
			if (line.matches(".*[Pp][Řř][Ee][Dd][Pp][Oo][Vv][Ěě][Ďď].*[Pp][Rr][Oo].*[Kk][Rr][Aa][Jj].*"))
				continue;
			if (line.matches(".*[Ss]ituace\\s*:.*")) {
				// An entry still open is closed with the situation it was written under.
				addEntry(result, current, situationText, rawDataText, dayList);
				current = null;
				situation = true;
				situationText.setLength(0);
				rawData = false;
				continue;
			}
			if (line.contains("Předpokládané množství srážek")) {
				situation = rawData = false;
				remarksMode = true;
				continue;
			}
			Day day = parseDayHeading(line);
			if (day != null) {
				remarksMode = situation = false;
				// situationText is not reset here, so every entry closed before the next situation
				// line gets the same summary.
				addEntry(result, current, situationText, rawDataText, dayList);
				// A generic heading takes the first day still in dayList. That day is removed when
				// this entry closes, so the next generic heading gets the following day.
				if (day == Day.UNKNOWN && dayList != null && !dayList.isEmpty())
					current = new DayForecast(dayList.get(0));
				else
					current = new DayForecast(day);
				rawDataText.setLength(0);
				rawData = true;
				continue;
			}
			if (situation) {
				situationText.append(' ');
				situationText.append(line);
			} else if (rawData) {
				rawDataText.append(' ');
				rawDataText.append(line);
			} else if (remarksMode) {
				// The line is lowercased only to find the day, and the original text is what gets
				// stored.
				Day currentDay = parseDayName(line.toLowerCase(locale));
				if (currentDay != null) {
					int pos = line.indexOf(':');
					if (pos > 0)
						remarks.put(currentDay, line.substring(pos));
				}
			}
		}
		// Closes the last entry, since no later heading is left to close it.
		addEntry(result, current, situationText, rawDataText, dayList);
		if (!remarks.isEmpty()) {
			for (DayForecast i : result) {
				// Remarks only reach entries whose day matches exactly, so a generic entry that
				// took a listed day gets that day's remark.
				String remark = remarks.get(i.getDay());
				if (remark != null)
					if (i.getRawData() != null)
						i.setRawData(i.getRawData().concat(" Srážky" + remark));
			}
		}
		// Dates come after the remarks and before the duplicate check, so a dropped first entry
		// still does not shift the dates of the others.
		assignDates(result);
		removeDuplicateFirst(result);
		return result;
	}
}
