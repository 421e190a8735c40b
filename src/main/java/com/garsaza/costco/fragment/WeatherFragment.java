/*
 * Shows today's weather and the next four days' forecast, and moves between the user's selected
 * locations. A refresh starts from a pull gesture, from onResume after a delay, or after a fling.
 * It runs GetDataTask, which asks MainActivity either for startLocation (key 0) or for the current
 * city's weather. Results arrive through updateTodayWeather and updateForecastWeather. Two flags
 * record which of the two responses has come back, and the refresh spinner is stopped only once
 * both are set. The current location key, city id and city name live in the App object, and
 * doResult also saves them to shared preferences.
 */
package com.garsaza.costco.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.garsaza.costco.R;
import com.garsaza.costco.activity.MainActivity;
import com.garsaza.costco.model.CurrentDayCondition;
import com.garsaza.costco.model.FiveDayCondition;
import com.garsaza.costco.model.ForecastDayCondition;
import com.garsaza.costco.model.LocationCondition;
import com.garsaza.costco.model.WeatherCondition;
import com.garsaza.costco.util.App;
import com.garsaza.costco.util.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WeatherFragment extends Fragment {

	/**
	 * Direction codes passed to doResult. A fling with positive horizontal distance maps to RIGHT
	 * and a negative one to LEFT.
	 */
	public static final int RIGHT = 0;
	public static final int LEFT = 1;

	private ImageButton btnAddLoc;
	private TextView labelDate;
	private TextView labelLocationName;
	private ImageView icLoc;
	private ImageView icDay1;
	private TextView labelDay1Temp;
	private TextView labelDay1Weather;
	private ImageView icDay2;
	private TextView labelDay2Date;
	private TextView labelDay2TempHigh;
	private TextView labelDay2TempLow;
	private ImageView icDay3;
	private TextView labelDay3Date;
	private TextView labelDay3TempHigh;
	private TextView labelDay3TempLow;
	private ImageView icDay4;
	private TextView labelDay4Date;
	private TextView labelDay4TempHigh;
	private TextView labelDay4TempLow;
	private ImageView icDay5;
	private TextView labelDay5Date;
	private TextView labelDay5TempHigh;
	private TextView labelDay5TempLow;
	PullToRefreshScrollView mPullRefreshScrollView;
	ScrollView mScrollView;

	private MainActivity mainActivity;
	/**
	 * Shared application state: the current key, the selected location list, the current city id
	 * and name, and the view selection.
	 */
	App globalVariables;

	/**
	 * Set when each response arrives and cleared by stopRefresh. When both are true, the refresh
	 * in progress is finished.
	 */
	private boolean isTodayResponse;
	private boolean isForecastResponse;

	public static final String TAG = WeatherFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Every view is looked up here, so onActivityCreated, refreshes and the update methods all
		// depend on this running first.
		View rootView = inflater.inflate(R.layout.weather, container, false);

		btnAddLoc = rootView.findViewById(R.id.btnAddLoc);
		labelDate = rootView.findViewById(R.id.labelDate);
		labelLocationName = rootView
				.findViewById(R.id.labelLocationName);
		icLoc = rootView.findViewById(R.id.icLoc);

		icDay1 = rootView.findViewById(R.id.icDay1);
		labelDay1Temp = rootView.findViewById(R.id.labelDay1Temp);
		labelDay1Weather = rootView
				.findViewById(R.id.labelDay1Weather);

		icDay2 = rootView.findViewById(R.id.icDay2);
		labelDay2Date = rootView.findViewById(R.id.labelDay2Date);
		labelDay2TempHigh = rootView
				.findViewById(R.id.labelDay2TempHigh);
		labelDay2TempLow = rootView
				.findViewById(R.id.labelDay2TempLow);

		icDay3 = rootView.findViewById(R.id.icDay3);
		labelDay3Date = rootView.findViewById(R.id.labelDay3Date);
		labelDay3TempHigh = rootView
				.findViewById(R.id.labelDay3TempHigh);
		labelDay3TempLow = rootView
				.findViewById(R.id.labelDay3TempLow);

		icDay4 = rootView.findViewById(R.id.icDay4);
		labelDay4Date = rootView.findViewById(R.id.labelDay4Date);
		labelDay4TempHigh = rootView
				.findViewById(R.id.labelDay4TempHigh);
		labelDay4TempLow = rootView
				.findViewById(R.id.labelDay4TempLow);

		icDay5 = rootView.findViewById(R.id.icDay5);
		labelDay5Date = rootView.findViewById(R.id.labelDay5Date);
		labelDay5TempHigh = rootView
				.findViewById(R.id.labelDay5TempHigh);
		labelDay5TempLow = rootView
				.findViewById(R.id.labelDay5TempLow);

		mPullRefreshScrollView = rootView
				.findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// A pull starts the load directly. The library has already put the view
						// into the refreshing state, so the flags are not reset here as they are
						// in startRefresh.
						new GetDataTask().execute();

					}
				});
		mScrollView = mPullRefreshScrollView.getRefreshableView();

		// Fetched in onCreateView because doResult, the update methods and GetDataTask all read
		// the current key from it.
		globalVariables = (App) getActivity().getApplication();

		return rootView;
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
		// Ends the spinner and clears both flags, so the next startRefresh after the fragment
		// returns begins from a clean state.
		stopRefresh();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// The no-argument Handler posts to the calling thread's looper, which is the main thread
		// in onResume, so startRefresh runs there after 500 ms.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				startRefresh();
			}
		}, 500);
	}

	/**
	 * A start while already refreshing keeps the flags, so responses that have already arrived
	 * still count toward finishing that refresh. setRefreshing only shows the spinner; the load
	 * is started here.
	 */
	public void startRefresh() {
		// When a refresh is already showing, nothing is reset or started again.
		if (!mPullRefreshScrollView.isRefreshing()) {
			isTodayResponse = false;
			isForecastResponse = false;
			mPullRefreshScrollView.setRefreshing();
			new GetDataTask().execute();
		}
	}

	public void stopRefresh() {
		if (mPullRefreshScrollView.isRefreshing()) {
			mPullRefreshScrollView.onRefreshComplete();
		}
		// The flags are cleared even when no refresh was showing, so a stale response cannot count
		// toward the next refresh.
		isTodayResponse = false;
		isForecastResponse = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// These touch hooks use btnAddLoc and mScrollView from onCreateView and the activity
		// reference, so this must run after the view is created.
		ButtonListener bl = new ButtonListener();
		btnAddLoc.setOnTouchListener(bl);

		mainActivity = (MainActivity) getActivity();

		// onTouchEvent uses this detector, so it needs onActivityCreated to have run first. Scroll
		// touches are passed to it so that horizontal flings change location.
		gestureDetector = new GestureDetector(onGestureListener);
		mScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);

			}
		});

	}

	/**
	 * Returns true when the icon string contains the letter "n". The sunny, cloudy, fog and
	 * thunderstorm ranges use this to choose a night drawable.
	 */
	public boolean isNightTime(String icon) {
		// assumes night icons contain an "n"
		return icon.contains("n");
	}

	/**
	 * The ranges are tested in order and the first match wins. For example, 520 fails the checks
	 * below 300 and below 500, matches below 600 and gives shower3. 771 passes the checks below
	 * 700 and below 771, then matches below 800 and gives tstorm3. 903 gives snow5. 804 gives
	 * overcast. 1000 or more, or 804 through 899 other than 804 itself, fall through to dunno. Any
	 * value below 300, including negatives, gives a thunderstorm drawable.
	 */
	public int getIconId(int conditionId, String icon) {
		int id = R.drawable.sunny;

		if (conditionId < 300) {
			id = isNightTime(icon) ? R.drawable.tstorm1_night : R.drawable.tstorm1;
		} else if (conditionId < 500) {
			id = R.drawable.light_rain;
		} else if (conditionId < 600) {
			// rainy
			id = R.drawable.shower3;
		} else if (conditionId < 700) {
			// has snow
			id = R.drawable.snow4;
		} else if (conditionId < 771) {
			// misty weather
			id = isNightTime(icon) ? R.drawable.fog_night : R.drawable.fog;
		} else if (conditionId < 800) {
			id = R.drawable.tstorm3;
		} else if (conditionId == 800) {
			// sunny
			id = isNightTime(icon) ? R.drawable.sunny_night : R.drawable.sunny;
		} else if (conditionId < 804) {
			// cloudy
			id = isNightTime(icon) ? R.drawable.cloudy2_night : R.drawable.cloudy2;
		} else if (conditionId == 804) {
			id = R.drawable.overcast;
		} else if (conditionId >= 900 && conditionId < 903
				|| conditionId > 904 && conditionId < 1000) {
			id = R.drawable.tstorm3;
		} else if (conditionId == 903) {
			id = R.drawable.snow5;
		} else if (conditionId == 904) {
			id = R.drawable.sunny;
		} else {
			// data not available
			id = R.drawable.dunno;
		}

		return id;

	}

	/**
	 * Returning true consumes every touch on the button. Navigation only happens on ACTION_UP, so
	 * one tap moves once.
	 */
	class ButtonListener implements View.OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {

			if (v.getId() == R.id.btnAddLoc) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mainActivity.goToFragment(6);
					globalVariables.setViewSelection(Constants.LAYOUT_WEATHER_SETTINGS);
				}
			}
			return true;
		}
	}

	/**
	 * The flag is set and the completion check runs before the cod test. That way a response with
	 * cod other than 200 still ends the spinner, while leaving the forecast views as they were.
	 */
	public void updateForecastWeather(FiveDayCondition forecastCondition) {

		Log.d(TAG, "updateForecastWeather");
		isForecastResponse = true;

		if (isTodayResponse && isForecastResponse) {
			stopRefresh();
		}

		int cod = forecastCondition.getCod();
		if (cod != 200) {
			return;
		}

		SimpleDateFormat sdfDay = new SimpleDateFormat("EEE");
		Date day;

		// List indices 1 to 4 fill days 2 to 5, and index 0 is not shown, so the list must hold at
		// least five entries. Each entry needs at least one weather condition.
		ForecastDayCondition dayCondition2 = forecastCondition
				.getList().get(1);
		WeatherCondition weatherCondition2 = dayCondition2
				.getWeatherConditions().get(0);
		// The (long) cast makes the product a long, so a seconds value multiplied by 1000 cannot
		// overflow int. EEE formats the result as a short weekday in the default locale.
		day = new Date(dayCondition2.getDate() * (long) 1000);
		labelDay2Date.setText(sdfDay.format(day));
		icDay2.setImageResource(getIconId(weatherCondition2.getConditionId(),
				weatherCondition2.getIcon()));
		// The temperature is rounded to the nearest whole number before the degree sign is added.
		// For example, 21.5 becomes 22°.
		labelDay2TempHigh.setText(Math
				.round(dayCondition2.getForecastTempCondition().getTempHigh())
				+ "\u00B0");
		labelDay2TempLow.setText(Math
				.round(dayCondition2.getForecastTempCondition().getTempLow())
				+ "\u00B0");

		ForecastDayCondition dayCondition3 = forecastCondition
				.getList().get(2);
		WeatherCondition weatherCondition3 = dayCondition3
				.getWeatherConditions().get(0);
		day = new Date(
				dayCondition3.getDate() * (long) 1000);
		labelDay3Date.setText(sdfDay.format(day));
		icDay3.setImageResource(getIconId(weatherCondition3.getConditionId(),
				weatherCondition3.getIcon()));
		labelDay3TempHigh.setText(Math
				.round(dayCondition3.getForecastTempCondition().getTempHigh())
				+ "\u00B0");
		labelDay3TempLow.setText(Math
				.round(dayCondition3.getForecastTempCondition().getTempLow())
				+ "\u00B0");

		ForecastDayCondition dayCondition4 = forecastCondition
				.getList().get(3);
		WeatherCondition weatherCondition4 = dayCondition4
				.getWeatherConditions().get(0);
		day = new Date(dayCondition4.getDate() * (long) 1000);
		labelDay4Date.setText(sdfDay.format(day));
		icDay4.setImageResource(getIconId(weatherCondition4.getConditionId(),
				weatherCondition4.getIcon()));
		labelDay4TempHigh.setText(Math
				.round(dayCondition4.getForecastTempCondition().getTempHigh())
				+ "\u00B0");
		labelDay4TempLow.setText(Math
				.round(dayCondition4.getForecastTempCondition().getTempLow())
				+ "\u00B0");

		ForecastDayCondition dayCondition5 = forecastCondition
				.getList().get(4);
		WeatherCondition weatherCondition5 = dayCondition5
				.getWeatherConditions().get(0);
		day = new Date(dayCondition5.getDate() * (long) 1000);
		labelDay5Date.setText(sdfDay.format(day));
		icDay5.setImageResource(getIconId(weatherCondition5.getConditionId(),
				weatherCondition5.getIcon()));
		labelDay5TempHigh.setText(Math
				.round(dayCondition5.getForecastTempCondition().getTempHigh())
				+ "\u00B0");
		labelDay5TempLow.setText(Math
				.round(dayCondition5.getForecastTempCondition().getTempLow())
				+ "\u00B0");

	}

	/**
	 * Uses the same completion handshake as updateForecastWeather: the flag and the stop check
	 * come before the cod test.
	 */
	public void updateTodayWeather(CurrentDayCondition currentDayCondition) {

		Log.d(TAG, "updateTodayWeather");
		isTodayResponse = true;

		if (isTodayResponse && isForecastResponse) {
			stopRefresh();
		}

		int cod = currentDayCondition.getCod();
		if (cod != 200) {
			return;
		}

		// The icLoc marker is visible only for key 0, the entry that goes through startLocation
		// instead of a saved city.
		if (globalVariables.getCurKey() == 0) {
			icLoc.setVisibility(View.VISIBLE);
		} else {
			icLoc.setVisibility(View.INVISIBLE);
		}

		SimpleDateFormat sdfDate = new SimpleDateFormat("MMM d");
		Date date = new Date(currentDayCondition.getDate() * (long) 1000);

		labelDate.setText("Today, " + sdfDate.format(date));
		labelLocationName.setText(currentDayCondition.getLocationName());

		WeatherCondition weatherCondition1;
		weatherCondition1 = currentDayCondition
				.getWeatherConditions().get(0);
		icDay1.setImageResource(getIconId(weatherCondition1.getConditionId(),
				weatherCondition1.getIcon()));
		labelDay1Temp.setText(Math.round(currentDayCondition.getTempCondition()
				.getTemperature()) + "\u00B0");
		// Calling equals on the literal means a null condition text is simply shown as is. Only
		// "Clear" is replaced with "Sunny".
		if ("Clear".equals(currentDayCondition
				.getWeatherConditions().get(0).getCondition())) {
			labelDay1Weather.setText("Sunny");
		} else {
			labelDay1Weather.setText(currentDayCondition
					.getWeatherConditions().get(0).getCondition());
		}

	}

	private GestureDetector gestureDetector;

	public boolean onTouchEvent(MotionEvent event) {
		Log.i(TAG, "touch");
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Only the horizontal distance between the fling's start and end points counts, not its speed.
	 * A distance of exactly zero triggers nothing. Returning true consumes the fling.
	 */
	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			float distanceX = e2.getX() - e1.getX();
			if (distanceX > 0) {
				doResult(RIGHT);
			} else {
				if (distanceX < 0) {
					doResult(LEFT);
				}
			}
			return true;
		}
	};

	/**
	 * Keys run from 0 to the list size. Keys 1 to size refer to list entry key-1, and key 0 keeps
	 * the initial cityId 0 and empty cityName. With three locations, RIGHT moves 0→3→2→1→0 and
	 * LEFT moves 0→1→2→3→0.
	 */
	public void doResult(int direction) {

		int curKey = globalVariables.getCurKey();
		int cityId = 0;
		String cityName = "";
		ArrayList<LocationCondition> locationlist = globalVariables
				.getSelectedLocation();

		// access the shared preferences
		SharedPreferences sp = mainActivity.getSharedPreferences(
				Constants.CONFIG_FILE_NAME, 0);
		// create the editor
		SharedPreferences.Editor editor = sp.edit();

		switch (direction) {
		case RIGHT:
			Log.d(TAG, "RIGHT");

			// With no saved locations, key 0 is the only entry, so a fling leaves everything
			// unchanged and writes nothing.
			if (curKey == 0 && locationlist.size() == 0) {
				//do nothing
				return;
			}

			if (curKey == 0) {
				// Wraps from key 0 to the last entry. With a list of size 3, curKey becomes 3 and
				// list.get(2) supplies the city.
				curKey = locationlist.size();
				cityId = locationlist.get(curKey - 1).getLocationId();
				cityName = locationlist.get(curKey - 1).getLocationName();
			} else {
				if (curKey != 1) {
					curKey = curKey - 1;
					cityId = locationlist.get(curKey - 1).getLocationId();
					cityName = locationlist.get(curKey - 1).getLocationName();
				} else {
					curKey = 0;
				}

			}

			break;
		case LEFT:
			Log.d(TAG, "LEFT");

			if (curKey == 0 && locationlist.size() == 0) {
				//do nothing
				return;
			}

			// When the key equals the list size it is the last entry, so LEFT wraps to key 0. For
			// example, with size 3, curKey 3 becomes 0.
			if (curKey != locationlist.size()) {
				curKey = curKey + 1;
				cityId = locationlist.get(curKey - 1).getLocationId();
				cityName = locationlist.get(curKey - 1).getLocationName();
			} else {
				curKey = 0;
			}

			break;
		default: {

			break;
		}
		}

		// The App state is updated before startRefresh because GetDataTask reads getCurKey to
		// choose between startLocation and getCurCityWeather.
		globalVariables.setCurCityId(cityId);
		globalVariables.setCurCityName(cityName);
		globalVariables.setCurKey(curKey);

		startRefresh();

		// The same three values are saved under the config file, and commit writes them
		// synchronously.
		editor.putInt(Constants.CUR_CITY_ID, cityId);
		editor.putString(Constants.CUR_CITY_NAME, cityName);
		editor.putInt(Constants.CUR_KEY, curKey);
		// Commit the edits to the shared preferences!!
		editor.commit();
	}
	/**
	 * doInBackground calls the activity on a worker thread and returns null. The screen is updated
	 * only later, through updateTodayWeather and updateForecastWeather, not through onPostExecute.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {

			if (globalVariables.getCurKey() == 0) {
				mainActivity.startLocation();
			}else{
				mainActivity.getCurCityWeather();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
		}
	}

	public boolean isTodayResponse() {
		return isTodayResponse;
	}

	/**
	 * Setting a flag from outside runs the same both-responses check, so a caller can finish the
	 * refresh without supplying data.
	 */
	public void setTodayResponse(boolean isTodayResponse) {
		this.isTodayResponse = isTodayResponse;
		if (isTodayResponse && isForecastResponse) {
			stopRefresh();
		}
	}

	public boolean isForecastResponse() {
		return isForecastResponse;
	}

	/**
	 * Mirrors setTodayResponse: the spinner stops only once the today flag is also true.
	 */
	public void setForecastResponse(boolean isForecastResponse) {
		this.isForecastResponse = isForecastResponse;
		if (isTodayResponse && isForecastResponse) {
			stopRefresh();
		}
	}

}
