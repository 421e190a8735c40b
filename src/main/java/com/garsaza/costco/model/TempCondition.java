package com.garsaza.costco.model;

import com.google.gson.annotations.SerializedName;

/**
 * Today's temperature ("main" of the weather answer).
 */
public class TempCondition {

    @SerializedName("temp")
    private double temperature;

    public double getTemperature() {
        return temperature;
    }
}
