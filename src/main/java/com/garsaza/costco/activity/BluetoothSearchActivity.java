/*
 * Lists nearby Bluetooth LE devices so the user can pick one. Each onResume asks the system to
 * enable Bluetooth if needed and starts a scan that stops itself after SCAN_PERIOD. Scan callbacks
 * add each new device to arraySource on the UI thread, and bleAdapter shows that list. Tapping a
 * row saves the device's address and name in the shared config preferences, stops any running scan
 * and finishes with RESULT_CONNECT_BLE. The btSearching flag links scanning to the menu: the
 * refresh item is hidden while it is true.
 */
package com.garsaza.costco.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garsaza.costco.R;
import com.garsaza.costco.adapter.BAdapter;
import com.garsaza.costco.util.Constants;
import com.garsaza.costco.util.CustomToast;

import java.util.ArrayList;

public class BluetoothSearchActivity extends SherlockActivity implements AdapterView.OnItemClickListener {

	/**
	 * Request code for the enable-Bluetooth prompt; onActivityResult matches results against it.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Scan length in milliseconds: 5000 ms, so each scan stops 5 seconds after it starts.
	 */
	private static final long SCAN_PERIOD = 5000;
	private static final String TAG = BluetoothSearchActivity.class.getSimpleName();

	private BAdapter bleAdapter = null;
	private ListView listdevicefound;
	private BluetoothAdapter mBA;
	private ArrayList<BluetoothDevice> arraySource = null;
	private Handler mHandler;

	/**
	 * True while an LE scan runs. onCreateOptionsMenu reads it to hide refresh, and onPause and
	 * onItemClick read it to decide whether a scan must be stopped.
	 */
	protected boolean btSearching = false;
	/**
	 * Set when the user cancels the enable prompt. The onResume that follows the prompt then skips
	 * asking again and clears the flag, so a later resume asks once more.
	 */
	protected boolean refused = false;
	private Button BtConnect;
	private Button BtReload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the indeterminate progress
		// spinner is unavailable.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_bluetoothsearch);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.black));
		getSupportActionBar().setIcon(R.drawable.btn_return);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		mHandler = new Handler();

		setProgressBarIndeterminateVisibility(false);

		// get the BluetoothAdapter
		final BluetoothManager mBM = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBA = mBM.getAdapter();

		listdevicefound = (ListView) findViewById(R.id.devicefound);
		listdevicefound.setOnItemClickListener(this);

		arraySource = new ArrayList<BluetoothDevice>();
		bleAdapter = new BAdapter(this, arraySource);
		listdevicefound.setAdapter(bleAdapter);
	}

	/**
	 * Does nothing while the adapter is disabled. With enable true it schedules a stop after
	 * SCAN_PERIOD and then starts scanning; with false it stops at once. Each path invalidates the
	 * menu so the refresh item follows btSearching.
	 */
	private void scanLeDevice(final boolean enable) {
		if (!mBA.isEnabled())
			return;
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					btSearching = false;
					mBA.stopLeScan(mLeScanCallback);
					// Rebuilding the menu shows the refresh item again, and onCreateOptionsMenu
					// hides the spinner.
					invalidateOptionsMenu();
				}
			}, SCAN_PERIOD);

			btSearching = true;
			setSupportProgress(Window.PROGRESS_END);
			setProgressBarIndeterminateVisibility(true);
			mBA.startLeScan(mLeScanCallback);
		} else {
			btSearching = false;
			mBA.stopLeScan(mLeScanCallback);
		}
		invalidateOptionsMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// ensures Bluetooth is enabled on the device, unless the user already refused
		if (!mBA.isEnabled() && !refused) {
			// bt is disabled, prompt for enabling
			final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, REQUEST_ENABLE_BT);
		}

		if (refused)
			refused = false;

		scanLeDevice(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// cleanup
		arraySource.clear();
		bleAdapter.notifyDataSetChanged();
		if (btSearching) {
			scanLeDevice(false);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// On RESULT_OK no scan is started here; the onResume that follows returning from the
		// prompt starts it.
		if (requestCode == REQUEST_ENABLE_BT) {
			// User chose not to enable Bluetooth.
			if (resultCode == Activity.RESULT_CANCELED) {
				CustomToast.showToast(getBaseContext(), R.string.please_activate_bt, 1000);
				refused = true;
				Log.d(TAG, "拒绝打开蓝牙");
				return;
			} else if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "打开蓝牙");
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The list and its adapter are changed only on the UI thread, so the update is posted
			// there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
						// to prevent duplicates
						if (!arraySource.contains(device)) {	// we don't have this device yet
							arraySource.add(device);
						}
						bleAdapter.notifyDataSetChanged();
				}
			});
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row positions index arraySource directly, because the adapter was built on this same
		// list.
		final BluetoothDevice device = arraySource.get(position);
		if (device == null)
			return;
		// get the settings
		SharedPreferences settings = getSharedPreferences(Constants.CONFIG_FILE_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(Constants.LAST_CONNECTED_ADDRESS, device.getAddress());
		editor.putString(Constants.LAST_CONNECTED_DEVICE, device.getName());
		// Commit the edits!
		editor.commit();
		if (btSearching) {
			mBA.stopLeScan(mLeScanCallback);
			btSearching = false;
		}
		this.setResult(Constants.RESULT_CONNECT_BLE);
		this.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_bt_on_off) {
			handleBtOnOff();
			return true;
		} else if (id == R.id.menu_bt_refresh) {
			handleBtRefresh();
			return true;
		} else if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);

		getSupportMenuInflater().inflate(R.menu.menu_search, menu);
		// Refresh is hidden during a scan. The spinner is turned off here because the stop paths
		// only invalidate the menu and never hide the spinner themselves.
		menu.findItem(R.id.menu_bt_refresh).setVisible(!btSearching);
		if (!btSearching)
			setProgressBarIndeterminateVisibility(false);
		return res;
	}

	public void onClick(View v) {
 		if (v == BtConnect) handleBtOnOff();
 		if (v == BtReload) handleBtRefresh();
	}

	/**
	 * If Bluetooth is off, requests enabling with REQUEST_ENABLE_BT so the answer goes through
	 * onActivityResult. If it is on, clears the list, shows a notice and disables the adapter.
	 */
	protected void handleBtOnOff() {
		if (mBA == null) return;
	    if (!mBA.isEnabled())
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
	    else {
	    	arraySource.clear();
	    	bleAdapter.notifyDataSetChanged();
			new AlertDialog.Builder(this).setMessage(R.string.bt_going_off)
					.setNeutralButton(android.R.string.ok, null).show();
	        mBA.disable();
	    }
	}

	protected void handleBtRefresh() {
		if (mBA == null) return;
    	if (mBA.isEnabled()) {
    		// scanLeDevice already invalidates the menu; the second call rebuilds it again.
    		scanLeDevice(true);
    		invalidateOptionsMenu();
    	} else {
			new AlertDialog.Builder(this).setMessage(getString(R.string.please_activate_bt))
					.setNeutralButton(android.R.string.ok, null).show();
    	}
	}

}
