/*
 * Wraps measure values in an array indexed by Measure ordinals.
 */
package cz.garvidex.lukas.chmupocasi.forecastmodel;

import java.io.Serializable;

public class Weather implements Serializable
{
	public enum Measure
	{
		CLOUD_COVER,
		RAIN,
		SHOWERS,
		STORM,
		FOG,
		SNOW
	}

	/**
	 * Stored without copying. It needs at least six elements for getSnow, since SNOW is ordinal 5.
	 */
	private double values[];

	public Weather(double[] values)
	{
		this.values = values;
	}

	public double getCloudCover()
	{
		return values[Measure.CLOUD_COVER.ordinal()];
	}

	public double getRain()
	{
		return values[Measure.RAIN.ordinal()];
	}

	public double getShowers()
	{
		return values[Measure.SHOWERS.ordinal()];
	}

	public double getSnow()
	{
		return values[Measure.SNOW.ordinal()];
	}

	public double getStorm()
	{
		return values[Measure.STORM.ordinal()];
	}
}
