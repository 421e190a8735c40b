/*
 * Base for screens that carry a sliding side menu. A subclass passes a title string resource to
 * the constructor, and onCreate applies that title. onCreate then puts a MenuFragment into the
 * behind view and sets the menu's shadow, offset, fade and width. The menu fragment is kept in
 * mFrag so subclasses can reach it after onCreate has run.
 */
package com.garsaza.costco.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.garsaza.costco.R;
import com.garsaza.costco.fragment.MenuFragment;

public class BaseActivity extends SlidingFragmentActivity {

	private int mTitleRes;
	protected ListFragment mFrag;

	public BaseActivity(int titleRes) {
		mTitleRes = titleRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(mTitleRes);

		// set the Behind View
		setBehindContentView(R.layout.menu_frame);
		// On a fresh start the fragment is created and committed. After recreation the fragment
		// manager has already restored it, so it is looked up instead, which avoids stacking a
		// second menu fragment.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
			mFrag = new MenuFragment();
			t.replace(R.id.menu_frame, mFrag);
			t.commit();
		} else {
			mFrag = (ListFragment) this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		}

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		DisplayMetrics m = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(m);
		// The menu takes two thirds of the screen width in pixels, for example 1080 * 2 / 3 = 720.
		sm.setBehindWidth(m.widthPixels * 2 / 3);
		// With TOUCHMODE_NONE, swipes on the main content do not open the menu.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	}

}
