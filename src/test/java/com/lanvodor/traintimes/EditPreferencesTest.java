package com.lanvodor.traintimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import android.app.AlertDialog;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBackupManager;

import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.dialogs.SetReminder;

/** The settings screen, opened from the reminders menu. */
@RunWith(AppTestRunner.class)
public class EditPreferencesTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** What the app's code reads for each setting. */
	Map<String, Function<Context, Object>> readers() {
		Map<String, Function<Context, Object>> r = new HashMap<String, Function<Context, Object>>();
		r.put("locationAware", c -> prefs.getBoolean("locationAware", true)); // TrainTimesFragment
		r.put("favouriteBias", AppData::getFavouriteBias);
		r.put("showNearestList", AppData::showNearestList);
		r.put("showFavouriteStops", c -> prefs.getBoolean("showFavouriteStops", true)); // TrainTimesFragment
		r.put("timeBuffer", AppData::getTimeBuffer);
		r.put("use24HourClock", AppData::getTimeFormat);
		r.put("hideConnectingTrains", AppData::getHideConnectingTrains);
		r.put("showMenu", AppData::showMenu);
		r.put("proximityNotifications", AppData::getProximityNotifications);
		r.put("appSkin", AppData::getAppSkin);
		r.put("reminderAsNotification", AppData::getReminderAsNotification);
		r.put("reminderTime1", AppData::getReminderTime1);
		r.put("reminderTime2", AppData::getReminderTime2);
		r.put("reminderTime3", AppData::getReminderTime3);
		r.put("reminderTime4", AppData::getReminderTime4);
		r.put("snoozeTime", AppData::getSnoozeTime);
		return r;
	}

	void change(Preference p) {
		if (p instanceof CheckBoxPreference) {
			((CheckBoxPreference) p).setChecked(!((CheckBoxPreference) p).isChecked());
		} else {
			// the first value other than the one set
			ListPreference list = (ListPreference) p;
			int first = list.getEntryValues()[0].toString().equals(list.getValue()) ? 1 : 0;
			list.setValue(list.getEntryValues()[first].toString());
		}
	}

	@Test
	public void eachSettingShownChangesWhatTheAppReads() {
		RemindersActivity reminders = Robolectric.buildActivity(RemindersActivity.class).setup().get();
		shadowOf(reminders).clickMenuItem(R.id.menu_preferences);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(EditPreferences.class.getName(), open.getComponent().getClassName());
		EditPreferences settings = Robolectric.buildActivity(EditPreferences.class, open).setup().get();

		Map<String, Function<Context, Object>> readers = readers();
		int shown = 0;
		PreferenceGroup screen = settings.getPreferenceScreen();
		for (int c = 0; c < screen.getPreferenceCount(); c++) {
			PreferenceGroup category = (PreferenceGroup) screen.getPreference(c);
			for (int i = 0; i < category.getPreferenceCount(); i++, shown++) {
				Preference p = category.getPreference(i);
				Function<Context, Object> reader = readers.get(p.getKey());
				Object before = reader.apply(app);
				change(p);
				assertNotEquals(p.getKey(), before, reader.apply(app));
			}
		}
		assertEquals(readers.size(), shown);
		// now 24-hour times, no time buffer, every reminder lead time 1 min: the station times list
		// shows 24-hour times, and a train's reminder offers the lead times set
		TestSupport.downloadTimetable();
		StationTimes times = PremiumTest.stationTimes().get();
		ListView list = times.findViewById(R.id.lstTimes);
		String departs = ((TextView) list.getChildAt(0).findViewById(R.id.lblDeparts)).getText().toString();
		assertTrue(departs, departs.matches("\\d\\d:\\d\\d - .*"));

		list.getChildAt(0).findViewById(R.id.btnContextMenu).performClick();
		AlertDialog trainMenu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(trainMenu).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment reminder = (DialogFragment) times.getSupportFragmentManager().findFragmentByTag(SetReminder.TAG);
		ListView options = reminder.getDialog().findViewById(R.id.lstReminder);
		for (int i = 0; i < 4; i++) {
			assertEquals("1 min Reminder", options.getItemAtPosition(i));
		}
	}

	@Test
	public void theClockSettingShowsTimesItsWayAndEachChangeAsksForABackup() {
		TestSupport.setClock(19, 55); // a weekday: the next train leaves at 8:00 PM
		TestSupport.downloadTimetable();
		EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
		ShadowBackupManager backup = shadowOf(new BackupManager(app));
		assertEquals(0, backup.getDataChangedCount());

		tap(settings, "use24HourClock");
		assertEquals(1, backup.getDataChangedCount());
		assertEquals("20:00", firstDeparture());

		tap(settings, "use24HourClock");
		assertEquals(2, backup.getDataChangedCount());
		assertEquals("8:00 PM", firstDeparture());
	}

	/** Taps the setting's row on the settings screen. */
	static void tap(EditPreferences settings, String key) {
		ListView list = settings.getListView();
		int position = 0;
		while (list.getAdapter().getItem(position) != settings.findPreference(key)) {
			position++;
		}
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The first train's time as the station times show it. */
	static String firstDeparture() {
		ListView times = PremiumTest.stationTimes().get().findViewById(R.id.lstTimes);
		String departs = ((TextView) times.getAdapter().getView(0, null, times).findViewById(R.id.lblDeparts)).getText().toString();
		return departs.substring(0, departs.indexOf(" - "));
	}
}
