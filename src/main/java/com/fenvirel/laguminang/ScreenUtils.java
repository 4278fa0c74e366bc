/*
 * Static screen queries from a Context. isTablet compares the configuration's smallest screen
 * width against 600dp. getScreenWidth fills a fresh DisplayMetrics from the default display and
 * returns its pixel width. The private constructor keeps the class from being instantiated.
 */
package com.fenvirel.laguminang;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class ScreenUtils {

	private ScreenUtils() {
	}

	/**
	 * A tablet's smallest screen width is 600dp or more.
	 */
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * The display's width in pixels.
	 */
	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}
}
