package com.zaltara.talknow;

import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Button counts, widths and text sizes of the main screen, from the display and the chosen button
 * size (one of TalkNow.BUTTON_SIZE_*): a larger size gives fewer, larger buttons a row.
 */
public class Sizes {

	/**
	 * Displays whose shorter side is below this many dp count as small.
	 */
	private static final int SMALL_DISPLAY_DP = 600;

	public static int categoryBtnPaddingSides = 8;
	public static int categoryBtnPaddingTop = 6;

	public boolean isSmall;
	public boolean isLandscape;
	public boolean allowHorizontalScrolling;

	private int mWidth;
	private int mItemsPerRow;
	private float mTextSize;

	public Sizes(Display display, String buttonSize) {
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		mWidth = metrics.widthPixels;
		isLandscape = metrics.widthPixels > metrics.heightPixels;
		isSmall = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density < SMALL_DISPLAY_DP;
		allowHorizontalScrolling = false;

		if (TalkNow.BUTTON_SIZE_EXTRA_LARGE.equals(buttonSize)) {
			mItemsPerRow = 1;
			mTextSize = 36;
		} else if (TalkNow.BUTTON_SIZE_LARGE.equals(buttonSize)) {
			mItemsPerRow = 2;
			mTextSize = 30;
		} else if (TalkNow.BUTTON_SIZE_MEDIUM.equals(buttonSize)) {
			mItemsPerRow = 3;
			mTextSize = 24;
		} else {
			mItemsPerRow = 4;
			mTextSize = 18;
		}
		if (isLandscape) {
			mItemsPerRow++;
		}
	}

	public int getMainContentView() {
		return R.layout.main;
	}

	public int getItemsPerDefaultRow() {
		return mItemsPerRow + 1;
	}

	public int getItemsPerPhraseRow() {
		return mItemsPerRow;
	}

	/**
	 * The top row spans the whole width.
	 */
	public int getDefaultTextButtonMaxWidth(int itemsPerRow, int margin) {
		return mWidth / itemsPerRow - margin;
	}

	/**
	 * The phrase grid shares the width with the category column.
	 */
	public int getPhraseTextButtonMaxWidth(int itemsPerRow, int margin) {
		return (mWidth - getCategoryTextButtonMaxWidth()) / itemsPerRow - margin;
	}

	public int getCategoryTextButtonMaxWidth() {
		return mWidth / 5;
	}

	public float getDefaultButtonTextSize() {
		return mTextSize * 0.8f;
	}

	public float getPhraseButtonTextSize() {
		return mTextSize;
	}

	public float getCategoryButtonTextSize() {
		return mTextSize * 0.8f;
	}

	public float getCurrentCategoryButtonTextSize() {
		return mTextSize;
	}

	public float getControlButtonTextSize() {
		return 14;
	}

	public float getDrawingButtonTextSize() {
		return 18;
	}
}
