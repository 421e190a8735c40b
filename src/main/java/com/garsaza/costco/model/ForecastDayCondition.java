/*
 * Gson maps dt to date, weather to the condition list (empty if the key is absent) and the temp
 * object to the day's low and high.
 */
package com.garsaza.costco.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One day of the daily forecast.
 */
public class ForecastDayCondition {

    @SerializedName("dt")
    private int date;
    @SerializedName("weather")
    private List<WeatherCondition> weatherConditions = new ArrayList<WeatherCondition>();
    /**
     * The temp object is read into its max and min only.
     */
    @SerializedName("temp")
    private ForecastTempCondition forecastTempCondition;

    public int getDate() {
        return date;
    }

    public List<WeatherCondition> getWeatherConditions() {
        return weatherConditions;
    }

    public ForecastTempCondition getForecastTempCondition() {
        return forecastTempCondition;
    }
}
