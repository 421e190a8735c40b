/*
 * Runs the app's main screen: it loads saved settings into App, swaps screens into the content
 * frame and keeps the link to the bed. A bed status frame arrives as a GATT broadcast from the
 * bound BluetoothLeService; onStatusFrame checks it and passes the angles and timer state to
 * whichever screen is in mContent. A key press goes out one of two ways. Over LE it is a 16-byte
 * frame that sendMessage writes to the service. Over classic Bluetooth it goes to an OutputThread,
 * which runs with an InputThread over one shared FurniBusProtocol. Weather screens get today's
 * conditions and a five-day forecast through two HTTP requests parsed with Gson.
 */
package com.garsaza.costco.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.garsaza.costco.R;
import com.garsaza.costco.ble.BluetoothLeService;
import com.garsaza.costco.classicbt.BluetoothConnection;
import com.garsaza.costco.classicbt.BluetoothIO;
import com.garsaza.costco.classicbt.FurniBusProtocol;
import com.garsaza.costco.classicbt.InputThread;
import com.garsaza.costco.classicbt.OutputThread;
import com.garsaza.costco.fragment.AngleFragment;
import com.garsaza.costco.fragment.RemoteHFragment;
import com.garsaza.costco.fragment.RemoteM2Fragment;
import com.garsaza.costco.fragment.RemoteM3Fragment;
import com.garsaza.costco.fragment.RemoteMFragment;
import com.garsaza.costco.fragment.RemoteMXFragment;
import com.garsaza.costco.fragment.SettingsFragment;
import com.garsaza.costco.fragment.WeatherFragment;
import com.garsaza.costco.model.CurrentDayCondition;
import com.garsaza.costco.model.FiveDayCondition;
import com.garsaza.costco.model.LocationCondition;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.garsaza.costco.util.App;
import com.garsaza.costco.util.Constants;
import com.garsaza.costco.util.CustomToast;
import com.garsaza.costco.util.PermissionUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The hub: loads the saved settings into App, shows the screens in the content frame with the
 * menu behind, and owns the link to the bed, over Bluetooth LE (BluetoothLeService) or classic
 * Bluetooth (classicbt).
 */
public class MainActivity extends BaseActivity {

	private static final int REQUEST_SEARCH = 1;
	private static final int REQUEST_PERMISSIONS = 2;
	/** Weather answers come from weather.url, the public API unless set. */
	private static final String WEATHER_URL = System.getProperty("weather.url", "http://api.openweathermap.org")
			+ "/data/2.5/";
	private static final String WEATHER_QUERY = "APPID=YOUR_OPENWEATHERMAP_APP_ID&lang=en&";

	private App globalVariables;
	/**
	 * The screen last passed to switchContent; status updates and weather answers are routed by
	 * its type.
	 */
	private Fragment mContent;
	private final PermissionUtil permissionUtil = new PermissionUtil();
	private final Handler handler = new Handler();
	/** Builds key frames and checksums for both links. */
	private final FurniBusProtocol frames = new FurniBusProtocol(null);

	private BluetoothLeService mBluetoothLeService;
	/**
	 * True only between the GATT connected and disconnected broadcasts, and cleared when a new LE
	 * bed is chosen; sendMessage writes nothing while it is false.
	 */
	private boolean mConnected;
	private String mDeviceName;
	/**
	 * The key the repeating runnable sends, narrowed to int when the frame is built.
	 */
	private long continueKeyCode;

	/**
	 * Holds the classic socket; getBtConnect treats a non-null socket as linked.
	 */
	private BluetoothConnection btConnection;
	private OutputThread outputThread;
	private InputThread inputThread;
	/**
	 * The protocol shared by the classic sender and reader, rebuilt with a new BluetoothIO each
	 * time the sender is restarted.
	 */
	private FurniBusProtocol classicProtocol;
	private Thread outputThreadRunner;
	private Thread inputThreadRunner;
	private String mBtName;

	public MainActivity() {
		super(R.string.app_name);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// App must be set and filled before anything below, or a screen reads the link kind, bed
		// and city from it.
		globalVariables = (App) getApplication();
		globalVariables.setMainActivity(this);
		loadSettings();

		List<String> missing = permissionUtil.checkSelfPermissions(this, Constants.PERMISSIONS_BLUETOOTH);
		if (!missing.isEmpty()) {
			permissionUtil.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
		}

		SharedPreferences sp = getSharedPreferences(Constants.CONFIG_FILE_NAME, 0);
		btConnection = new BluetoothConnection(this);
		btConnection.setPeer(sp.getString(Constants.LAST_CONNECTED_MAC, null));
		mBtName = sp.getString(Constants.LAST_CONNECTED_NAME, "");
		mDeviceName = sp.getString(Constants.LAST_CONNECTED_DEVICE, "");

		// The receiver is registered before the service is bound, so the connect call made in
		// onServiceConnected is followed by broadcasts that already have a listener.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		// From API 33 a runtime receiver must say whether other apps may send to it; here only
		// this app's own broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, filter);
		}
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
	}

	/** Every key of "sbi_ana_config", with defaults that every screen can use. */
	private void loadSettings() {
		SharedPreferences sp = getSharedPreferences(Constants.CONFIG_FILE_NAME, 0);
		globalVariables.setFeedBack(sp.getBoolean(Constants.IS_FEED_BACK, false));
		globalVariables.setAutoConnect(sp.getBoolean(Constants.IS_AUTO_CONNECT, false));
		// With no saved choice, LE is the default whenever the phone has the Bluetooth LE feature.
		globalVariables.setBle(sp.getBoolean(Constants.IS_BLE,
				getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)));
		globalVariables.setFahrenheit(sp.getBoolean(Constants.IS_FAHRENHEIT, false));
		globalVariables.setConnectedAddress(sp.getString(Constants.LAST_CONNECTED_ADDRESS, null));
		globalVariables.setViewSelection(sp.getString(Constants.LAYOUT_SELECTION, Constants.LAYOUT_REMOTE));
		globalVariables.setSelectBed(sp.getString(Constants.SELECT_BED, "Both"));
		globalVariables.setRemoteStyle(sp.getString(Constants.REMOTE_STYLE, Constants.REMOTE_M2));
		globalVariables.setCurCityId(sp.getInt(Constants.CUR_CITY_ID, 0));
		globalVariables.setCurCityName(sp.getString(Constants.CUR_CITY_NAME, ""));
		globalVariables.setCurKey(sp.getInt(Constants.CUR_KEY, 0));
		globalVariables.setDuration(sp.getInt(Constants.CUR_DURATION, 30));
		globalVariables.setVolume(sp.getFloat(Constants.CUR_VOLUME, 0.5f));
		globalVariables.setCurAlarmId(sp.getInt(Constants.CUR_ALARM_ID, -1));
		// Saved places are stored flat: locs_size gives the count and each place uses indexed
		// keys, so a size of 2 reads locs_id_0, locs_name_0, locs_sys_0 and then the same keys
		// ending in 1.
		ArrayList<LocationCondition> locations = new ArrayList<LocationCondition>();
		for (int i = 0; i < sp.getInt("locs_size", 0); i++) {
			locations.add(new LocationCondition(sp.getInt("locs_id_" + i, 0), sp.getString("locs_name_" + i, ""),
					sp.getString("locs_sys_" + i, "")));
		}
		globalVariables.setSelectedLocation(locations);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The menu's rows exist from onStart on; the first screen is the remote.
		if (savedInstanceState == null) {
			goToFragment(0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pending repeat is dropped first, so a held key cannot fire into a service that is
		// about to be unbound.
		handler.removeCallbacks(repeatKey);
		unregisterReceiver(mGattUpdateReceiver);
		unbindService(mServiceConnection);
		stopClassicThreads();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		permissionUtil.onRequestPermissionsResult(this, permissions, grantResults, requestCode);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ---------------------------------------------------------------- screens

	public void switchContent(Fragment fragment) {
		// mContent is set before the transaction commits, so status callbacks already route to the
		// new screen, though they check getView because the view may not exist yet.
		mContent = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		showContent();
	}

	/** The screens of MenuFragment's positions: 0..5 its rows, 6 weather settings, 7 alarm settings, 8 angle. */
	public void goToFragment(int position) {
		// Goes through the menu's own click handler, so a screen opened from code takes the same
		// path as a tapped row.
		mFrag.onListItemClick(null, null, position, position);
	}

	public void showRemoteMessage(final int id) {
		// This one may be called from the broadcast receiver or a link thread, so the toast is
		// posted to the UI thread; showMessage must already be called on it.
		runOnUiThread(() -> CustomToast.showToast(this, id, 1000));
	}

	public void showMessage(int id) {
		CustomToast.showToast(this, id, 1000);
	}

	public void vibrate() {
		((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
	}

	public void goBleSearchActivity() {
		startActivityForResult(new Intent(this, BluetoothSearchActivity.class), REQUEST_SEARCH);
	}

	public void goClassicSearchActivity() {
		startActivityForResult(new Intent(this, BluetoothSearchActivityBaseClass.class), REQUEST_SEARCH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SharedPreferences sp = getSharedPreferences(Constants.CONFIG_FILE_NAME, 0);
		// An LE bed was chosen: the classic threads and socket are closed first, and the address
		// saved during the search is read back. mConnected stays false until the GATT connected
		// broadcast, and if the service is not bound yet no connect is made here.
		if (resultCode == Constants.RESULT_CONNECT_BLE) {
			saveBle(true);
			stopClassicThreads();
			btConnection.getClose();
			globalVariables.setConnectedAddress(sp.getString(Constants.LAST_CONNECTED_ADDRESS, null));
			mDeviceName = sp.getString(Constants.LAST_CONNECTED_DEVICE, "");
			mConnected = false;
			if (mBluetoothLeService != null) {
				mBluetoothLeService.connect(globalVariables.getConnectedAddress());
			}
		} else if (resultCode == Constants.RESULT_CONNECT_DEVICE) {
			saveBle(false);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.disconnect();
			}
			mBtName = sp.getString(Constants.LAST_CONNECTED_NAME, "");
			stopClassicThreads();
			btConnection.setPeer(sp.getString(Constants.LAST_CONNECTED_MAC, null));
			btConnection.reConnect();
		}
	}

	private void saveBle(boolean ble) {
		globalVariables.setBle(ble);
		// commit writes at once, so the link kind is on disk before anything reads it back.
		getSharedPreferences(Constants.CONFIG_FILE_NAME, 0).edit().putBoolean(Constants.IS_BLE, ble).commit();
	}

	public void updateDeviceNameStatus(final String name) {
		runOnUiThread(() -> {
			// The name goes only to a settings screen that is still attached; on any other screen
			// it is dropped.
			if (mContent instanceof SettingsFragment && mContent.isAdded()) {
				((SettingsFragment) mContent).setDeviceName(name);
			}
		});
	}

	/** The bed's timer state, to the remote on screen. */
	public void updateLedStatus(final byte status) {
		runOnUiThread(() -> {
			// Frames can arrive before the screen has a view or after it lost it; either way the
			// status is dropped.
			if (mContent == null || mContent.getView() == null) {
				return;
			}
			if (mContent instanceof RemoteHFragment) {
				((RemoteHFragment) mContent).updateTimerStatus(status);
			} else if (mContent instanceof RemoteMFragment) {
				((RemoteMFragment) mContent).updateTimerStatus(status);
			} else if (mContent instanceof RemoteM2Fragment) {
				((RemoteM2Fragment) mContent).updateTimerStatus(status);
			} else if (mContent instanceof RemoteM3Fragment) {
				((RemoteM3Fragment) mContent).updateTimerStatus(status);
			} else if (mContent instanceof RemoteMXFragment) {
				((RemoteMXFragment) mContent).updateTimerStatus(status);
			}
		});
	}

	// ---------------------------------------------------------------- link state

	public BluetoothLeService getmBluetoothLeService() {
		return mBluetoothLeService;
	}

	public boolean ismConnected() {
		return mConnected;
	}

	public boolean isInit() {
		return mBluetoothLeService != null && mBluetoothLeService.isInit();
	}

	public String getmDeviceName() {
		return mDeviceName;
	}

	public boolean getBtConnect() {
		return btConnection.getSocket() != null;
	}

	public String getmBtName() {
		return mBtName;
	}

	/** Links to the saved bed again when the link of the chosen kind is down. */
	public void autoConnectedBluetooth() {
		if (globalVariables.isBle()) {
			if (!mConnected && mBluetoothLeService != null) {
				mBluetoothLeService.connect(globalVariables.getConnectedAddress());
			}
		} else if (!getBtConnect()) {
			stopClassicThreads();
			btConnection.reConnect();
		}
	}

	/** Tries to link to the bed; true when a link of the chosen kind is up. */
	public static boolean autoConnectBT(MainActivity mainActivity, App app) {
		mainActivity.autoConnectedBluetooth();
		return app.isBle() ? mainActivity.ismConnected() && mainActivity.isInit() : mainActivity.getBtConnect();
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// Auto-connect happens only when the service initialises, LE is the chosen link and
			// the user turned auto-connect on.
			if (mBluetoothLeService.initialize() && globalVariables.isBle() && globalVariables.isAutoConnect()) {
				mBluetoothLeService.connect(globalVariables.getConnectedAddress());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// With the service gone, sendMessage, isInit and the connect calls all skip it.
			mBluetoothLeService = null;
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				mConnected = true;
				showRemoteMessage(R.string.connected);
				updateDeviceNameStatus(mDeviceName);
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				mConnected = false;
				// The repeat chain stops with the link, so a held key does not keep writing to a
				// dropped connection.
				handler.removeCallbacks(repeatKey);
				showRemoteMessage(R.string.disconnect);
				updateDeviceNameStatus("");
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				onStatusFrame(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
			}
		}
	};

	/** A status frame of the bed (packet type 1): angles to the angle screen, timer to a remote. */
	private void onStatusFrame(byte[] data) {
		// Frames shorter than 10 bytes, with other header bytes than packet() writes, or of
		// another type are ignored.
		if (data == null || data.length < 10 || data[0] != (byte) 0xED || data[1] != (byte) 0x80 || data[2] != 1) {
			return;
		}
		// Bytes 3–4 carry the head motor's pulse count and 5–6 the foot's; each pair is joined by
		// Constants.getInt and turned into an angle.
		int head = Constants.headAngleAccordingToPulse(Constants.getInt(new byte[]{data[3], data[4]}, true));
		int foot = Constants.footAngleAccordingToPulse(Constants.getInt(new byte[]{data[5], data[6]}, true));
		if (mContent instanceof AngleFragment && mContent.getView() != null) {
			((AngleFragment) mContent).updateAngleStatus(head, foot, data[8], data[9]);
		}
		// The timer byte is passed on whatever screen is shown; updateLedStatus keeps only the
		// remote screens.
		updateLedStatus(data[7]);
	}

	// ---------------------------------------------------------------- sending

	private final Runnable repeatKey = new Runnable() {
		@Override
		public void run() {
			sendMessage(frames.buildBluetoothPackage((int) continueKeyCode));
			// The runnable posts itself again, so one frame goes out every 100 ms until
			// removeCallbacks ends the chain.
			handler.postDelayed(this, 100);
		}
	};

	/** A held key: its frame goes out every 100 ms until buttonUp. */
	public void setContinueKeyCode(long key) {
		if (globalVariables.isBle()) {
			continueKeyCode = key;
			// Any chain already running is removed before posting, so two held keys never send at
			// once.
			handler.removeCallbacks(repeatKey);
			handler.post(repeatKey);
		} else {
			// Over classic the sender repeats the key itself; the threads are started first
			// because outputThread is null until then.
			startClassicThreads();
			outputThread.changeKeybuffer((int) key);
		}
	}

	public void buttonUp() {
		if (globalVariables.isBle()) {
			handler.removeCallbacks(repeatKey);
			// A frame with key 0 follows the last repeat and ends the held key on the bed.
			sendMessage(frames.buildBluetoothPackage(0));
		} else if (outputThread != null) {
			outputThread.changeKeybuffer(0);
		}
	}

	public void sendSingleMessage(long key) {
		if (globalVariables.isBle()) {
			sendMessage(frames.buildBluetoothPackage((int) key));
		} else {
			startClassicThreads();
			// Over classic a single press goes out through simulateKeyCode as a one-key array,
			// unlike the held key's key buffer.
			outputThread.simulateKeyCode(new int[]{(int) key});
		}
	}

	/** Target pulses for the motors (packet type 4); 0x8000 leaves that motor where it is. */
	public void sendPulse(long headPulse, long footPulse) {
		byte[] packet = packet(4);
		// Each pulse is split high byte first; 0x1234 gives 0x12 at index 3 and 0x34 at index 4.
		// Only the low 16 bits of each long are sent.
		packet[3] = (byte) (headPulse >> 8);
		packet[4] = (byte) headPulse;
		packet[5] = (byte) (footPulse >> 8);
		packet[6] = (byte) footPulse;
		// The checksum is computed while index 15 is still 0 and then written there, so the frame
		// must be complete before this line.
		packet[15] = (byte) calcChecksum(packet);
		sendMessage(packet);
	}

	/** A new name for the bed (packet type 5), up to 12 ASCII characters. */
	public void sendDeviceName(String name) {
		byte[] packet = packet(5);
		// Characters outside ASCII become '?'; names longer than 12 bytes are cut at 12, and
		// shorter ones leave the rest of the field as 0.
		byte[] ascii = name.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(ascii, 0, packet, 3, Math.min(ascii.length, 12));
		packet[15] = (byte) calcChecksum(packet);
		sendMessage(packet);
		// The new name is kept and saved even when sendMessage dropped the frame because the link
		// was down.
		mDeviceName = name;
		getSharedPreferences(Constants.CONFIG_FILE_NAME, 0).edit().putString(Constants.LAST_CONNECTED_DEVICE, name).commit();
	}

	private static byte[] packet(int type) {
		// Every frame is 16 bytes: two header bytes, the type, a payload from index 3, and the
		// checksum at index 15.
		byte[] packet = new byte[16];
		packet[0] = (byte) 0xED;
		packet[1] = (byte) 0x80;
		packet[2] = (byte) type;
		return packet;
	}

	/** Writes a frame to the bed over Bluetooth LE. */
	public void sendMessage(byte[] data) {
		// Nothing is queued: a frame is dropped without notice unless the service is bound and
		// GATT is connected.
		if (mBluetoothLeService != null && mConnected) {
			mBluetoothLeService.writeData(data);
		}
	}

	public int calcChecksum(byte[] msg) {
		return frames.calcChecksum(msg);
	}

	/** Starts the classic link's sender and reader, or a reader again after it stopped. */
	private void startClassicThreads() {
		if (outputThread == null) {
			BluetoothIO bIO = new BluetoothIO(btConnection);
			classicProtocol = new FurniBusProtocol(bIO);
			outputThread = new OutputThread(bIO, classicProtocol);
			outputThreadRunner = new Thread(outputThread);
			outputThreadRunner.start();
		}
		// The reader is created again whenever its thread has ended, reusing the current shared
		// protocol.
		if (inputThreadRunner == null || !inputThreadRunner.isAlive()) {
			inputThread = new InputThread(classicProtocol, this);
			inputThreadRunner = new Thread(inputThread);
			inputThreadRunner.start();
		}
	}

	/** Ends the sender, which closes the socket as it ends, and the reader. */
	private void stopClassicThreads() {
		if (outputThread != null) {
			outputThread.stopThread();
			inputThread.stopThread();
			try {
				// The wait for the sender is capped at one second; if interrupted, the flag is set
				// again for the caller.
				outputThreadRunner.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Clearing outputThread makes the next startClassicThreads build a new BluetoothIO,
			// protocol and sender.
			outputThread = null;
		}
	}

	// ---------------------------------------------------------------- weather

	/** Today's weather and the forecast of the city App holds. */
	public void getCurCityWeather() {
		loadWeather("id=" + globalVariables.getCurCityId());
	}

	/** Today's weather and the forecast where the phone last was. */
	public void startLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		try {
			// GPS is tried first, then the network fix; both can be null.
			location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			// no location permission: treated as no known location
		}
		// With no fix, the weather screen, if shown, is told to stop refreshing, and no request is
		// made.
		if (location == null) {
			runOnUiThread(() -> {
				WeatherFragment weather = shownWeather();
				if (weather != null) {
					weather.stopRefresh();
				}
			});
			return;
		}
		loadWeather("lat=" + location.getLatitude() + "&lon=" + location.getLongitude());
	}

	private WeatherFragment shownWeather() {
		return mContent instanceof WeatherFragment && mContent.getView() != null ? (WeatherFragment) mContent : null;
	}

	private void loadWeather(String where) {
		// For example, with Fahrenheit on and city 42 the query ends in units=imperial&id=42 after
		// the fixed parameters.
		String query = WEATHER_QUERY + "units=" + (globalVariables.isFahrenheit() ? "imperial" : "metric") + "&" + where;
		final Gson gson = new Gson();
		HttpUtils httpUtils = new HttpUtils();
		// Today's weather and the forecast are two separate requests; either can answer first, and
		// each one checks the shown screen again when it returns.
		httpUtils.send(HttpRequest.HttpMethod.GET, WEATHER_URL + "weather?" + query, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The user may have left the weather screen while waiting; then the answer is
				// dropped.
				WeatherFragment weather = shownWeather();
				if (weather != null) {
					weather.updateTodayWeather(gson.fromJson(responseInfo.result, CurrentDayCondition.class));
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				WeatherFragment weather = shownWeather();
				if (weather != null) {
					// On failure the screen gets only this flag, with no data.
					weather.setTodayResponse(true);
				}
			}
		});
		// Asks for five daily entries with the same units and place as the request for today.
		httpUtils.send(HttpRequest.HttpMethod.GET, WEATHER_URL + "forecast/daily?cnt=5&" + query, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				WeatherFragment weather = shownWeather();
				if (weather != null) {
					weather.updateForecastWeather(gson.fromJson(responseInfo.result, FiveDayCondition.class));
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				WeatherFragment weather = shownWeather();
				if (weather != null) {
					weather.setForecastResponse(true);
				}
			}
		});
	}
}
