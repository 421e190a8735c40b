/*
 * Gson fills the fields from the weather answer's keys, renaming dt, name, weather and main
 * through @SerializedName, while cod keeps its own name. The condition list starts empty, so an
 * answer without a weather key leaves an empty list rather than null.
 */
package com.garsaza.costco.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer for today's weather (data/2.5/weather).
 */
public class CurrentDayCondition {

    private int cod;
    @SerializedName("dt")
    private int date;
    @SerializedName("name")
    private String locationName;
    @SerializedName("weather")
    private List<WeatherCondition> weatherConditions = new ArrayList<WeatherCondition>();
    /**
     * Holds the temperature inside the "main" object.
     */
    @SerializedName("main")
    private TempCondition tempCondition;

    public int getCod() {
        return cod;
    }

    public int getDate() {
        return date;
    }

    public String getLocationName() {
        return locationName;
    }

    public List<WeatherCondition> getWeatherConditions() {
        return weatherConditions;
    }

    public TempCondition getTempCondition() {
        return tempCondition;
    }
}
