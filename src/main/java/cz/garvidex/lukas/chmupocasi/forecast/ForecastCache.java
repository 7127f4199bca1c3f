/*
 * Caches one forecast per region and rates how stale it is against three daily publishing times on
 * Prague time. store stamps an entry with the start of the slot then in effect, not the download
 * moment. freshnessOf compares the whole hours since that stamp with per-slot limits, trims past
 * days and drops the entry once none remain.
 */
package cz.garvidex.lukas.chmupocasi.forecast;

import cz.garvidex.lukas.chmupocasi.forecastmodel.Forecast;
import cz.garvidex.lukas.chmupocasi.forecastmodel.Region;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ForecastCache implements Serializable
{
	private static class Slot implements Serializable
	{
		Date date;
		Forecast forecast;
	}

	public enum Freshness
	{
		FRESH, // Forecast from last valid slot, needs no update.
		RECENT, // Not from last valid slot, but not old enough yet to update.
		OLD
	};

	private static final int[] hours = { 8, 13, 19 };
	/**
	 * Rows follow hours; column 1 is the fresh limit and column 2 the recent limit, in hours,
	 * matching Freshness ordinals. For the 8:00 slot, ages 0 to 4 are fresh and 5 to 34 recent.
	 */
	private static final int[][] hourLimits = { { 0, 5, 35 }, { 0, 5, 59 }, { 0, 13, 48 } };
	private static final TimeZone pragueZone = TimeZone.getTimeZone("Europe/Prague");

	private final Slot slots[] = new Slot[Region.values().length];

	private Date currentSlotTime()
	{
		Calendar calendar = Calendar.getInstance(pragueZone);
		int slot = slotIndexFor(calendar.get(Calendar.HOUR_OF_DAY));

		if (slot < 0)
		{
			// Before 8:00 no slot of today has begun, so yesterday's 19:00 is used.
			calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 1);
			slot = hours.length - 1;
		}

		calendar.set(Calendar.HOUR_OF_DAY, hours[slot]);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTime();
	}

	private int slotIndexFor(int hour)
	{
		// Scans downward so the first match is the latest slot already begun; hour 15 gives 1 and
		// hour 7 gives -1.
		for (int k = hours.length - 1; k >= 0; k--)
		{
			if (hour >= hours[k])
			{
				return k;
			}
		}
		return -1;
	}

	private int slotIndexOf(Date date)
	{
		Calendar calendar = Calendar.getInstance(pragueZone);
		calendar.setTime(date);
		return slotIndexFor(calendar.get(Calendar.HOUR_OF_DAY));
	}

	private int hoursSince(Date date)
	{
		// Integer division truncates, so 59 minutes count as 0 hours.
		return (int)((Calendar.getInstance(pragueZone).getTime().getTime() - date.getTime()) / 3600000);
	}

	public void store(Region region, Forecast forecast)
	{
		int j = region.ordinal();
		if (slots[j] == null)
		{
			slots[j] = new Slot();
		}
		slots[j].date = currentSlotTime();
		slots[j].forecast = forecast;
	}

	public Forecast forecastFor(Region region)
	{
		Slot slot = slots[region.ordinal()];
		return slot == null ? null : slot.forecast;
	}

	/**
	 * @return Freshness of forecast for this region.
	 */
	public Freshness freshnessOf(Region region)
	{
		Slot slot = slots[region.ordinal()];
		if (slot == null)
		{
			return Freshness.OLD;
		}

		int age = hoursSince(slot.date);
		int slotIndex = slotIndexOf(slot.date);
		if (age < hourLimits[slotIndex][Freshness.RECENT.ordinal()])
		{
			return Freshness.FRESH;
		}

		// Past the fresh limit, outdated days are removed from the stored forecast object itself.
		slot.forecast.dropOld();
		if (slot.forecast.getEntries().isEmpty())
		{
			// too old; forget it
			slots[region.ordinal()] = null;
			return Freshness.OLD;
		}

		return age < hourLimits[slotIndex][Freshness.OLD.ordinal()] ? Freshness.RECENT : Freshness.OLD;
	}
}
