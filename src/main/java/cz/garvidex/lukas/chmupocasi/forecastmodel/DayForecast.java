/*
 * Holds one forecast entry: its Day label, date, trimmed summary and raw text, with measurements
 * parsed from the raw text on first request. The setters throw NullPointerException on null.
 */
package cz.garvidex.lukas.chmupocasi.forecastmodel;

import cz.garvidex.lukas.chmupocasi.forecast.parser.WeatherParser;

import java.io.Serializable;
import java.util.Date;

public class DayForecast implements Serializable
{
	private final Day day;
	private Date date;
	private String summary;
	private String rawData;
	private Weather measurements;

	public DayForecast(Day day)
	{
		this.day = day;
		this.measurements = null;
	}

	public Date getDate()
	{
		return date;
	}

	/**
	 * Parsed once and cached. setRawData does not clear the cache, so raw data must be set before
	 * the first call.
	 */
	public synchronized Weather getMeasurements()
	{
		if (measurements == null)
		{
			measurements = WeatherParser.parse(rawData);
		}
		return measurements;
	}

	public String getRawData()
	{
		return rawData;
	}

	public Day getDay()
	{
		return day;
	}

	public String getSummary()
	{
		return summary;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public void setRawData(String rawData)
	{
		this.rawData = rawData.trim();
	}

	public void setSummary(String summary)
	{
		this.summary = summary.trim();
	}
}
