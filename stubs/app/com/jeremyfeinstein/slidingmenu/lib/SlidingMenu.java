package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library (not served by any registry): only the members that
 * BaseActivity and MainActivity call. It holds the menu view behind the content and shows it by
 * moving the content aside by the menu's width.
 */
public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout behind;
	private final FrameLayout above;
	private Drawable shadowDrawable;
	private int shadowWidth;
	private int behindWidth;
	private float fadeDegree;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private boolean menuShowing;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind.setVisibility(View.INVISIBLE);
		setWillNotDraw(false);
	}

	public void setMenu(View menu) {
		behind.removeAllViews();
		behind.addView(menu);
	}

	public void setContent(View content) {
		above.removeAllViews();
		above.addView(content);
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId, getContext().getTheme());
	}

	public void setBehindOffsetRes(int resId) {
		behindWidth = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(resId);
		behind.getLayoutParams().width = behindWidth;
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		behind.getLayoutParams().width = width;
		behind.requestLayout();
	}

	/** How dark the menu is while it is moving in; the menu here shows at once, fully lit. */
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	/** Content swipes are not tracked here; the menu opens from code in every mode. */
	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		menuShowing = true;
		behind.setVisibility(View.VISIBLE);
		above.setTranslationX(behindWidth);
		invalidate();
	}

	public void showContent() {
		menuShowing = false;
		behind.setVisibility(View.INVISIBLE);
		above.setTranslationX(0);
		invalidate();
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The shadow falls on the menu, along the left edge of the moved content.
		if (menuShowing && shadowDrawable != null) {
			shadowDrawable.setBounds(behindWidth - shadowWidth, 0, behindWidth, getHeight());
			shadowDrawable.draw(canvas);
		}
	}
}
