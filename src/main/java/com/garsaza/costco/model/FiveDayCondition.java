package com.garsaza.costco.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer for the daily forecast (data/2.5/forecast/daily), today first.
 */
public class FiveDayCondition {

    private int cod;
    private List<ForecastDayCondition> list = new ArrayList<ForecastDayCondition>();

    public int getCod() {
        return cod;
    }

    public List<ForecastDayCondition> getList() {
        return list;
    }
}
