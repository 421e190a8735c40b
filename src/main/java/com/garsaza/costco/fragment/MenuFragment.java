/*
 * Builds the side menu as a list of six icon-and-title rows and turns a tapped row into a new
 * content fragment, which it hands to MainActivity.switchContent. Row 0 picks one of five remote
 * fragments from the remote style stored in the App object. The alarm row first checks permission
 * to write system settings. The privacy row opens a web page through an ACTION_VIEW intent instead
 * of switching fragments.
 */
package com.garsaza.costco.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.garsaza.costco.R;
import com.garsaza.costco.activity.MainActivity;
import com.garsaza.costco.util.App;
import com.garsaza.costco.util.Constants;

/**
 * 侧边栏页面
 */
public class MenuFragment extends ListFragment {


	/**
	 * Set in onCreateView and read in onListItemClick to get the remote style.
	 */
	App globalVariables;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//全局变量
		globalVariables = (App) getActivity().getApplication();

		return inflater.inflate(R.layout.list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Row order defines the positions matched in onListItemClick, from 0 for Remote to 5 for
		// Privacy Policy.
		SampleAdapter adapter = new SampleAdapter(getActivity());
		adapter.add(new SampleItem("Remote", R.drawable.ic_menu_remote));
		adapter.add(new SampleItem("Weather", R.drawable.ic_menu_weather));
		adapter.add(new SampleItem("Sleep", R.drawable.ic_menu_sleep));
		adapter.add(new SampleItem("Alarm", R.drawable.ic_menu_alarm));
		adapter.add(new SampleItem("Settings",R.drawable.ic_menu_settings));
		adapter.add(new SampleItem("Privacy Policy",R.drawable.ic_menu_privacy));
		setListAdapter(adapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		Fragment newContent = null;
		switch (position) {

		case 0:
			// A remote style that matches none of the five constants leaves newContent null, so
			// the tap changes nothing.
			if(globalVariables.getRemoteStyle().equals(Constants.REMOTE_H)) {
				newContent = new RemoteHFragment();
			}else if(globalVariables.getRemoteStyle().equals(Constants.REMOTE_M)) {
				newContent = new RemoteMFragment();
			}else if(globalVariables.getRemoteStyle().equals(Constants.REMOTE_M2)) {
				newContent = new RemoteM2Fragment();
			}else if(globalVariables.getRemoteStyle().equals(Constants.REMOTE_M3)) {
				newContent = new RemoteM3Fragment();
			}else if(globalVariables.getRemoteStyle().equals(Constants.REMOTE_MX)) {
				newContent = new RemoteMXFragment();
			}
			break;
		case 1:
			newContent = new WeatherFragment();
			break;
		case 2:
			newContent = new SleepFragment();
			break;
		case 3:
			// The alarm screen is opened only when WRITE_SETTINGS is granted, which below API 23
			// happens at install. Otherwise the system settings screen is started and the current
			// fragment stays.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!Settings.System.canWrite(getActivity())) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
					startActivityForResult(intent, 1);
				} else {
					newContent = new AlarmFragment();
				}
			} else {
				newContent = new AlarmFragment();
			}
			break;
		case 4:
			newContent = new SettingsFragment();
			break;
		case 5:
			// Opens the privacy page in whichever activity handles ACTION_VIEW for this URL;
			// newContent stays null, so no fragment switch follows.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri url = Uri.parse("https://privacy.example/pages/privacy-policy");
			intent.setData(url);
			intent.putExtra("title", "Privacy Policy");
			startActivity(intent);
			break;
		case 6:
			newContent = new WeatherSettingsFragment();
			break;
		case 7:
			newContent = new AlarmSettingsFragment();
			break;
		case 8:
			newContent = new AngleFragment();
			break;
		}
		
		// newContent is null for the privacy row, for the alarm row without permission and for an
		// unmatched remote style.
		if (newContent != null)
			switchFragment(newContent);
	}

	// the meat of switching the above fragment
	private void switchFragment(Fragment fragment) {
		// A detached fragment has no activity, so the switch is dropped instead of failing on the
		// cast.
		if (getActivity() == null)
			return;
		
		MainActivity ma = (MainActivity) getActivity();
		ma.switchContent(fragment);
	}

	private class SampleItem {
		public String tag;
		public int iconRes;

		public SampleItem(String tag, int iconRes) {
			this.tag = tag;
			this.iconRes = iconRes;
		}
	}

	/**
	 * Adapter for SampleItem rows; it starts empty with layout id 0 because getView inflates the
	 * row layout itself.
	 */
	public class SampleAdapter extends ArrayAdapter<SampleItem> {

		public SampleAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is given; a recycled view gets its icon
			// and title filled in again below.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.row, null);
			}
			ImageView icon = convertView
					.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).iconRes);
			
			TextView title = convertView.findViewById(R.id.row_title);
			title.setText(getItem(position).tag);

			return convertView;
		}

	}
}
