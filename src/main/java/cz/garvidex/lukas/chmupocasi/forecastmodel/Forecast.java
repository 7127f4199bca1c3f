/*
 * Holds a list of day entries with a timestamp and can prune entries that have already passed.
 */
package cz.garvidex.lukas.chmupocasi.forecastmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class Forecast implements Serializable
{
	private static final TimeZone zone = TimeZone.getTimeZone("Europe/Prague");
	
	private final ArrayList<DayForecast> entries;
	private final long timestamp;
	
	public Forecast(ArrayList<DayForecast> entries, long timestamp)
	{
		this.entries = entries;
		this.timestamp = timestamp;
	}
	
	public void dropOld()
	{
		Iterator<DayForecast> it = entries.iterator();
		while(it.hasNext())
		{
			DayForecast df = it.next();
			Date date = df.getDate();
			// Pruning stops at the first entry that has no date or is still current, so only a
			// leading run is removed.
			if (date == null) break;
			long delta = Calendar.getInstance(zone).getTime().getTime() - date.getTime();
			// An entry is kept under 24 hours past, and a NIGHT entry only under 9. A night dated
			// 18:00 is dropped at 03:01 the next day.
			if (delta <= (24 * 60 * 60 * 1000) && (df.getDay() != Day.NIGHT || delta <= (9 * 60 * 60 * 1000)))
			{
				break;
			}
			it.remove();
		}
	}
	
	public ArrayList<DayForecast> getEntries()
	{
		return entries;
	}
	
	public long getTimestamp()
	{
		return timestamp;
	}
}
