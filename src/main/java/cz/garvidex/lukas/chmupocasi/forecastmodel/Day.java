/*
 * Labels a forecast entry as a weekday, night or unknown, pairing each with a string resource and
 * a Calendar day-of-week constant.
 */
package cz.garvidex.lukas.chmupocasi.forecastmodel;

import cz.garvidex.lukas.chmupocasi.R;

import java.util.Calendar;

public enum Day {
	/**
	 * -1 marks the two values without a weekday; ordinals do not follow Calendar's numbering.
	 */
	UNKNOWN(R.string.day_unknown, -1),
	NIGHT(R.string.day_night, -1),
	Mon(R.string.day_mon, Calendar.MONDAY),
	Tue(R.string.day_tue, Calendar.TUESDAY),
	Wed(R.string.day_wed, Calendar.WEDNESDAY),
	Thu(R.string.day_thu, Calendar.THURSDAY),
	Fri(R.string.day_fri, Calendar.FRIDAY),
	Sat(R.string.day_sat, Calendar.SATURDAY),
	Sun(R.string.day_sun, Calendar.SUNDAY);

	private final int labelId;
	private final int calendarDay;

	private Day(int labelId, int calendarDay)
	{
		this.labelId = labelId;
		this.calendarDay = calendarDay;
	}

	public int getCalendarDay()
	{
		return calendarDay;
	}

	public int getLabelId()
	{
		return labelId;
	}
}
