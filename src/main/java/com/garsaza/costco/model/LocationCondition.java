/*
 * Gson reads cities from the search answer, including the nested sys.country. The constructor
 * builds the same shape by hand, so either source yields the country through
 * getSys().getCountry().
 */
package com.garsaza.costco.model;

import com.google.gson.annotations.SerializedName;

/**
 * A city: its id, name and country.
 */
public class LocationCondition {

    @SerializedName("id")
    private int locationId;
    @SerializedName("name")
    private String locationName;
    private Sys sys;

    public LocationCondition(int locationId, String locationName, String country) {
        this.locationId = locationId;
        this.locationName = locationName;
        this.sys = new Sys();
        // Country lives in the nested Sys, so the constructor creates it and writes its private
        // field directly.
        this.sys.country = country;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public Sys getSys() {
        return sys;
    }

    public static class Sys {
        private String country;

        public String getCountry() {
            return country;
        }
    }
}
