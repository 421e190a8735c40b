/*
 * Lets the user pick a classic Bluetooth device whose name starts with one of the prefixes in the
 * bt_names array. On resume the list is filled from matching paired devices, and then discovery
 * starts. Devices it finds arrive through ActionFoundReceiver and are added under the same name
 * filter and a MAC check that skips duplicates. MacList, DeviceNameList and btArrayAdapter are
 * filled in step, so a row position indexes all three. Tapping a row stores its MAC and name in
 * the config preferences and finishes with RESULT_CONNECT_DEVICE. Below Honeycomb, buttons and a
 * progress bar in the layout drive the screen; above it, action-bar items and the window spinner
 * do.
 */
package com.garsaza.costco.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garsaza.costco.R;
import com.garsaza.costco.util.Constants;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothSearchActivityBaseClass extends SherlockActivity implements View.OnClickListener {

	private ProgressBar discover;
	private ListView listdevicefound;
	/**
	 * Entry i matches DeviceNameList entry i and adapter row i. The demo-mode entry uses an empty
	 * MAC.
	 */
	private ArrayList<String> MacList = new ArrayList<String>();
	private ArrayList<String> DeviceNameList = new ArrayList<String>();
	private ArrayAdapter<String> btArrayAdapter;
	private BluetoothAdapter mBA;
	private Button BtConnect;
	private Button BtReload;

	/**
	 * Updated only on the Honeycomb-and-later path of the receiver; onPrepareOptionsMenu uses it
	 * to hide refresh.
	 */
	protected boolean btSearching = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.bluetoothsuche);


		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.black));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.btn_return);

		// Below Honeycomb the layout's own progress bar and buttons are used. Otherwise they are
		// null, and the receiver's discover == null test selects the action-bar path.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			discover = (ProgressBar) findViewById(R.id.progressBar1);
			BtConnect = (Button) findViewById(R.id.bt_connect);
			BtConnect.setOnClickListener(this);
			BtReload = (Button) findViewById(R.id.bt_reload);
			BtReload.setOnClickListener(this);
		} else {
			discover = null;
			BtConnect = null;
			BtReload = null;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setHomeButtonEnabled(true); 
		}

		setProgressBarIndeterminateVisibility(false);
		mBA = BluetoothAdapter.getDefaultAdapter();

		listdevicefound = (ListView) findViewById(R.id.devicefound);
		btArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1);
		listdevicefound.setAdapter(btArrayAdapter);
		listdevicefound.setClickable(true);

		listdevicefound.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// An empty MAC marks the demo entry: nothing is saved, but the result is still set
				// and the activity finishes.
				if (MacList.get(position).length() != 0) {
					SharedPreferences settings = BluetoothSearchActivityBaseClass.this.getSharedPreferences(
							Constants.CONFIG_FILE_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(Constants.LAST_CONNECTED_MAC, MacList.get(position));
					editor.putString(Constants.LAST_CONNECTED_NAME, DeviceNameList.get(position));
					editor.commit();
				}
				setResult(Constants.RESULT_CONNECT_DEVICE);
				finish();
			}
		});

		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(ActionFoundReceiver, filter); // don't forget to
														// unregister during
														// onDestroy
		IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(ActionFoundReceiver, filter1); // don't forget to
														// unregister during
														// onDestroy

		IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(ActionFoundReceiver, filter2); // don't forget to
														// unregister during
														// onDestroy
		IntentFilter filter3 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		registerReceiver(ActionFoundReceiver, filter3); // don't forget to
														// unregister during
														// onDestroy
		IntentFilter filter4 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		registerReceiver(ActionFoundReceiver, filter4); // don't forget to
														// unregister during
														// onDestroy
		IntentFilter filter5 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(ActionFoundReceiver, filter5); // don't forget to
														// unregister during
														// onDestroy

		btArrayAdapter.clear();
		MacList.clear();
		btArrayAdapter.notifyDataSetChanged();

		// set screen orientation
		int so = getResources().getInteger(R.integer.orientation);
		if (so == 0) { // auto
			boolean tablet = isTablet(getWindowManager().getDefaultDisplay());
			if (tablet) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else if (so == 1) { // portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (so == 2) { // landscape
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);

		// Below Honeycomb no menu is inflated; the layout buttons take its place.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return res;
		getSupportMenuInflater().inflate(R.menu.menu_search, menu);
		menu.findItem(R.id.menu_bt_refresh).setVisible(!btSearching);

		return true;
	}
	
	/**
	 * Heuristic to detect if the current device is a tablet.
	 * 
	 * @param dsp
	 *            the display to check
	 * @return true if the screen is wider than high in its natural orientation
	 */
	private static boolean isTablet(Display dsp) {
		// Worked example: a 1280x800 screen at ROTATION_0 gives w > h, so it counts as a tablet.
		// The same screen turned to ROTATION_90 reports 800x1280, and w < h still gives true. A
		// phone reporting 800x1280 at ROTATION_0 gives false.
		@SuppressWarnings("deprecation")
		int w = dsp.getWidth();
		@SuppressWarnings("deprecation")
		int h = dsp.getHeight();
		
		int o = dsp.getOrientation();
		
		switch (o) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			return w > h;
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			return w < h;
		default:
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ensures Bluetooth is enabled on the device
		if (mBA == null) { // do we have a Bluetooth Adapter?
			new AlertDialog.Builder(this).setMessage(getString(R.string.no_bt_found))
					.setNeutralButton(android.R.string.ok, null).show();
		} else if (mBA.isEnabled() == false) {
			new AlertDialog.Builder(this).setMessage(getString(R.string.please_activate_bt))
					.setNeutralButton(android.R.string.ok, null).show();
		} else {
			btArrayAdapter.clear();
			MacList.clear();
			DeviceNameList.clear();
			if (this.getResources().getBoolean(R.bool.demo_mode)) {
				DeviceNameList.add("demo-mode");
				btArrayAdapter.add("demo-mode");
				btArrayAdapter.notifyDataSetChanged();
				MacList.add("");
			}
			// Paired devices pass the same name-prefix filter as found ones, and a MAC already in
			// the list is skipped.
			Set<BluetoothDevice> pairedDevices = mBA.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					if (isBTUBB(device.getName()) 
							&&  !MacList.contains(device.getAddress())) {
						DeviceNameList.add(device.getName());
						btArrayAdapter.add(device.getName());
						btArrayAdapter.notifyDataSetChanged();
						MacList.add(device.getAddress());
					}
				}
			}
			// A failure to start discovery is logged and shown as a toast instead of ending the
			// activity.
			try {
				mBA.startDiscovery();
			} 
			catch (Exception e) {
				Log.e("BluetoothSearchActivity", "startDiscovery failed");
				Toast.makeText(this.getBaseContext(), "internal error: startDiscovery failed", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns true if the name starts with any prefix in bt_names; the loop checks every prefix
	 * but the result is the same. The name must be non-null, since a null name throws
	 * NullPointerException.
	 */
	public boolean isBTUBB(String name)
	{
		boolean res = false;
		String[] arr = this.getResources().getStringArray(R.array.bt_names);
		for (int i=0; i<arr.length; i++) {
			if (name.startsWith(arr[i])) {
				res = true;
			}
		}
		return res;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(ActionFoundReceiver);
	}

	@Override
	protected void onPause() {
		// don't need to look for other devices while paused
		if (mBA != null)
			mBA.cancelDiscovery();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back cancels discovery and finishes directly, without calling the superclass.
		if (mBA != null)
			mBA.cancelDiscovery();
		finish();
	}

	private final BroadcastReceiver ActionFoundReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			// Starts empty so the log line in the outer catch always has a value to print.
			String action="";
			try {
				action = intent.getAction();
			} catch (Exception e) {
				Log.e("BluetoothSearchActivity", "onReceive failed");
				return;
			}
			try {
				// Started and finished are mirrored. Below Honeycomb they swap the reload button
				// and the progress bar. Otherwise they set the spinner and btSearching and
				// invalidate the menu, which runs onPrepareOptionsMenu to show or hide refresh.
				if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
					if (discover != null) {
						BtReload.setVisibility(View.GONE);
						discover.setVisibility(View.VISIBLE);
					} else {
						setProgressBarIndeterminateVisibility(true);
						btSearching  = true;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							invalidateOptionsMenu();
					}
				}

				if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					if (discover != null) {
						discover.setVisibility(View.GONE);
						BtReload.setVisibility(View.VISIBLE);
					} else {
						setProgressBarIndeterminateVisibility(false);
						btSearching  = false;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							invalidateOptionsMenu();
					}
				}

				// start discovery when Bluetooth is switched ON
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					if (mBA != null && mBA.isEnabled()) {
						mBA.startDiscovery();
					}
				}
				// clear the list when Bluetooth is switched OFF
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					if (mBA != null && mBA.isEnabled() == false) {
						btArrayAdapter.clear();
						MacList.clear();
						DeviceNameList.clear();
					}
				}
				
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// A found device passes the same prefix filter and MAC duplicate check as
					// paired devices.
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (isBTUBB(device.getName()) 
							&&  !MacList.contains(device.getAddress())) {
						DeviceNameList.add(device.getName());
						btArrayAdapter.add(device.getName());
						btArrayAdapter.notifyDataSetChanged();
						MacList.add(device.getAddress());
					}
				}

			} catch (Exception e) {
				Log.e("BluetoothSearchActivity", "onReceive failed - " + action);
			}

		}
	};
	
	@Override
	public void onClick(View v) {
 		if (v == BtConnect) handleBtOnOff();
 		if (v == BtReload) handleBtRefresh();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return super.onOptionsItemSelected(item);
		}
		
		int id = item.getItemId();
		if (id == R.id.menu_bt_on_off) {
			handleBtOnOff();
			return true;
		} else if (id == R.id.menu_bt_refresh) {
			handleBtRefresh();
			return true;
		} else if (id == android.R.id.home) {
			// Home cancels discovery before finishing, as back does.
			if (mBA != null)
				mBA.cancelDiscovery();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean res = super.onPrepareOptionsMenu(menu);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return res;
		}

		// Runs each time the menu is prepared, so invalidateOptionsMenu in the receiver updates
		// refresh visibility.
		menu.findItem(R.id.menu_bt_refresh).setVisible(!btSearching);

		return res;
	}

	/**
	 * Enabling uses startActivity with no result code. The state-change broadcast that follows
	 * starts discovery, and turning Bluetooth off makes the receiver clear the lists.
	 */
	protected void handleBtOnOff() {
		if (mBA == null) return;
	    if (!mBA.isEnabled())
			startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
	    else {
			new AlertDialog.Builder(this).setMessage(R.string.bt_going_off)
					.setNeutralButton(android.R.string.ok, null).show();
	        mBA.disable();
	    }
	}

	/**
	 * Rebuilds the list from matching paired devices and restarts discovery. Unlike onResume, it
	 * adds no demo-mode entry.
	 */
	protected void handleBtRefresh() {
		if (mBA == null) return;
    	if (mBA.isEnabled()) {
    		// refresh the form
    		btArrayAdapter.clear();
    		MacList.clear();
    		DeviceNameList.clear();
    		Set<BluetoothDevice> pairedDevices = mBA.getBondedDevices();
    		if (pairedDevices.size() > 0) {
    			for (BluetoothDevice device : pairedDevices) {
					if (isBTUBB(device.getName()) 
							&&  !MacList.contains(device.getAddress())) {
    					DeviceNameList.add(device.getName());
    					btArrayAdapter.add(device.getName());
    					btArrayAdapter.notifyDataSetChanged();
    					MacList.add(device.getAddress());
    				}
    			}
    		}
    		mBA.startDiscovery();
    	} else {
			new AlertDialog.Builder(this).setMessage(getString(R.string.please_activate_bt))
					.setNeutralButton(android.R.string.ok, null).show();
    	}
	}

}
