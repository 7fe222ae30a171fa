package com.lanvodor.traintimes.data;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.lanvodor.traintimes.TrainApp;

/**
 * Settings and stored app state, all kept in the default shared preferences, the file that
 * EditPreferences writes and TrainTimesFragment.loadPreferences reads.
 */
public class AppData {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static int getInt(Context context, String key, String defaultValue) {
		return Integer.parseInt(prefs(context).getString(key, defaultValue));
	}

	/** 2 is the 24-hour clock, 1 the 12-hour clock: the settings' "24-hour clock" check box. */
	public static int getTimeFormat(Context context) {
		return prefs(context).getBoolean("use24HourClock", false) ? 2 : 1;
	}

	public static int getTimeBuffer(Context context) {
		return getInt(context, "timeBuffer", "2");
	}

	public static boolean getFavouriteBias(Context context) {
		return prefs(context).getBoolean("favouriteBias", true);
	}

	public static boolean showNearestList(Context context) {
		return prefs(context).getBoolean("showNearestList", true);
	}

	public static boolean getReminderAsNotification(Context context) {
		return prefs(context).getBoolean("reminderAsNotification", false);
	}

	public static int getReminderTime1(Context context) {
		return getInt(context, "reminderTime1", "2");
	}

	public static int getReminderTime2(Context context) {
		return getInt(context, "reminderTime2", "5");
	}

	public static int getReminderTime3(Context context) {
		return getInt(context, "reminderTime3", "10");
	}

	public static int getReminderTime4(Context context) {
		return getInt(context, "reminderTime4", "15");
	}

	public static int getSnoozeTime(Context context) {
		return getInt(context, "snoozeTime", "5");
	}

	public static boolean getProximityNotifications(Context context) {
		return prefs(context).getBoolean("proximityNotifications", true);
	}

	public static boolean getHideConnectingTrains(Context context) {
		return prefs(context).getBoolean("hideConnectingTrains", false);
	}

	/** Whether the navigation menu opens at start. */
	public static boolean showMenu(Context context) {
		return prefs(context).getBoolean("showMenu", false);
	}

	public static String getAppSkin(Context context) {
		return prefs(context).getString("appSkin", TrainApp.SKIN_BLACK);
	}

	/** Made on first use, then kept. */
	public static String getUserID(Context context) {
		String userID = prefs(context).getString("userID", null);
		if (userID == null) {
			userID = UUID.randomUUID().toString();
			prefs(context).edit().putString("userID", userID).commit();
		}
		return userID;
	}

	public static boolean isUpdateRequired(Context context) {
		return prefs(context).getBoolean("updateRequired", false);
	}

	public static void setUpdateRequired(Context context, boolean required) {
		prefs(context).edit().putBoolean("updateRequired", required).commit();
	}

	public static boolean isPremium(Context context) {
		return prefs(context).getBoolean("premium", false);
	}

	public static void setPremium(Context context, boolean premium) {
		prefs(context).edit().putBoolean("premium", premium).commit();
	}

	/** Flinders Street until a station has been shown. */
	public static int getLastStation(Context context) {
		return prefs(context).getInt("lastStation", 72);
	}

	public static void setLastStation(Context context, int stationID) {
		prefs(context).edit().putInt("lastStation", stationID).commit();
	}

	/** The station a widget shows; 0 is the nearest station. */
	public static int getWidgetPreference(Context context, int widgetID) {
		return prefs(context).getInt("widget_" + widgetID, 0);
	}

	public static void setWidgetPreference(Context context, int widgetID, int stationID) {
		prefs(context).edit().putInt("widget_" + widgetID, stationID).commit();
	}

	public static long getLastProximityNotificationTime(Context context) {
		return prefs(context).getLong("lastProximityNotification", 0);
	}

	public static void setLastProximityNotificationTime(Context context, long time) {
		prefs(context).edit().putLong("lastProximityNotification", time).commit();
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
