/*
 * Shows and edits the settings screen: bed selection, the feedback and auto-connect checkboxes,
 * remote style, connected device name and app version. Values are read from the shared App object
 * in onCreateView and again in onResume. Each user change is written both to App and to the
 * SharedPreferences file named by Constants.CONFIG_FILE_NAME, and is committed synchronously.
 * Listeners are attached in onActivityCreated, where the host is also cast to MainActivity. The
 * device-name editor and the select-device button hand off to MainActivity, either to send the
 * name or to open a BLE or classic search screen.
 */
package com.garsaza.costco.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garsaza.costco.R;
import com.garsaza.costco.activity.MainActivity;
import com.garsaza.costco.util.App;
import com.garsaza.costco.util.Constants;
import com.garsaza.costco.util.CustomToast;
import com.garsaza.costco.util.MsgConfirmDialog;

import org.apache.commons.lang.StringUtils;

public class SettingsFragment extends Fragment {
	public static final String TAG = SettingsFragment.class.getSimpleName();

	private Button btnSelectDevice;
	private CheckBox checkFeedbackOn;
	private CheckBox checkAutoConnectOn;
	private TextView remoteStyle;
	private EditText connectedDeviceName;
	private RadioGroup rgSelectBed;

	private App globalVariables;
	private MainActivity mainActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.settings, container, false);
		
		btnSelectDevice = view.findViewById(R.id.btnSelectDevice);
		checkFeedbackOn = view.findViewById(R.id.checkFeedBackOn);
		checkAutoConnectOn = view.findViewById(R.id.checkAutoConnectOn);
		remoteStyle = view.findViewById(R.id.remoteStyle);
		connectedDeviceName = view.findViewById(R.id.ConnectedDevice);
		rgSelectBed = view.findViewById(R.id.selectBed);
		
		// The Application is cast to App, which holds the current setting values read by other
		// screens; the cast throws unless the application class is App.
		globalVariables = (App) getActivity().getApplication();
		
		// Name editing is enabled only in BLE mode; in classic mode the field just displays the
		// name.
		if(globalVariables.isBle()) {
			connectedDeviceName.setEnabled(true);
		} else {
			connectedDeviceName.setEnabled(false);
		}
		
		// The stored bed value is the label text saved by the radio listener below; only "A", "B"
		// and "Both" select a button, and any other value leaves the group as the layout set it.
		// No listener is attached yet, so this check writes nothing back.
		switch (globalVariables.getSelectBed()) {
			case "A":
				rgSelectBed.check(R.id.king);
				break;
			case "B":
				rgSelectBed.check(R.id.queen);
				break;
			case "Both":
				rgSelectBed.check(R.id.all);
				break;
		}
		
		checkFeedbackOn.setChecked(globalVariables.isFeedBack());
		checkAutoConnectOn.setChecked(globalVariables.isAutoConnect());
		
		// Maps the stored remote style constant to its display label; a style matching none of the
		// five leaves the layout's text in place.
		if(globalVariables.getRemoteStyle().equals(Constants.REMOTE_H)) {
			remoteStyle.setText("H");
		} else if(globalVariables.getRemoteStyle().equals(Constants.REMOTE_M)) {
			remoteStyle.setText("M1");
		} else if(globalVariables.getRemoteStyle().equals(Constants.REMOTE_M2)) {
			remoteStyle.setText("SBKDCT");
		} else if(globalVariables.getRemoteStyle().equals(Constants.REMOTE_M3)) {
			remoteStyle.setText("M3");
		} else if(globalVariables.getRemoteStyle().equals(Constants.REMOTE_MX)) {
			remoteStyle.setText("SBKDCT2");
		}

		// Falls back to "unknown" if the package lookup fails, so the label then reads "Vunknown".
		String version = "unknown";
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView versionInfo = view.findViewById(R.id.versionInfo);
		versionInfo.setText("V"+version);
		
		connectedDeviceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Only the Done action is handled; any other action skips to hiding the cursor and
				// returns false.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					String inputDeviceName = connectedDeviceName.getText().toString().trim();
					// With no connected device the entry is discarded and the field cleared;
					// returning true consumes the action.
					if(mainActivity.ismConnected()==false) {
						CustomToast.showToast(mainActivity.getBaseContext(), R.string.noDevice, 1000);
						connectedDeviceName.setText("");
						return true;
					}

					// An empty or all-whitespace entry (trimmed above) restores the current device
					// name instead of sending anything.
					if(StringUtils.isEmpty(inputDeviceName)) {
						CustomToast.showToast(mainActivity.getBaseContext(), R.string.less_input, 1000);
						connectedDeviceName.setText(mainActivity.getmDeviceName());
						return true;
					} else {
						mainActivity.sendDeviceName(inputDeviceName);
						Log.d(TAG, inputDeviceName);
					}
					
				}
				// Reached after a send or after a non-Done action; returning false leaves the
				// editor's default handling for the action in place.
				connectedDeviceName.setCursorVisible(false);
				return false;
			}
			
		});
		
		return view;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-reads settings that may have changed elsewhere. Listeners are attached by now, so a
		// checkbox or radio whose state differs fires its listener, which writes the same value
		// back to preferences.
		checkFeedbackOn.setChecked(globalVariables.isFeedBack());
		checkAutoConnectOn.setChecked(globalVariables.isAutoConnect());
		
		switch (globalVariables.getSelectBed()) {
			case "A":
				rgSelectBed.check(R.id.king);
				break;
			case "B":
				rgSelectBed.check(R.id.queen);
				break;
			case "Both":
				rgSelectBed.check(R.id.all);
				break;
		}
		
		// Same label mapping as in onCreateView, refreshed in case the style changed while the
		// fragment was away.
		if(globalVariables.getRemoteStyle().equals(Constants.REMOTE_H)) {
			remoteStyle.setText("H");
		} else if(globalVariables.getRemoteStyle().equals(Constants.REMOTE_M)) {
			remoteStyle.setText("M1");
		} else if(globalVariables.getRemoteStyle().equals(Constants.REMOTE_M2)) {
			remoteStyle.setText("SBKDCT");
		} else if(globalVariables.getRemoteStyle().equals(Constants.REMOTE_M3)) {
			remoteStyle.setText("M3");
		} else if(globalVariables.getRemoteStyle().equals(Constants.REMOTE_MX)) {
			remoteStyle.setText("SBKDCT2");
		}
		
		// In BLE mode the name comes from the BLE connection, otherwise from the classic Bluetooth
		// one; when not connected the field keeps whatever text it had.
		if(globalVariables.isBle()) {
			if(mainActivity.ismConnected()) {
				connectedDeviceName.setText(mainActivity.getmDeviceName());
			}			
		} else {
			if(mainActivity.getBtConnect()) {
				connectedDeviceName.setText(mainActivity.getmBtName());
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Listeners are attached here, after onCreateView, so the initial values set there do not
		// trigger preference writes.
		ButtonListener buttonListener = new ButtonListener();
		btnSelectDevice.setOnTouchListener(buttonListener);
		
		CheckedChangeListener checkedChangeListener = new CheckedChangeListener();
		checkFeedbackOn.setOnCheckedChangeListener(checkedChangeListener);
		checkAutoConnectOn.setOnCheckedChangeListener(checkedChangeListener);
		
		rgSelectBed.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked button's label text itself becomes the stored bed value, and that
				// label text is what the switches on "A", "B" and "Both" compare against.
				RadioButton radioButton = rgSelectBed.findViewById(checkedId);
				SharedPreferences shp = mainActivity.getSharedPreferences(Constants.CONFIG_FILE_NAME, 0);
				SharedPreferences.Editor editor = shp.edit();
				String selected = (String) radioButton.getText();
				globalVariables.setSelectBed(selected);
				editor.putString(Constants.SELECT_BED, selected);
				editor.commit();
			}
			
		});
		
		// Tapping the label opens a single-choice list of the two selectable styles, then a
		// confirmation dialog showing the picture for the chosen one.
		remoteStyle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Please select remote style");
				final String[] choice = new String[] {"SBKDCT", "SBKDCT2"};
				int defaultStyle;
				// Preselects SBKDCT2 only when the current style is REMOTE_MX; any other style,
				// including H, M1 and M3, preselects SBKDCT.
				if(globalVariables.getRemoteStyle().equals(Constants.REMOTE_MX)) {
					defaultStyle = 1;
				} else {
					defaultStyle = 0;
				}
				builder.setSingleChoiceItems(choice, defaultStyle, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						// imgs is indexed by the same which as choice, so 0 pairs remote_q_01 with
						// SBKDCT and 1 pairs remote_q_02 with SBKDCT2.
						int[] imgs = new int[] {R.drawable.remote_q_01, R.drawable.remote_q_02};
						new MsgConfirmDialog(getActivity(), new MsgConfirmDialog.DialogClickListener() {
							@Override
							public void onClick(MsgConfirmDialog confirmDialog, View view) {
								confirmDialog.dismiss();

								// Runs from the MsgConfirmDialog callback: maps the chosen label
								// to its constant, persists it, and also closes the list dialog.
								String newStyle = choice[which];
								remoteStyle.setText(newStyle);
								if(newStyle.equals("SBKDCT")) {
									globalVariables.setRemoteStyle(Constants.REMOTE_M2);
								} else if(newStyle.equals("SBKDCT2")) {
									globalVariables.setRemoteStyle(Constants.REMOTE_MX);
								}
								SharedPreferences shp = mainActivity.getSharedPreferences(Constants.CONFIG_FILE_NAME, 0);
								SharedPreferences.Editor editor = shp.edit();
								editor.putString(Constants.REMOTE_STYLE, globalVariables.getRemoteStyle());
								editor.commit();
								dialog.dismiss();
							}

						}, imgs[which], "No", "Yes").show();

					}
				});
				builder.create().show();
			}
		});
		
		// Stored after the listeners are built; they read mainActivity only when invoked later, by
		// which time it is set.
		mainActivity = (MainActivity) getActivity();
	}
	
	/**
	 * Shared by both checkboxes; the view id picks which App setter and which preference key
	 * receive the new state.
	 */
	class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SharedPreferences shp = mainActivity.getSharedPreferences(Constants.CONFIG_FILE_NAME, 0);
			SharedPreferences.Editor editor = shp.edit();
			switch (buttonView.getId()) {
				case R.id.checkFeedBackOn:
					globalVariables.setFeedBack(isChecked);
					editor.putBoolean(Constants.IS_FEED_BACK, isChecked);
					break;
				case R.id.checkAutoConnectOn:
					globalVariables.setAutoConnect(isChecked);
					editor.putBoolean(Constants.IS_AUTO_CONNECT, isChecked);
					break;
			}
			editor.commit();
		}
		
	}

	/**
	 * Handles raw touches rather than clicks: it acts on ACTION_UP only and returns true for every
	 * event, so the button consumes all of its touches.
	 */
	class ButtonListener implements View.OnTouchListener {

		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
				case R.id.btnSelectDevice:
					if(event.getAction() == MotionEvent.ACTION_UP) {
						if(globalVariables.isBle()) {
							mainActivity.goBleSearchActivity();
						} else {
							mainActivity.goClassicSearchActivity();
						}
					}
					break;
			}
			return true;
		}
		
	}
	
	/**
	 * Lets the host show a device name; it must be called only after onCreateView has set
	 * connectedDeviceName.
	 */
	public void setDeviceName(String deviceName) {
		connectedDeviceName.setText(deviceName);
	}
	
}
