/*
 * Gson reads the search answer's cod and its matching cities; the list stays empty when the key is
 * absent.
 */
package com.garsaza.costco.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the city search (data/2.5/find).
 */
public class LocationConditions {

    private int cod;
    private List<LocationCondition> list = new ArrayList<LocationCondition>();

    public int getCod() {
        return cod;
    }

    public List<LocationCondition> getList() {
        return list;
    }
}
