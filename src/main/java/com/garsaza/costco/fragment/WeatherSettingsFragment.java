/*
 * Keeps the temperature unit and a saved list of locations for the weather screens, in App and in
 * SharedPreferences. Typing three or more characters sends an asynchronous GET to a location
 * search endpoint; Gson parses the JSON reply into LocationConditions, whose entries fill the
 * dropdown as "name, country". Picking a suggestion adds the location to loadLocs or replaces an
 * entry in it, makes it the current city, writes the whole list under indexed keys, then asks
 * MainActivity to change fragment. A long press then "Delete" removes a row, rewrites the keys and
 * moves the one-based current key. loadLocs and globalVariables are set in onCreateView and
 * mainActivity in onActivityCreated, both before onStart uses them.
 */
package com.garsaza.costco.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.garsaza.costco.R;
import com.garsaza.costco.activity.MainActivity;
import com.garsaza.costco.model.LocationCondition;
import com.garsaza.costco.model.LocationConditions;
import com.garsaza.costco.util.App;
import com.garsaza.costco.util.Constants;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class WeatherSettingsFragment extends Fragment {
    public static final String TAG = WeatherSettingsFragment.class.getSimpleName();

    private ToggleButton toggleTempMode;
    private MainActivity mainActivity;
    private AutoCompleteTextView autoCompleteTextView;
    /**
     * Holds "name, country" strings in the same order as locationConditions' list, which lets a
     * picked string be mapped back to its result; it is rebuilt on each successful search.
     */
    private List<String> hintLocations = new ArrayList<String>();
    private LocationConditions locationConditions;
    private ArrayAdapter<String> adapter;
    private ListView cityListView;
    private ArrayAdapter<String> listAdapter;
    App globalVariables;
	/**
	 * The host comes from the system property "weather.url" and falls back to the public
	 * OpenWeatherMap host; cnt=10 asks for up to ten matches, and the URL-encoded search text is
	 * appended after q=.
	 */
	private static final String baseUrl = System.getProperty("weather.url", "http://api.openweathermap.org") + "/data/2.5/find?APPID=YOUR_OPENWEATHERMAP_APP_ID&lang=en&type=like&cnt=10&q=";

    /**
     * Row position of the last long-pressed city, or -1 when no delete is pending; the long-click
     * listener sets it and the context menu delete consumes it.
     */
    private int delId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.weather_settings, container, false);

        toggleTempMode = rootView.findViewById(R.id.toggleTempMode);
        autoCompleteTextView = rootView.findViewById(R.id.autoCompleteTextView);
        cityListView = rootView.findViewById(R.id.cityListView);
        // Three characters matches the length test in textWatcher, which only searches once the
        // text is longer than 2.
        autoCompleteTextView.setThreshold(3);

        globalVariables = (App)getActivity().getApplication();
       
        // Checked means Celsius, so the stored Fahrenheit flag is inverted.
        toggleTempMode.setChecked(!globalVariables.isFahrenheit());

        // Every add, delete and indexed-key write below works on this list.
        loadLocs = globalVariables.getSelectedLocation();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        toggleTempMode.setChecked(!globalVariables.isFahrenheit());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        // Set up listener for temperature unit toggle
        ToggleButton.OnCheckedChangeListener checkedChangeListener = new CheckedChangeListener();
        toggleTempMode.setOnCheckedChangeListener(checkedChangeListener);

        // mainActivity is set here, which runs before onStart, where the list adapter is built
        // with it.
        mainActivity = (MainActivity) getActivity();

        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(), 0);
                }

                // The position indexes the dropdown, which shows only the suggestions that match
                // the typed text; hintLocations is built from the last search result in the same
                // order, so the picked text's place there indexes that result.
                LocationCondition location = locationConditions.getList().get(hintLocations.indexOf(adapter.getItem(position)));

                // A location whose id is already saved only shows a message; nothing in App or the
                // preferences changes.
                for (int i = 0; i < loadLocs.size(); i++) {
                    if(loadLocs.get(i).getLocationId() == location.getLocationId()) {
                        mainActivity.showMessage(R.string.repeat_location);
                        return ;
                    }
                }
                boolean repeat = false;
                int key=0;
                // The same name and country under a different id replaces that entry in place. key
                // is one-based: a match at index 2 gives key 3, while appending to four entries
                // gives key 5.
                for (int i = 0; i < loadLocs.size(); i++) {
                    if(loadLocs.get(i).getLocationName().equals(location.getLocationName()) &&
                            loadLocs.get(i).getSys().getCountry().equals(location.getSys().getCountry())) {
                        repeat = true;
                        loadLocs.set(i, location);
                        key = i + 1;
                        break;
                    }
                }
                if(!repeat) {
                    loadLocs.add(location);
                    key = loadLocs.size();
                }
                globalVariables.setSelectedLocation(loadLocs);
                globalVariables.setCurCityId(location.getLocationId());
                globalVariables.setCurCityName(location.getLocationName());
                globalVariables.setCurKey(key);
                Log.d(TAG, loadLocs.toString());
       
                SharedPreferences.Editor editor = mainActivity.getSharedPreferences(Constants.CONFIG_FILE_NAME, 0).edit();

                // The list is stored as locs_size plus locs_id_i, locs_name_i and locs_sys_i for i
                // from 0 to size - 1; onContextItemSelected writes the same layout.
                editor.putInt("locs_size", loadLocs.size());
                for (int i = 0; i < loadLocs.size(); i++) {
                    editor.remove("locs_id_" + i);
                    editor.remove("locs_name_" + i);
                    editor.remove("locs_sys_" + i);

                    editor.putInt("locs_id_" + i, loadLocs.get(i).getLocationId());
                    editor.putString("locs_name_" + i, loadLocs.get(i).getLocationName());
                    editor.putString("locs_sys_" + i, loadLocs.get(i).getSys().getCountry());
                }
                editor.putInt(Constants.CUR_CITY_ID, location.getLocationId());
                editor.putString(Constants.CUR_CITY_NAME, location.getLocationName());
                editor.putInt(Constants.CUR_KEY, key);
                // commit writes synchronously, so the list is on disk before the fragment changes.
                editor.commit();
                
                mainActivity.goToFragment(1);
                
            }
        });
        autoCompleteTextView.addTextChangedListener(textWatcher);
        autoCompleteTextView.setHint("New York");
        autoCompleteTextView.setCompletionHint("Please select a location");

        cityListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle("Menu");
                // Item id 0 is the id onContextItemSelected checks for a delete.
                menu.add(0, 0, 0, "Delete");
            }
        });
        cityListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override

            public boolean onItemLongClick(AdapterView<?> adapter, View v,
                                           int position, long id) {
                delId = position;
                Log.d(TAG, "Item LONG clicked. Position:" + position);
                // Returning false leaves the long press unconsumed, so the list goes on to open
                // the context menu built above, with delId already recorded.
                return false;
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if(item.getItemId() == 0 && delId != -1) {
            Log.d(TAG, "del: " + delId);
            
            SharedPreferences.Editor editor = mainActivity.getSharedPreferences(Constants.CONFIG_FILE_NAME, 0).edit();

            // Keys are removed for the old size before the row is dropped, so the former last
            // index is cleared too. With three cities and delId 1, keys 0 to 2 are removed, the
            // two remaining cities are written at 0 and 1, and locs_size becomes 2.
            for (int i = 0; i < loadLocs.size(); i++) {
                editor.remove("locs_id_" + i);
                editor.remove("locs_name_" + i);
                editor.remove("locs_sys_" + i);
            }
            loadLocs.remove(delId);
            for (int i = 0; i < loadLocs.size(); i++) {
                editor.putInt("locs_id_" + i, loadLocs.get(i).getLocationId());
                editor.putString("locs_name_" + i, loadLocs.get(i).getLocationName());
                editor.putString("locs_sys_" + i, loadLocs.get(i).getSys().getCountry());
            }
            editor.putInt("locs_size", loadLocs.size());
            // A new adapter is built from the shortened list so the visible rows match loadLocs.
            listAdapter = new ArrayAdapter<String>(mainActivity, R.layout.simple_list_item_1, getCityList());
            cityListView.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();

            String curCity = "";
            int curKey = 0, curId = 0;

            // curKey is one-based while delId is a list index. If the current city was the deleted
            // last entry, the new last city becomes current; if it was the only one, the list is
            // now empty and the name becomes "cur" with key 0.
            if (globalVariables.getCurKey() == delId + 1 && delId == loadLocs.size()) {
                if (globalVariables.getCurKey() != 1) {
                    curKey = loadLocs.size();
                    curCity = loadLocs.get(curKey - 1).getLocationName();
                    curId = loadLocs.get(curKey - 1).getLocationId();
                } else {
                    curCity = "cur";
                }
            } else if (globalVariables.getCurKey() > delId + 1) {
                // A current city after the deleted row moves down one place: curKey 3 with delId 0
                // gives curKey 2, and the name and id are read from index 1.
                curKey = globalVariables.getCurKey() - 1;
                curCity = loadLocs.get(curKey - 1).getLocationName();
                curId = loadLocs.get(curKey - 1).getLocationId();
            }
            // In every other case, including a current city placed before the deleted row, the
            // defaults are stored: key 0, id 0 and an empty name.
            globalVariables.setCurKey(curKey);
            globalVariables.setCurCityId(curId);
            globalVariables.setCurCityName(curCity);
            editor.putInt(Constants.CUR_CITY_ID, curId);
            editor.putString(Constants.CUR_CITY_NAME, curCity);
            editor.putInt(Constants.CUR_KEY, curKey);
            editor.commit();

            // Cleared so a later menu selection without a new long press deletes nothing.
            delId = -1;
        }
        return super.onContextItemSelected(item);
    }
    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // The city list is rebuilt each time the fragment starts, so rows reflect loadLocs as it
        // stands.
        listAdapter = new ArrayAdapter<String>(mainActivity, R.layout.simple_list_item_1, getCityList());
        cityListView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
    }
    /**
     * Uses the same "name, country" format as the search suggestions.
     */
    private List<String> getCityList() {
        List<String> cityList = new ArrayList<String>();
        for(LocationCondition lc : loadLocs) {
            cityList.add(lc.getLocationName() + ", " + lc.getSys().getCountry());
        }
        return cityList;
    }

    private ArrayList<LocationCondition> loadLocs;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            String search = charSequence.toString();

            if (search.length() > 2) {
                // Picking a suggestion fills the field with "name, country", so this test keeps
                // the selection itself from starting another search.
                if (search.contains(", ")) return ;
                String url = baseUrl + URLEncoder.encode(search);


                Log.d(TAG, URLEncoder.encode(search));

                HttpUtils httpUtils = new HttpUtils();
                // Responses for the same URL are kept in the xUtils cache for 30000 ms, so
                // retyping a recent query may be served without a new request.
                httpUtils.configCurrentHttpCacheExpiry(1000 * 30);

                // Each text change sends its own request. Whichever request succeeds last sets the
                // dropdown and locationConditions.
                httpUtils.send(HttpRequest.HttpMethod.GET, url,
                        new RequestCallBack<String>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Log.d(TAG, "onSuccess");
                        Log.d(TAG, responseInfo.result);
                        // Results are applied only while App's view selection is still the weather
                        // settings layout, so a reply that arrives after the user leaves does not
                        // touch these views.
                        if (globalVariables.getViewSelection().equals(Constants.LAYOUT_WEATHER_SETTINGS)) {
                            Gson gson = new Gson();
                            LocationConditions result = gson.fromJson(
                                    responseInfo.result,
                                    LocationConditions.class);

                            // Any cod other than 200 leaves the existing dropdown and the results
                            // it was built from unchanged.
                            if (result.getCod() != 200) {
                                return;
                            }
                            locationConditions = result;
                            hintLocations.clear();
                            for (LocationCondition lc : locationConditions.getList()) {
                                hintLocations.add(
                                        lc.getLocationName() + ", "
                                                + lc.getSys().getCountry());
                            }

                            // The adapter is replaced each time so the item-click handler looks up
                            // positions against the newest hintLocations.
                            adapter = new ArrayAdapter<String>
                                    (mainActivity, R.layout.simple_dropdown_item_1line, hintLocations);
                            autoCompleteTextView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            // Opens the dropdown at once instead of waiting for the next
                            // keystroke.
                            autoCompleteTextView.showDropDown();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Log.d(TAG, msg);
                        Log.d(TAG, "onFailure");
                    }
                });
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * CheckedChangeListener for Temperature Mode Toggle Button
     */
    class CheckedChangeListener implements ToggleButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked means Celsius; store the selected unit
            SharedPreferences.Editor editor = mainActivity.getSharedPreferences(Constants.CONFIG_FILE_NAME, 0).edit();
            // Only the unit toggle is handled. For any other id the editor commits with no
            // changes.
            switch (buttonView.getId()) {
                case (R.id.toggleTempMode):
                    globalVariables.setFahrenheit(!isChecked);
                    editor.putBoolean(Constants.IS_FAHRENHEIT, !isChecked);
                    break;

            }
            editor.commit();
        }
    }

    
}
