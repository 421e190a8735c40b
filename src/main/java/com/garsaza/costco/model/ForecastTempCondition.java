/*
 * Gson maps the temp object's max and min keys onto tempHigh and tempLow; a missing key leaves
 * 0.0.
 */
package com.garsaza.costco.model;

import com.google.gson.annotations.SerializedName;

/**
 * A forecast day's lowest and highest temperature.
 */
public class ForecastTempCondition {

    @SerializedName("max")
    private double tempHigh;
    @SerializedName("min")
    private double tempLow;

    public double getTempHigh() {
        return tempHigh;
    }

    public double getTempLow() {
        return tempLow;
    }
}
