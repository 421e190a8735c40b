/*
 * Plays looping sleep sounds with a sleep timer and volume control. Five melodies sit in a list
 * navigated by a wrapping index. A fresh MediaPlayer is created for each play and released on
 * stop, so a null player means nothing is playing. The time and volume bars update the shared App
 * object as they move and are saved to SharedPreferences only when a drag ends. Each start
 * schedules a delayed stop after the chosen number of minutes.
 */
package com.garsaza.costco.fragment;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.garsaza.costco.R;
import com.garsaza.costco.activity.MainActivity;
import com.garsaza.costco.model.Melody;
import com.garsaza.costco.util.App;
import com.garsaza.costco.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class SleepFragment extends Fragment {
	public static final String TAG = SleepFragment.class.getSimpleName();
	
	private SeekBar timeBar;
	private SeekBar volumeBar;
	private Button btnPlay;
	private ImageButton btnPre;
	private ImageButton btnNext;
	private LinearLayout linearLayoutPlay;
	
	private MainActivity mainActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.sleep, container, false);
		
		timeBar = view.findViewById(R.id.timeBar);
		volumeBar = view.findViewById(R.id.volumeBar);
		btnPlay = view.findViewById(R.id.btnPlay);
		btnPre = view.findViewById(R.id.btnPre);
		btnNext = view.findViewById(R.id.btnNext);
		linearLayoutPlay = view.findViewById(R.id.linearLayoutPlay);
		
		globalVariables = (App) getActivity().getApplication();
		
		// Duration in minutes maps to bar progress in steps of 10: 30→0, 60→10, 90→20, 120→30.
		timeBar.setProgress(10*((globalVariables.getDuration()/30)-1));
		
		// Volume is stored in tenths, so 0.7 shows as progress 7.
		volumeBar.setProgress((int) (10*globalVariables.getVolume()));
		
		// mIndex starts at 0, so Rolling Thunder is the first melody played.
		mItems = new ArrayList<Melody>();
		mItems.add(new Melody(R.raw.rolling_thunder, "Rolling Thunder"));
		mItems.add(new Melody(R.raw.birds_forrest, "Birds in a Forest"));
		mItems.add(new Melody(R.raw.ocean_sea_beach_ambience_with_seaguls, "Seagul Ambience"));
		mItems.add(new Melody(R.raw.rain, "Rain"));
		mItems.add(new Melody(R.raw.white_noise, "White Noise"));
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mainActivity = (MainActivity) getActivity();
		
		SeekBarChangeListener seekBarChangeListener = new SeekBarChangeListener();
		timeBar.setOnSeekBarChangeListener(seekBarChangeListener);
		volumeBar.setOnSeekBarChangeListener(seekBarChangeListener);
		
		btnPlay.setOnClickListener(clickListener);
		btnPre.setOnClickListener(clickListener);
		btnNext.setOnClickListener(clickListener);
		
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

				case R.id.btnNext:
					// Wraps past the last melody to 0. A playing player is restarted on the new
					// melody, and with no player Next starts playback.
					mIndex++;
					if(mIndex >= mItems.size()) {
						mIndex = 0;
					}
					if(mPlayer != null) {
						if (mPlayer.isPlaying()) {
							stopPlayer();
							startPlayer();
						}
					} else {
						startPlayer();
					}
					break;

				// Toggles: stops a playing player, otherwise starts the current melody.
				case R.id.btnPlay:
					if(mPlayer != null) {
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
					// Wraps below 0 to the last index, e.g. 0 → 4 with five melodies.
					mIndex--;
					if(mIndex < 0) {
						mIndex = mItems.size()-1;
					}
					if(mPlayer != null) {
						if (mPlayer.isPlaying()) {
							stopPlayer();
							startPlayer();
						}
					} else {
						startPlayer();
					}
					break;
			}
		}
		
	};
	
	class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
			switch (seekBar.getId()) {
				case R.id.timeBar:
					int duration;
					// Snaps the value to the nearest step: progress 12 gives 60 minutes and jumps
					// to 10. The setProgress call re-enters this method with 10, which maps to the
					// same duration and causes no further change.
					if(progress>=0&&progress<5) {
						duration = 30;
						timeBar.setProgress(0);
					} else if(progress>=5&&progress<15) {
						duration = 60;
						timeBar.setProgress(10);
					} else if(progress>=15&&progress<25) {
						duration = 90;
						timeBar.setProgress(20);
					} else {
						duration = 120;
						timeBar.setProgress(30);
					}
					globalVariables.setDuration(duration);
					break;
				case R.id.volumeBar:
					// Progress maps to volume in tenths, e.g. 7 → 0.7, and is applied at once to a
					// playing player.
					globalVariables.setVolume((float) (progress/10.0));
					if(mPlayer != null) {
						if(mPlayer.isPlaying()) {
							mPlayer.setVolume(globalVariables.getVolume(), globalVariables.getVolume());
						}
					}
					break;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Only the end of a drag persists, so the setProgress calls in onResume update App but
			// write nothing.
			SharedPreferences shp = mainActivity.getSharedPreferences(Constants.CONFIG_FILE_NAME, 0);
			SharedPreferences.Editor editor = shp.edit();
			switch (seekBar.getId()) {
				case R.id.timeBar:
					editor.putInt(Constants.CUR_DURATION, globalVariables.getDuration());
					break;
				case R.id.volumeBar:
					editor.putFloat(Constants.CUR_VOLUME, globalVariables.getVolume());
					break;
			}
			editor.commit();
		}
		
	}
	
	private MediaPlayer mPlayer;
	private List<Melody> mItems;
	private int mIndex;
	App globalVariables;
	
	/**
	 * Requires a non-null mPlayer, and every caller checks this first; nulling it is what later
	 * checks read as stopped.
	 */
	public void stopPlayer() {
		mPlayer.stop();
		mPlayer.reset();
		
		mPlayer.release();
		mPlayer = null;
		linearLayoutPlay.setBackgroundResource(R.drawable.btn_play);
	}
	
	public void startPlayer() {
		// MediaPlayer.create returns an already prepared player, so start can follow directly; the
		// saved App volume is applied after start.
		btnPlay.setText(mItems.get(mIndex).getName());
					
		mPlayer = MediaPlayer.create(mainActivity,mItems.get(mIndex).getId());
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setLooping(true);
		mPlayer.start();
		mPlayer.setVolume(globalVariables.getVolume(), globalVariables.getVolume());		
		linearLayoutPlay.setBackgroundResource(R.drawable.btn_stop);
		
		// Stop playback once the sleep duration (in minutes) has elapsed
		final MediaPlayer player = mPlayer;
		new Handler().postDelayed(new Runnable() {

			// The delay is minutes to milliseconds: 60 → 3,600,000 ms. When it fires, it stops
			// only the player it was started for, so a later start keeps its own full duration.
			@Override
			public void run() {
				if(mPlayer == player && mPlayer.isPlaying()) stopPlayer();
			}
			
		}, globalVariables.getDuration() * 60 * 1000);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshes the bars, the play/stop background and the melody label from current state, in
		// case they changed while the fragment was away.
		timeBar.setProgress(10*((globalVariables.getDuration()/30)-1));
		
		volumeBar.setProgress((int) (10*globalVariables.getVolume()));
		
		if(mPlayer != null) {
			if (mPlayer.isPlaying()) {
				linearLayoutPlay.setBackgroundResource(R.drawable.btn_stop);
			} else {
				linearLayoutPlay.setBackgroundResource(R.drawable.btn_play);
			}
		} else {
			linearLayoutPlay.setBackgroundResource(R.drawable.btn_play);
		}
		
		btnPlay.setText(mItems.get(mIndex).getName());
		
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Releases the player on destroy; a still-pending timer then finds mPlayer null, which no
		// longer equals its captured player, and does nothing.
		if(mPlayer != null) {
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
}
