/*
 * Edits one alarm on a settings screen: its time, repeat days, vibrate flag, snooze length and one
 * of four bundled melodies, which can be previewed. Views are found in onCreateView and listeners
 * are attached in onActivityCreated. onResume then fills the form, either with defaults or with
 * the stored alarm whose id the App object holds, where -1 selects a new alarm. The time label's
 * text doubles as the chosen time: the picker writes it and Save parses it back. Save checks the
 * vibrate limits, then adds or updates the alarm through Alarms and returns to fragment 3, while a
 * single MediaPlayer field is created and released by the preview controls and the lifecycle
 * callbacks.
 */
package com.garsaza.costco.fragment;

import android.app.TimePickerDialog;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.garsaza.costco.R;
import com.garsaza.costco.activity.MainActivity;
import com.garsaza.costco.alarm.Alarm;
import com.garsaza.costco.alarm.Alarms;
import com.garsaza.costco.model.Melody;
import com.garsaza.costco.util.App;
import com.garsaza.costco.util.Constants;
import com.garsaza.costco.util.CustomToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlarmSettingsFragment extends Fragment {

	/**
	 * Used as the log tag in onDestroy and in the time-picker and save handlers.
	 */
	public static final String TAG = AlarmSettingsFragment.class.getSimpleName();
	private Button btnCancel,btnSave, btnPlay;
	private ImageButton btnPre, btnNext;
	private TextView labelTime;
	private ToggleButton btnSun,btnMon,btnTue,btnWed,btnThu,btnFri,btnSat;
	private TextView snooze5min, snooze10min, snooze15min;
	private ToggleButton toggleAlarmVibrateOn;
	/**
	 * Static, so the last snooze choice is shared by every instance and outlives this fragment; it
	 * starts at 5 and each snooze label's click sets it to 5, 10 or 15.
	 */
	public static int snoozeDuration = 5;
	/**
	 * Application object cast in onCreateView; it holds the current alarm id, the BLE flag and the
	 * view selection that are read and written here.
	 */
	App globalVariables;
	/**
	 * Melody choices built in onCreateView; their order gives the positions used by mIndex,
	 * calIndex and the Pre and Next wrap-around.
	 */
	private List<Melody> mItems;
	/**
	 * Position of the selected melody in mItems, kept within 0 to size-1 by the Pre and Next
	 * handlers.
	 */
	private int mIndex;
	/**
	 * Preview player; null when nothing is loaded, set by startPlayer and cleared by stopPlayer,
	 * by its completion listener and by onDestroy.
	 */
	private MediaPlayer mPlayer;
	private LinearLayout linearLayoutPlay;
	
	/**
	 * Set in onActivityCreated, so the click handlers and startPlayer rely on that callback having
	 * run first.
	 */
	private MainActivity mainActivity;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.alarm_settings,container, false);
		
		btnCancel = view.findViewById(R.id.btnCancel);
		btnSave = view.findViewById(R.id.btnSave);
		labelTime = view.findViewById(R.id.labelTime);
		btnPlay = view.findViewById(R.id.btnPlay);
		btnPre = view.findViewById(R.id.btnPre);
		btnNext = view.findViewById(R.id.btnNext);
		linearLayoutPlay = view.findViewById(R.id.linearLayoutPlay);
		btnSun = view.findViewById(R.id.btnSun);
        btnMon = view.findViewById(R.id.btnMon);
        btnTue = view.findViewById(R.id.btnTue);
        btnWed = view.findViewById(R.id.btnWed);
        btnThu = view.findViewById(R.id.btnThu);
        btnFri = view.findViewById(R.id.btnFri);
        btnSat = view.findViewById(R.id.btnSat);
        snooze5min = view.findViewById(R.id.txt_snooze5min);
        snooze10min = view.findViewById(R.id.txt_snooze10min);
        snooze15min = view.findViewById(R.id.txt_snooze15min);
        toggleAlarmVibrateOn = view.findViewById(R.id.toggleAlarmVibrateOn);
        globalVariables = (App) getActivity().getApplication();
        // Without BLE, per isBle, the vibrate toggle is disabled, though onResume may still set
        // its checked state from a stored alarm.
        if (!globalVariables.isBle()) {
        	toggleAlarmVibrateOn.setEnabled(false);
		}
        
        // The list is rebuilt each time the view is created; index 0 is the default melody for new
        // alarms and for alert URIs that match nothing.
        mItems = new ArrayList<Melody>();
		mItems.add(new Melody(R.raw.digital_clock, "Digital Alarm Clock"));
		mItems.add(new Melody(R.raw.vinrage_clock, "Vintage Alarm Clock"));
		mItems.add(new Melody(R.raw.jamaican_sun, "Jamaican Sun"));
		mItems.add(new Melody(R.raw.bright_morning, "Bright Morning"));

		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the play area's background is restored here; playback itself is not resumed.
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				linearLayoutPlay.setBackgroundResource(R.drawable.btn_stop);
			} else {
				linearLayoutPlay.setBackgroundResource(R.drawable.btn_play);
			}
		} else {
			linearLayoutPlay.setBackgroundResource(R.drawable.btn_play);
		}
		// This uses the mIndex left from earlier; both branches below set mIndex again and rewrite
		// the text.
		btnPlay.setText(mItems.get(mIndex).getName());
		// An id of -1 means a new alarm, so the form is reset to the current time, the first
		// melody, no days and vibrate off.
		if (globalVariables.getCurAlarmId() == -1) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mma");
	        Date currentDate = new Date();
	        labelTime.setText(dateFormat.format(currentDate));
	        mIndex = 0;
			btnPlay.setText(mItems.get(0).getName());
			btnSun.setChecked(false);
			btnMon.setChecked(false);
			btnTue.setChecked(false);
			btnWed.setChecked(false);
			btnThu.setChecked(false);
			btnFri.setChecked(false);
			btnSat.setChecked(false);
			toggleAlarmVibrateOn.setChecked(false);

		} else {
	        // Editing path: the stored alarm's fields are copied into the form.
	        Alarm alarm = Alarms.getAlarm(getActivity().getContentResolver(),globalVariables.getCurAlarmId());
			// The stored hour is 0 to 23, parsed with the 0 to 23 pattern, so 17 and 5 show as
			// 05:05PM and 12 and 5 as 12:05PM.
			SimpleDateFormat df = new SimpleDateFormat("H:mm");
			SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mma");
			String curTime = alarm.hour+":"+alarm.minutes;
			try {
				Date date = df.parse(curTime);
				labelTime.setText(dateFormat.format(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// An alert URI that matches no melody falls back to index 0.
			mIndex = calIndex(alarm.alert);
			btnPlay.setText(mItems.get(mIndex).getName());
			// The array is read with index 0 as Monday through 6 as Sunday, the same order calWeek
			// packs into bits.
			boolean[] bools = alarm.daysOfWeek.getBooleanArray();
			btnSun.setChecked(bools[6]);
			btnMon.setChecked(bools[0]);
			btnTue.setChecked(bools[1]);
			btnWed.setChecked(bools[2]);
			btnThu.setChecked(bools[3]);
			btnFri.setChecked(bools[4]);
			btnSat.setChecked(bools[5]);
			toggleAlarmVibrateOn.setChecked(alarm.wakeToVibrate);
		}
	}
	
	/**
	 * Linear search of mItems for the entry whose getUri equals alert, returning the first match;
	 * a null alert or no match gives 0, so the caller can always index mItems with the result.
	 */
	public int calIndex(Uri alert) {
		for (int i = 0; i < mItems.size(); i++) {
			if (alert != null && alert.equals(mItems.get(i).getUri())) {
				return i;
			}
		}
		return 0;
	}
	/**
	 * Stops a playing preview when the fragment leaves the screen; a player that exists but is not
	 * playing is left for onDestroy.
	 */
	@Override
	public void onStop() {
		super.onStop();
		 if (mPlayer != null && mPlayer.isPlaying()) {
				stopPlayer();
			}
	}

	/**
	 * Releases any player still held, resetting it before release, and nulls the field so later
	 * checks see no player.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		if (mPlayer != null) {
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Runs after onCreateView, so every view field is already set; one CheckedChangeListener
	 * serves the seven day toggles and one click listener serves the other controls.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mainActivity = (MainActivity) getActivity();
		CheckedChangeListener listener = new CheckedChangeListener();
		
		// Because these listeners are attached before onResume, the setChecked calls there fire
		// the listener whenever a state changes, coloring the loaded days.
		btnSun.setOnCheckedChangeListener(listener);
        btnMon.setOnCheckedChangeListener(listener);
        btnTue.setOnCheckedChangeListener(listener);
        btnWed.setOnCheckedChangeListener(listener);
        btnThu.setOnCheckedChangeListener(listener);
        btnFri.setOnCheckedChangeListener(listener);
        btnSat.setOnCheckedChangeListener(listener);
      
		btnPlay.setOnClickListener(clickListener);
		btnPre.setOnClickListener(clickListener);
		btnNext.setOnClickListener(clickListener);

		btnCancel.setOnClickListener(clickListener);
		btnSave.setOnClickListener(clickListener);
		labelTime.setOnClickListener(clickListener);
		snooze5min.setOnClickListener(clickListener);
		snooze10min.setOnClickListener(clickListener);
		snooze15min.setOnClickListener(clickListener);
	}
	// Day bits: Monday is bit 0 up to Saturday bit 5, Sunday is bit 6
	public int calWeek() {
		int sun = btnSun.isChecked()?1:0;
		int mon = btnMon.isChecked()?1:0;
		int tue = btnTue.isChecked()?1:0;
		int wed = btnWed.isChecked()?1:0;
		int thu = btnThu.isChecked()?1:0;
		int fri = btnFri.isChecked()?1:0;
		int sat = btnSat.isChecked()?1:0;
		// Math.pow gives doubles that are summed and cast back: Monday and Wednesday give 1 + 4 =
		// 5, Sunday alone gives 64 and all seven days give 127, while 0 means no repeat days,
		// which the save checks treat as a one-shot alarm.
		return (int)(sun * Math.pow(2, 6) + sat * Math.pow(2, 5) + fri * Math.pow(2, 4) + thu * Math.pow(2, 3) + wed * Math.pow(2, 2) + tue *2+ mon);
	}
	
	/**
	 * Requires a non-null mPlayer; afterwards the field is null and the play area shows the play
	 * image again, so callers check mPlayer first.
	 */
	public void stopPlayer() {
		mPlayer.stop();
		mPlayer.reset();
		mPlayer.release();
		mPlayer = null;
		linearLayoutPlay.setBackgroundResource(R.drawable.btn_play);
	}

	/**
	 * Creates a new player for the melody at mIndex on each call, updates the button's name text,
	 * starts playback at full volume and swaps in the stop image.
	 */
	public void startPlayer() {
		btnPlay.setText(mItems.get(mIndex).getName());
		mPlayer = MediaPlayer.create(mainActivity, mItems.get(mIndex).getId());
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); 
		mPlayer.start();
		mPlayer.setVolume(1, 1);
		linearLayoutPlay.setBackgroundResource(R.drawable.btn_stop);
		// When playback ends on its own the player is released and nulled, so the next Play click
		// builds a fresh one through startPlayer.
		mPlayer.setOnCompletionListener((new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				mPlayer.release();
				mPlayer = null;
				linearLayoutPlay.setBackgroundResource(R.drawable.btn_play);
			}
		}));
	}
	/**
	 * One listener for every clickable control here, dispatched on the view id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.labelTime:
				// The picker opens at the current time, not at the time shown in the label.
				Calendar currentTime = Calendar.getInstance();
				currentTime.setTimeInMillis(System.currentTimeMillis());
				int hour = currentTime.get(Calendar.HOUR_OF_DAY);
				int minute = currentTime.get(Calendar.MINUTE);
				// 创建一个TimePickerDialog实例，并把它显示出来
				// 解释一哈，Activity是context的子类
				new TimePickerDialog(mainActivity,
				// 绑定监听器
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker timePicker,
									int hourOfDay, int minute) {
								Log.d(TAG, hourOfDay+":"+minute);
								// Same conversion as in onResume: the picker's 0 to 23 hour is
								// parsed with H:mm and shown as 12-hour hh:mma text, which Save
								// later parses back.
								SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mma");
								SimpleDateFormat df = new SimpleDateFormat("H:mm");
								String curTime = hourOfDay+":"+minute;
								try {
									Date date = df.parse(curTime);
									labelTime.setText(dateFormat.format(date));
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
						}, hour, minute,
						// true表示采用24小时制
						false).show();
				break;
			  // Exactly one snooze label is highlighted: the chosen one gets grey text on white
			  // and the other two get white text on grey, while snoozeDuration takes the matching
			  // minutes.
			  case R.id.txt_snooze5min:
				    snooze5min.setTextColor(Color.parseColor("#a6a6a6"));
				    snooze5min.setBackgroundColor(Color.parseColor("#ffffff"));
				    snooze10min.setTextColor(Color.parseColor("#ffffff"));
				    snooze10min.setBackgroundColor(Color.parseColor("#a6a6a6"));
				    snooze15min.setTextColor(Color.parseColor("#ffffff"));
				    snooze15min.setBackgroundColor(Color.parseColor("#a6a6a6"));
				    snoozeDuration=5;
				   break;
			  case R.id.txt_snooze10min:
				    snooze5min.setTextColor(Color.parseColor("#ffffff"));
				    snooze5min.setBackgroundColor(Color.parseColor("#a6a6a6"));
				    snooze10min.setTextColor(Color.parseColor("#a6a6a6"));
				    snooze10min.setBackgroundColor(Color.parseColor("#ffffff"));
				    snooze15min.setTextColor(Color.parseColor("#ffffff"));
				    snooze15min.setBackgroundColor(Color.parseColor("#a6a6a6"));
				    snoozeDuration=10;				   
				   break;
			  case R.id.txt_snooze15min:
				    snooze5min.setTextColor(Color.parseColor("#ffffff"));
				    snooze5min.setBackgroundColor(Color.parseColor("#a6a6a6"));
				    snooze10min.setTextColor(Color.parseColor("#ffffff"));
				    snooze10min.setBackgroundColor(Color.parseColor("#a6a6a6"));
				    snooze15min.setTextColor(Color.parseColor("#a6a6a6"));
				    snooze15min.setBackgroundColor(Color.parseColor("#ffffff"));
				    snoozeDuration=15;
				   break;
			  // A playing preview is stopped; otherwise a new one starts.
			  case R.id.btnPlay:
					if (mPlayer != null) {
						if (mPlayer.isPlaying()) {
							stopPlayer();
						} else {
							startPlayer();
						}
					} else {
						startPlayer();
					}
					break;
			  case R.id.btnPre:
					// Wraps below zero to the last entry: with four melodies, 0 becomes 3.
					mIndex--;
					if (mIndex < 0) mIndex = mItems.size() - 1;

					// A playing preview restarts on the new melody; with no player, the new melody
					// starts playing at once.
					if (mPlayer != null) {
						if (mPlayer.isPlaying()) {
							stopPlayer();
							startPlayer();
						}
					} else {
						startPlayer();
					}

					break;
				case R.id.btnNext:
					// Wraps past the end to the first entry: with four melodies, 3 becomes 0.
					mIndex++;
					if (mIndex >= mItems.size()) mIndex = 0;

					if (mPlayer != null) {
						if (mPlayer.isPlaying()) {
							stopPlayer();
							startPlayer();
						}
					} else {
						startPlayer();
					}

					break;
			  case R.id.btnCancel:
				   // Cancel leaves without saving, going to fragment 3 with the alarm layout
				   // selected, as Save does after success.
				   mainActivity.goToFragment(3);
				   globalVariables.setViewSelection(Constants.LAYOUT_ALARM);
				  break;
			  case R.id.btnSave:
				  Alarm alarm;
				// With vibrate on, a failed autoConnectBT only shows a toast and the save
				// continues.
				if (toggleAlarmVibrateOn.isChecked()) {
					if (!MainActivity.autoConnectBT(mainActivity, globalVariables)) {
						CustomToast.showToast(mainActivity, "bluetooth disconnect", 1000);
					}
				}
				Log.d(TAG, "Save, alarm id = "+globalVariables.getCurAlarmId());
				// Any playing preview is stopped before saving.
				if (mPlayer != null) {
					if (mPlayer.isPlaying()) {
						stopPlayer();
					}
				}
				Date date = null;
				// The label text is the only source of the saved time; if it fails to parse with
				// hh:mma, the handler returns without saving or leaving the screen.
				String time = (String) labelTime.getText();
				SimpleDateFormat s = new SimpleDateFormat("hh:mma");
				try {
					date = s.parse(time);
				} catch (ParseException e1) {
					e1.printStackTrace();
					return;
				}

				// New alarm with vibrate on: a nonzero calWeek checks the repeat limit and zero
				// checks the one-shot limit, and a break here leaves the switch, so nothing is
				// saved and the screen stays.
				if (globalVariables.getCurAlarmId() == -1) {					
					if(calWeek()>0){
						if (AlarmFragment.normalAlarmQty==3&&toggleAlarmVibrateOn.isChecked()) {
							CustomToast.showToast(mainActivity, "you can set at most 3 repeat vibrate alarms!", 1000);
						    break;
						}
					} else { 
							if (AlarmFragment.delayAlarmQty==2&&toggleAlarmVibrateOn.isChecked()) {
								CustomToast.showToast(mainActivity, "you can set at most 2 nonrepeat vibrate alarms!", 1000);
							    break;
							}		
					}
					// The new record is passed to Alarms.addAlarm with id -1; vibrate is always
					// false and the label empty, while wakeToVibrate carries the toggle.
					alarm = new Alarm();
					alarm.id = -1;
					alarm.enabled = true;
					alarm.hour = date.getHours();
					alarm.minutes = date.getMinutes();
					alarm.daysOfWeek = new Alarm.DaysOfWeek(calWeek());
					alarm.vibrate = false;
					alarm.label = "";
					alarm.alert = mItems.get(mIndex).getUri();
					alarm.wakeToVibrate = toggleAlarmVibrateOn.isChecked();
					Alarms.addAlarm(mainActivity, alarm);
					mainActivity.goToFragment(3);
					globalVariables.setViewSelection(Constants.LAYOUT_ALARM);
				} else {		
					// Existing alarm: the stored record is loaded so its old days and
					// wakeToVibrate can be compared with the form.
					alarm = Alarms.getAlarm(getActivity().getContentResolver(), globalVariables.getCurAlarmId());
					// The limit is checked when an alarm moves between repeating and one-shot
					// with the vibrate toggle on, whatever the stored value.
					if(alarm.daysOfWeek.getCoded()>0 && calWeek()==0&&toggleAlarmVibrateOn.isChecked()){
							if (AlarmFragment.delayAlarmQty==2) {
								CustomToast.showToast(mainActivity, "you can set at most 2 nonrepeat vibrate alarms!", 1000);
							    break;
							}						
					} else if(alarm.daysOfWeek.getCoded()==0 && calWeek()>0&&toggleAlarmVibrateOn.isChecked()){
							if (AlarmFragment.normalAlarmQty==3) {
								CustomToast.showToast(mainActivity, "you can set at most 3 repeat vibrate alarms!", 1000);
							    break;
							}
					}else{
						 // When neither kind change applies, turning vibrate on for an alarm that
						 // had it off is checked against the limit for its new kind; for example,
						 // a Monday-only alarm (calWeek 1) is refused when normalAlarmQty is 3.
						 if (!alarm.wakeToVibrate&&toggleAlarmVibrateOn.isChecked()){
						    if(calWeek()>0){
							   if (AlarmFragment.normalAlarmQty==3) {
								  CustomToast.showToast(mainActivity, "you can set at most 3 repeat vibrate alarms!", 1000);
								  break;
							   }
						    }else{
						       if (AlarmFragment.delayAlarmQty==2) {
							      CustomToast.showToast(mainActivity, "you can set at most 2 nonrepeat vibrate alarms!", 1000);
							      break;
						       }
						    }						    
					 }					 
					}
					// Every field the form controls is overwritten on the loaded record, which
					// keeps its id for Alarms.setAlarm.
					alarm.enabled = true;
					alarm.hour = date.getHours();
					alarm.minutes = date.getMinutes();
					alarm.daysOfWeek = new Alarm.DaysOfWeek(calWeek());
					alarm.vibrate = false;
					alarm.label = "";
					alarm.alert = mItems.get(mIndex).getUri();
					alarm.wakeToVibrate = toggleAlarmVibrateOn.isChecked();
					Alarms.setAlarm(mainActivity, alarm);
					
					mainActivity.goToFragment(3);
					globalVariables.setViewSelection(Constants.LAYOUT_ALARM);
				}
			  break;
			}
		}
		
    };
    /**
     * Colors each day toggle's text blue when checked and white when not, dispatching on the
     * toggle's id; any other id falls to a default that does nothing.
     */
    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

 		@Override
 		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
 			switch (buttonView.getId()) {
 			case R.id.btnSun:
 				if (isChecked) {
 					btnSun.setTextColor(getResources().getColor(R.color.blue));
 				} else {
 					btnSun.setTextColor(getResources().getColor(R.color.white));
 				}				
 				break;
 			case R.id.btnMon:
 				if (isChecked) {
 					btnMon.setTextColor(getResources().getColor(R.color.blue));
 				} else {
 					btnMon.setTextColor(getResources().getColor(R.color.white));
 				}				
 				break;
 			case R.id.btnTue:
 				if (isChecked) {
 					btnTue.setTextColor(getResources().getColor(R.color.blue));
 				} else {
 					btnTue.setTextColor(getResources().getColor(R.color.white));
 				}				
 				break;
 			case R.id.btnWed:
 				if (isChecked) {
 					btnWed.setTextColor(getResources().getColor(R.color.blue));
 				} else {
 					btnWed.setTextColor(getResources().getColor(R.color.white));
 				}				
 				break;
 			case R.id.btnThu:
 				if (isChecked) {
 					btnThu.setTextColor(getResources().getColor(R.color.blue));
 				} else {
 					btnThu.setTextColor(getResources().getColor(R.color.white));
 				}				
 				break;
 			case R.id.btnFri:
				if (isChecked) {
					btnFri.setTextColor(getResources().getColor(R.color.blue));
				} else {
					btnFri.setTextColor(getResources().getColor(R.color.white));
				}				
				break;
 			case R.id.btnSat:
				if (isChecked) {
					btnSat.setTextColor(getResources().getColor(R.color.blue));
				} else {
					btnSat.setTextColor(getResources().getColor(R.color.white));
				}				
				break;
 			default:
 				break;
 			}
 		}
 	}
}
