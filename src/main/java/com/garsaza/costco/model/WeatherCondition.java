package com.garsaza.costco.model;

import com.google.gson.annotations.SerializedName;

/**
 * One weather condition: its numeric id, its name ("Clear", "Rain", ...) and icon code.
 */
public class WeatherCondition {

    @SerializedName("id")
    private int conditionId;
    @SerializedName("main")
    private String condition;
    private String icon;

    public int getConditionId() {
        return conditionId;
    }

    public String getCondition() {
        return condition;
    }

    public String getIcon() {
        return icon;
    }
}
