package com.lanvodor.traintimes;

import android.app.Application;

/**
 * TrainApp is the main application class.
 *
 */
public class TrainApp extends Application{

	/**
	 * Fixed skin names, shared across the app as plain strings.
	 */
	public static final String SKIN_BLACK = "Black-Blue";
	public static final String SKIN_WHITE = "White-Blue";
	public static final String SKIN_PINK = "Pink-Blue";
}
