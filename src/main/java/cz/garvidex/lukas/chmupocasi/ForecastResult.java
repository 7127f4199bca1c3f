package cz.garvidex.lukas.chmupocasi;

import cz.garvidex.lukas.chmupocasi.forecastmodel.Forecast;
import cz.garvidex.lukas.chmupocasi.forecastmodel.Region;

/**
 * Describes result of downloading forecast
 *
 */
public class ForecastResult {

    /**
     * Only SUCCESS results carry a forecast; for the other statuses getForecast returns null.
     */
    public enum Status {
        PROGRESS, SUCCESS, SUCCESS_UNCHANGED, ERROR
    };

    /**
     * Status of the download
     */
    private final Status status;

    /**
     * Region of result
     */
    private final Region region;

    /**
     * Saved forecast after success download
     */
    private final Forecast forecast;

    /**
     * Init result without forecast
     * @param region
     * @param status
     */
    public ForecastResult(Region region, Status status) {
        this.region = region;
        this.status = status;
        // Used for PROGRESS, SUCCESS_UNCHANGED and ERROR results.
        this.forecast = null;
    }

    /**
     * Init result with region and forecast -> can only be successs result
     * @param region
     * @param forecast
     */
    public ForecastResult(Region region, Forecast forecast) {
        this.region = region;
        // The status is always SUCCESS here, whatever forecast is passed.
        this.status = Status.SUCCESS;
        this.forecast = forecast;
    }

    public Forecast getForecast() {
        return forecast;
    }

    public Region getRegion() {
        return region;
    }

    public Status getStatus() {
        return status;
    }
}
