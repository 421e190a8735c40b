/*
 * Robolectric tests of the weather screen (fragment 1) and the weather settings screen (fragment
 * 6). Each test may seed the saved-city list in shared preferences with saveCities before launch.
 * It then opens a screen and lets the main looper and real time run through Start.settle, so that
 * answers fetched on background threads reach the views. Each test checks the shown texts, the
 * preferences and the app's current key. The expected names and temperatures depend on the weather
 * answers the app receives during the run.
 */
package com.garsaza.costco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garsaza.costco.fragment.WeatherFragment;
import com.garsaza.costco.fragment.WeatherSettingsFragment;
import com.garsaza.costco.util.Constants;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class WeatherTest extends HostTest {

    /**
     * Saves the cities as id, name, country triples in the keys locs_size and
     * locs_id_/locs_name_/locs_sys_ with index i; leftover arguments past a whole triple are
     * dropped by the division by three. curKey counts cities from 1, and 0 means the phone's own
     * location. For example, curKey 3 with London, Paris and Berlin stores idNameCountry[6],
     * Berlin's id, as the current city.
     */
    private void saveCities(int curKey, Object... idNameCountry) {
        android.content.SharedPreferences.Editor editor = prefs().edit().putInt("locs_size", idNameCountry.length / 3);
        for (int i = 0; i < idNameCountry.length / 3; i++) {
            editor.putInt("locs_id_" + i, (Integer) idNameCountry[3 * i])
                    .putString("locs_name_" + i, (String) idNameCountry[3 * i + 1])
                    .putString("locs_sys_" + i, (String) idNameCountry[3 * i + 2]);
        }
        // With key 0 no current city id is written, so the weather screen falls back to the
        // phone's location.
        if (curKey > 0) {
            editor.putInt(Constants.CUR_CITY_ID, (Integer) idNameCountry[3 * curKey - 3]);
        }
        editor.putInt(Constants.CUR_KEY, curKey).commit();
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The weather settings screen as the menu opens it; gives its city search field. */
    private AutoCompleteTextView openWeatherSettings() throws Exception {
        launch();
        activity.goToFragment(6);
        app.setViewSelection(Constants.LAYOUT_WEATHER_SETTINGS);
        Start.settle(100);
        return (AutoCompleteTextView) view(R.id.autoCompleteTextView);
    }

    @Test
    public void phoneLocationShowsTodayAndTheNextFourDays() throws Exception {
        launch();
        activity.goToFragment(1);
        // 1500 ms gives the background request time to finish and its callback, posted to the main
        // looper, time to run.
        Start.settle(1500);
        assertEquals("New York", text(R.id.labelLocationName));
        assertEquals("5°", text(R.id.labelDay1Temp));
        assertEquals("Sunny", text(R.id.labelDay1Weather));
        assertEquals("9°", text(R.id.labelDay2TempHigh));
        assertEquals("3°", text(R.id.labelDay3TempLow));
        assertEquals("12°", text(R.id.labelDay5TempHigh));
        // The location icon shows only while the phone's own location is displayed; the Paris test
        // expects it to be INVISIBLE.
        assertEquals(View.VISIBLE, view(R.id.icLoc).getVisibility());
        assertFalse(((PullToRefreshScrollView) view(R.id.pull_refresh_scrollview)).isRefreshing());
    }

    @Test
    public void swipingStepsThroughTheSavedCitiesInTheChosenUnits() throws Exception {
        // Key 0, so the screen starts on the phone's location, with London and Paris as keys 1 and
        // 2.
        saveCities(0, 2643743, "London", "GB", 2988507, "Paris", "FR");
        prefs().edit().putBoolean(Constants.IS_FAHRENHEIT, true).commit();
        launch();
        activity.goToFragment(1);
        Start.settle(1500);
        WeatherFragment weather = shown(WeatherFragment.class);

        // Keys wrap over 0..2: from 0, RIGHT lands on key 2 (Paris), and LEFT then goes from 2
        // back to 0.
        weather.doResult(WeatherFragment.RIGHT);
        Start.settle(1000);
        assertEquals("Paris", text(R.id.labelLocationName));
        assertEquals("49°", text(R.id.labelDay1Temp));
        assertEquals(View.INVISIBLE, view(R.id.icLoc).getVisibility());
        // Both the saved preference and the app's in-memory key are checked, since the two must
        // stay in step.
        assertEquals(2, prefs().getInt(Constants.CUR_KEY, 0));

        weather.doResult(WeatherFragment.LEFT);
        Start.settle(1000);
        assertEquals("New York", text(R.id.labelLocationName));
        assertEquals(0, app.getCurKey());
    }

    @Test
    public void aCityThatTheServerDoesNotKnowStillEndsTheRefresh() throws Exception {
        // The only saved city has an id the server does not know, and it is the current one.
        saveCities(1, 999, "Atlantis", "XX");
        launch();
        activity.goToFragment(1);
        Start.settle(1500);
        // On a failed answer the label stays empty, but the pull-to-refresh spinner must still
        // stop.
        assertEquals("", text(R.id.labelLocationName));
        assertFalse(((PullToRefreshScrollView) view(R.id.pull_refresh_scrollview)).isRefreshing());
    }

    @Test
    public void searchSuggestsCitiesAndAPickedOneIsSavedAndShown() throws Exception {
        AutoCompleteTextView search = openWeatherSettings();
        ((ToggleButton) view(R.id.toggleTempMode)).setChecked(false);
        assertTrue(prefs().getBoolean(Constants.IS_FAHRENHEIT, false));

        search.setText("Lo");
        Start.settle(500);
        // Two letters bring no suggestions, so no adapter is set at all.
        assertEquals(null, search.getAdapter());
        search.setText("Lon");
        Start.settle(500);
        assertEquals(1, search.getAdapter().getCount());
        assertEquals("London, GB", search.getAdapter().getItem(0));

        // The parent and view are passed as null, so the listener may rely only on the position.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Start.settle(1500);
        assertEquals(1, prefs().getInt("locs_size", 0));
        assertEquals(2643743, prefs().getInt("locs_id_0", 0));
        // The picked city becomes the first saved one, so its key is 1.
        assertEquals(1, prefs().getInt(Constants.CUR_KEY, 0));
        assertTrue(shown(WeatherFragment.class) instanceof WeatherFragment);
        assertEquals("London", text(R.id.labelLocationName));
        // Shown in Fahrenheit because the toggle was switched at the start of this test.
        assertEquals("47°", text(R.id.labelDay1Temp));
    }

    @Test
    public void aSuggestionPickedFromTheNarrowedListIsTheOneSaved() throws Exception {
        AutoCompleteTextView search = openWeatherSettings();
        search.setText("New");
        Start.settle(500);
        assertEquals(2, search.getAdapter().getCount());

        // Typing on narrows the shown suggestions before the next answer arrives.
        ((android.widget.Filterable) search.getAdapter()).getFilter().filter("Newa");
        // Filtering runs asynchronously, so the test polls until the narrowed list has one entry.
        waitFor(() -> search.getAdapter().getCount() == 1);
        assertEquals("Newark, US", search.getAdapter().getItem(0));
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Position 0 of the narrowed list is Newark, not the first item of the earlier two-item
        // list.
        assertEquals("Newark", prefs().getString(Constants.CUR_CITY_NAME, null));
    }

    @Test
    public void deletingTheCurrentLastCityMakesTheNewLastOneCurrent() throws Exception {
        // Berlin, the last of three cities, is current with key 3.
        saveCities(3, 2643743, "London", "GB", 2988507, "Paris", "FR", 2950159, "Berlin", "DE");
        launch();
        activity.goToFragment(6);
        Start.settle(100);
        WeatherSettingsFragment settings = shown(WeatherSettingsFragment.class);
        ListView cities = (ListView) view(R.id.cityListView);
        // Long-clicks Berlin at position 2; context menu item 0 then deletes it.
        cities.getOnItemLongClickListener().onItemLongClick(cities, null, 2, 2);
        settings.onContextItemSelected(new RoboMenuItem(0));

        assertEquals(2, cities.getAdapter().getCount());
        // With Berlin gone, key 3 is out of range, so Paris, now last, becomes key 2 and the
        // current city.
        assertEquals(2, prefs().getInt(Constants.CUR_KEY, 0));
        assertEquals(2988507, prefs().getInt(Constants.CUR_CITY_ID, 0));
        assertEquals("Paris", app.getCurCityName());
        assertEquals(2, prefs().getInt("locs_size", 0));
    }
}
