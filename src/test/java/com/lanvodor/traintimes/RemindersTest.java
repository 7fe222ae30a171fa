/*
 * Exercises reminders end to end against Robolectric's alarm manager and the app's database. A
 * reminder is set from a StationTimes row's context menu or from a search result's long-press
 * menu; it must be stored and scheduled as one RTC_WAKEUP alarm. Firing that alarm opens the alarm
 * screen or posts a notification, and a boot broadcast re-arms stored rows. Each test fixes the
 * clock first, because due() builds expected instants from today's date. The screen field is set
 * by stationTimes(), which must run before openSetReminder or SetReminder.show.
 */
package com.lanvodor.traintimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.function.IntPredicate;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.dialogs.SetReminder;
import com.lanvodor.traintimes.entities.Reminder;
import com.lanvodor.traintimes.entities.TrainTime;

/** Reminders set from the station times and from search results, their alarms, list and re-arming. */
@RunWith(AppTestRunner.class)
public class RemindersTest {
	/**
	 * One minute in milliseconds, the unit in which due() and minute() work.
	 */
	static final long MIN = 60000L;
	final Application app = RuntimeEnvironment.getApplication();
	final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	/**
	 * The activity last opened by stationTimes(); it stays null until then.
	 */
	FragmentActivity screen;

	/** The instant of an HHMM time of today's service day (24xx and later: after midnight). */
	static long due(int time, int leadMinutes) {
		Calendar c = Calendar.getInstance();
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Minutes from local midnight, less the lead, are multiplied by MIN. Example: due(1930,
		// 15) adds 19*60 + 30 - 15 = 1155 minutes, which is 19:15. due(2840, 2) adds 1718 minutes,
		// which runs past 24 hours to 04:38 the next day.
		return c.getTimeInMillis() + (time / 100 * 60 + time % 100 - leadMinutes) * MIN;
	}

	static void idle() {
		// Runs the main looper's queued work, such as dialog clicks and fragment commits, so later
		// lookups see the results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	List<ScheduledAlarm> alarms() {
		return shadowOf(alarmManager).getScheduledAlarms();
	}

	/** The start of the local minute of an instant (the set clock's zone offset has seconds). */
	static long minute(long at) {
		// Subtracts how far the local time is past a whole minute: an instant at local 19:15:42.5
		// comes back as 19:15:00. floorMod keeps that remainder non-negative.
		return at - Math.floorMod(at + TimeZone.getDefault().getOffset(at), MIN);
	}

	/** The one alarm set, to the minute. */
	long alarmMinute() {
		// Fails unless exactly one alarm is scheduled, so a duplicate or a missing alarm shows up
		// here.
		assertEquals(1, alarms().size());
		return minute(alarms().get(0).triggerAtTime);
	}

	List<Reminder> stored() {
		// A fresh connection on each call reads the rows as stored at that moment, and it is
		// closed before returning.
		TrainDatabase db = new TrainDatabase();
		db.Open(app, false);
		ArrayList<Reminder> reminders = db.getReminders();
		db.Close();
		return reminders;
	}

	ListView stationTimes() {
		TestSupport.downloadTimetable();
		screen = Robolectric.buildActivity(StationTimes.class).setup().visible().get();
		ListView list = screen.findViewById(R.id.lstTimes);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	static int firstRow(ListView list, IntPredicate time) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (time.test(((TrainTime) list.getItemAtPosition(i)).getTime())) {
				return i;
			}
		}
		// Fails the test at once when the listed trains have no time that the predicate accepts.
		throw new AssertionError("no such train listed");
	}

	/** The row's context button, then "Set Reminder". */
	SetReminder openSetReminder(ListView list, int row) {
		// The row is bound afresh through the adapter rather than taken from the list's children,
		// so rows that are off screen work too.
		list.getAdapter().getView(row, null, list).findViewById(R.id.btnContextMenu).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Set Reminder", shadowOf(menu).getItems()[0]);
		shadowOf(menu).clickOnItem(0);
		// Lets the fragment transaction commit, so the dialog can be found by its tag.
		idle();
		return (SetReminder) screen.getSupportFragmentManager().findFragmentByTag(SetReminder.TAG);
	}

	static void choose(SetReminder dialog, int option) {
		ListView options = dialog.getView().findViewById(R.id.lstReminder);
		// Options go by index: 0 to 3 are the 2, 5, 10 and 15 minute leads and 4 is Custom, as the
		// labels checked in presetReminderFromStationTimes show.
		options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
		idle();
	}

	static void chooseCustom(SetReminder dialog, int hours, int minutes) {
		choose(dialog, 4);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The picked hours and minutes are the lead before the train. For the 19:10 train, 0 h 5
		// min gives an alarm at 19:05, while 1 h 0 min gives 18:10, already past at a 19:00 clock.
		picker.updateTime(hours, minutes);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Long-press on a search result, then the menu item. */
	static void longPress(ListView list, int position, int item) {
		// Selecting brings the row among the laid-out children; its child index is then the
		// position minus the first visible position.
		list.setSelection(position);
		idle();
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// In the long-press menu, item 0 gives a 2-minute lead and item 1 a 5-minute lead, as the
		// tests that use them expect.
		shadowOf(menu).clickOnItem(item);
		idle();
	}

	ListView searchResults() {
		Intent intent = new Intent(app, SearchResultsActivity.class).putExtra("origin", 72).putExtra("destination", 26)
				.putExtra("origin_name", "Flinders Street").putExtra("destination_name", "Box Hill")
				.putExtra("time", "").putExtra("calDate", Calendar.getInstance());
		ListView list = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().visible().get().findViewById(R.id.lstTrains);
		// Waits for laid-out children, not just adapter rows, because longPress clicks child
		// views.
		TestSupport.waitFor(() -> list.getChildCount() > 0);
		return list;
	}

	/** Fires the one alarm; returns the activity it started, if any. */
	Intent fire() {
		shadowOf(alarmManager).fireAlarm(alarms().get(0));
		idle();
		// Null when the alarm posts a notification instead of starting the alarm screen.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void presetReminderFromStationTimes() {
		TestSupport.setClock(19, 0);
		ListView list = stationTimes();
		TrainTime train = (TrainTime) list.getItemAtPosition(2);
		SetReminder dialog = openSetReminder(list, 2);
		ListView options = dialog.getView().findViewById(R.id.lstReminder);
		String[] labels = { "2 min Reminder", "5 min Reminder", "10 min Reminder", "15 min Reminder", "Custom Reminder" };
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], text(options.getAdapter().getView(i, null, options), R.id.lblReminderOption));
		}

		choose(dialog, 3);

		assertEquals("Reminder Set", ShadowToast.getTextOfLatestToast());
		// At 19:00 the third listed train is the 19:30, so the 15-minute lead gives an alarm at
		// 19:15.
		assertEquals(1930, train.getTime());
		assertEquals(due(1930, 15), alarmMinute());
		assertEquals(AlarmManager.RTC_WAKEUP, alarms().get(0).type);
		Reminder reminder = stored().get(0);
		// The stored alarm time must equal the scheduled trigger exactly, not only to the minute;
		// boot re-arming schedules from that stored value.
		assertEquals(alarms().get(0).triggerAtTime, reminder.getAlarmTime());
		assertEquals("Belgrave Flinders Street 7:30 PM", reminder.getDestination() + " " + reminder.getStationName() + " " + reminder.getTimeString());
		assertNull(screen.getSupportFragmentManager().findFragmentByTag(SetReminder.TAG));
	}

	@Test
	public void customLeadTimeAndTimeAlreadyPassed() {
		TestSupport.setClock(19, 0);
		ListView list = stationTimes();
		SetReminder dialog = openSetReminder(list, 1);

		chooseCustom(dialog, 1, 0);
		assertEquals("That reminder time has already passed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(alarms().isEmpty());
		assertTrue(stored().isEmpty());

		// The same dialog stays usable after the refusal, so a second choice can still set the
		// reminder.
		chooseCustom(dialog, 0, 5);
		assertEquals(due(1910, 5), alarmMinute());
		assertEquals(1, stored().size());
	}

	@Test
	public void reminderFromSearchResultLongPress() {
		TestSupport.setClock(19, 0);
		TestSupport.downloadTimetable();
		ListView list = searchResults();
		TrainTime train = (TrainTime) list.getItemAtPosition(2);

		longPress(list, 2, 1);

		assertEquals("Reminder Set", ShadowToast.getTextOfLatestToast());
		assertEquals(due(train.getTime(), 5), alarmMinute());
		assertEquals(train.getTimeString(1), stored().get(0).getTimeString());
	}

	@Test
	public void alarmScreenSnoozesAndDismisses() {
		TestSupport.setClock(19, 0);
		choose(openSetReminder(stationTimes(), 2), 0);
		int id = stored().get(0).getID();

		Intent started = fire();
		// Firing removes the stored reminder before the alarm screen is even built.
		assertTrue(stored().isEmpty());
		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
		assertEquals("Catch the Belgrave train from Flinders Street at 7:30 PM", text(alarm.getWindow().getDecorView(), R.id.lblReminder));
		alarm.findViewById(R.id.btnSnooze).performClick();

		assertTrue(alarm.isFinishing());
		assertEquals("Reminder Snoozed for 5 minutes", ShadowToast.getTextOfLatestToast());
		long inFiveMinutes = System.currentTimeMillis() + 5 * MIN;
		// Snooze counts from the current time, which moves while the test runs, so a 5-second
		// tolerance replaces an exact match.
		assertTrue(Math.abs(alarms().get(0).triggerAtTime - inFiveMinutes) < 5000);
		// The snoozed reminder is stored again under its original id, with the new alarm time.
		assertEquals(id, stored().get(0).getID());
		assertEquals(alarms().get(0).triggerAtTime, stored().get(0).getAlarmTime());

		alarm = Robolectric.buildActivity(AlarmActivity.class, fire()).setup().get();
		alarm.findViewById(R.id.btnDismiss).performClick();
		assertTrue(alarm.isFinishing());
		assertTrue(alarms().isEmpty());
		assertTrue(stored().isEmpty());
	}

	@Test
	public void alarmAsNotification() {
		TestSupport.setClock(19, 0);
		// commit writes synchronously, so the preference is in place before the reminder is set
		// and fired.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reminderAsNotification", true).commit();
		choose(openSetReminder(stationTimes(), 2), 0);

		assertNull(fire());

		assertTrue(stored().isEmpty());
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(AlarmReceiver.TRAIN_TRAPPER_ID);
		assertEquals("7:30 PM Belgrave train reminder ", shadowOf(notification).getContentTitle().toString());
		assertEquals("Catch the Belgrave train from Flinders Street at 7:30 PM", shadowOf(notification).getContentText().toString());
		// The notification's tap intent is the one that leads to the alarm screen.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AlarmActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void remindersListDeletesAfterConfirmation() {
		TestSupport.setClock(19, 0);
		// Option 3 is the 15-minute lead, which is why the row shows a 7:15 PM reminder for the
		// 7:30 PM train.
		choose(openSetReminder(stationTimes(), 2), 3);
		RemindersActivity reminders = Robolectric.buildActivity(RemindersActivity.class).setup().visible().get();
		ListView list = reminders.findViewById(R.id.lstReminders);
		View none = reminders.findViewById(R.id.lblNoReminders);
		assertEquals(View.GONE, none.getVisibility());
		View row = list.getAdapter().getView(0, null, list);
		Calendar today = Calendar.getInstance();
		// Day/month/year without padding; Calendar months start at 0, hence the +1.
		String date = today.get(Calendar.DATE) + "/" + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.YEAR);
		assertEquals("BELGRAVE", text(row, R.id.lblService));
		assertEquals("7:30 PM - Reminder at 7:15 PM (" + date + ")", text(row, R.id.lblReminder));

		list.performItemClick(row, 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this reminder?", shadowOf(confirm).getMessage());
		// Only the positive button deletes. The alarm is cancelled along with the row, and the
		// empty label comes back.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(alarms().isEmpty());
		assertTrue(stored().isEmpty());
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, none.getVisibility());
		shadowOf(reminders).clickMenuItem(R.id.menu_preferences);
		assertEquals(EditPreferences.class.getName(), shadowOf(reminders).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bootRearmsStoredReminders() {
		TestSupport.setClock(19, 0);
		TrainDatabase db = new TrainDatabase();
		db.Open(app, true);
		// Rows are stored directly with no alarm scheduled, so any alarm afterwards comes from the
		// boot receiver.
		db.addReminder(new Reminder(7, "Richmond", "Lilydale", "7:40 PM", 1940, due(1940, 10)));
		db.addReminder(new Reminder(8, "Box Hill", "Flinders Street", "8:05 PM", 2005, due(2005, 5)));
		db.Close();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();

		assertEquals(2, alarms().size());
		// Re-armed alarms use the stored times exactly and keep the storage order, so fire() rings
		// the Richmond reminder.
		assertEquals(due(1940, 10), alarms().get(0).triggerAtTime);
		assertEquals(due(2005, 5), alarms().get(1).triggerAtTime);
		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, fire()).setup().get();
		assertEquals("Catch the Lilydale train from Richmond at 7:40 PM", text(alarm.getWindow().getDecorView(), R.id.lblReminder));
	}

	@Test
	public void afterMidnightAndNextMorningTrainsRingOnTheirDay() {
		TestSupport.setClock(23, 30);
		ListView list = stationTimes();
		List<Long> expected = new ArrayList<Long>();
		// At 23:30 one row is taken from each of two bands: 2400 to 2799, and 2800 upward, the
		// band that holds the 04:40 next-morning train below.
		int[] rows = { firstRow(list, t -> t >= 2400 && t < 2800), firstRow(list, t -> t >= 2800) };
		for (int row : rows) {
			expected.add(due(((TrainTime) list.getItemAtPosition(row)).getTime(), 2));
			// Option 0 is the 2-minute lead, so each expected value is due(time, 2).
			choose(openSetReminder(list, row), 0);
		}
		// The first weekday train from Belgrave, 04:40 tomorrow, as the list shows it late at night.
		SetReminder.show(screen, new TrainTime(18, 21001, 2, 1, "I", 2840, "Belgrave", "Flinders Street", "Belgrave", "WD"));
		idle();
		// show only adds the dialog; idling commits it before it is looked up by tag.
		choose((SetReminder) screen.getSupportFragmentManager().findFragmentByTag(SetReminder.TAG), 0);
		expected.add(due(2840, 2));
		// Search results end with tomorrow's trains too.
		ListView results = searchResults();
		int row = firstRow(results, t -> t >= 2800);
		expected.add(due(((TrainTime) results.getItemAtPosition(row)).getTime(), 2));
		// Item 0 of the long-press menu is the 2-minute lead here too.
		longPress(results, row, 0);

		List<Long> set = new ArrayList<Long>();
		for (ScheduledAlarm alarm : alarms()) {
			// Triggers are cut to the minute to match due(). Both lists are sorted because the
			// scheduling order is not part of the check.
			set.add(minute(alarm.triggerAtTime));
		}
		Collections.sort(expected);
		Collections.sort(set);
		assertEquals(expected, set);
	}
}
