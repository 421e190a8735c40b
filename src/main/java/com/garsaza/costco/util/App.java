/*
 * Keeps process-wide settings and session values in one Application object, reachable from any
 * component that can get the application context. Every member is a plain field with a getter and
 * setter. Nothing is checked, saved or loaded here, so booleans start false, numbers start at 0
 * and references start null until some caller sets them.
 */
package com.garsaza.costco.util;

import android.app.Application;

import com.garsaza.costco.activity.MainActivity;
import com.garsaza.costco.model.LocationCondition;

import java.util.ArrayList;

public class App extends Application {

    private boolean isAutoConnect;
    private boolean isBle;
    private boolean isBroadcast;
    private boolean isFahrenheit;
    private boolean isFeedBack;

    /**
     * These strings are stored and returned unchanged, and an unset one stays null, so readers
     * must handle the null case.
     */
    private String connectedAddress;
    private String viewSelection;
    private String selectBed;
    private String remoteStyle;
    private String curCityName;

    private int curCityId;
    private int curKey;
    private int curAlarmId;
    private int duration;

    /**
     * The setter keeps the caller's own list and the getter returns that same list, so a change
     * made through any holder is seen by all of them. It is null until set.
     */
    private ArrayList<LocationCondition> selectedLocation;

    /**
     * Holds whichever activity was last passed to setMainActivity for the life of the process. It
     * changes only when the setter is called again, for example with null.
     */
    private MainActivity mainActivity;

    /**
     * Stored as given, with no range check here.
     */
    private float volume;

    public int getCurCityId() {
        return curCityId;
    }

    public void setCurCityId(int curCityId) {
        this.curCityId = curCityId;
    }

    public String getCurCityName() {
        return curCityName;
    }

    public void setCurCityName(String curCityName) {
        this.curCityName = curCityName;
    }

    public int getCurKey() {
        return curKey;
    }

    public void setCurKey(int curKey) {
        this.curKey = curKey;
    }

    public boolean isFeedBack() {
        return isFeedBack;
    }

    public void setFeedBack(boolean feedBack) {
        isFeedBack = feedBack;
    }

    public String getConnectedAddress() {
        return connectedAddress;
    }

    public void setConnectedAddress(String connectedAddress) {
        this.connectedAddress = connectedAddress;
    }

    public boolean isBroadcast() {
        return isBroadcast;
    }

    public void setBroadcast(boolean broadcast) {
        isBroadcast = broadcast;
    }

    public String getViewSelection() {
        return viewSelection;
    }

    public void setViewSelection(String viewSelection) {
        this.viewSelection = viewSelection;
    }

    /**
     * Adds no start-up work, so every field keeps its default until it is set elsewhere.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    public boolean isAutoConnect() {
        return isAutoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        isAutoConnect = autoConnect;
    }

    public boolean isBle() {
        return isBle;
    }

    public void setBle(boolean ble) {
        isBle = ble;
    }

    public boolean isFahrenheit() {
        return isFahrenheit;
    }

    public void setFahrenheit(boolean fahrenheit) {
        isFahrenheit = fahrenheit;
    }

    public ArrayList<LocationCondition> getSelectedLocation() {
        return selectedLocation;
    }

    public void setSelectedLocation(ArrayList<LocationCondition> selectedLocation) {
        this.selectedLocation = selectedLocation;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public int getCurAlarmId() {
        return curAlarmId;
    }

    public void setCurAlarmId(int curAlarmId) {
        this.curAlarmId = curAlarmId;
    }

    public String getRemoteStyle() {
        return remoteStyle;
    }

    public void setRemoteStyle(String remoteStyle) {
        this.remoteStyle = remoteStyle;
    }

    public String getSelectBed() {
        return selectBed;
    }

    public void setSelectBed(String selectBed) {
        this.selectBed = selectBed;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
