/*
 * Helpers the tests share: downloadTimetable runs ProcessDataService to fill the database from the
 * served timetable, and waitFor alternates idling the main looper with short sleeps until a
 * condition holds, while the AsyncTask pool's threads work on. tasksDone reads that pool's
 * counters, and waitForTimes joins both to wait for a filled times list. setClock moves the
 * default time zone so that local time, as Calendar reads it, shows the chosen moment.
 */
package com.lanvodor.traintimes;

import static org.robolectric.Shadows.shadowOf;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.stubs.StubServer;

/** What the tests share: the served timetable in the app's database, and waiting on the app's tasks. */
public final class TestSupport {
	/**
	 * The pool AsyncTask runs background work on; its counters tell whether any task is still
	 * queued or running.
	 */
	static final ThreadPoolExecutor POOL = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;

	private TestSupport() {
	}

	/** Downloads the served timetable through ProcessDataService, as the first start does. */
	public static void downloadTimetable() {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		TrainDatabase db = new TrainDatabase();
		db.Open(app, false);
		db.Close();
		// Built without an intent and started once; the wait ends when the service stops itself at
		// the end of the download.
		ServiceController<ProcessDataService> service = Robolectric.buildService(ProcessDataService.class).create().startCommand(0, 1);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	/** Runs the main looper until the condition holds, while background tasks go on; 60 s at most. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			// Idling first runs results that background tasks posted, before the condition is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting");
			}
			try {
				// Short sleeps let the pool's threads progress between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts a view shows (its own, or those of its shown children, in order) joined by " | ". */
	public static String shownText(View view) {
		// A GONE or INVISIBLE view, with everything below it, adds nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String child = shownText(((ViewGroup) view).getChildAt(i));
			// Empty children are skipped, so no separator stands alone, as in "BELGRAVE | Via City
			// Loop | 5:00 PM - ...".
			if (!child.isEmpty()) {
				text.append(text.length() > 0 ? " | " : "").append(child);
			}
		}
		return text.toString();
	}

	/** Whether the app's background tasks are done: none running, none queued. */
	public static boolean tasksDone() {
		// Both counters take in every task ever submitted; equal counts mean none waits or runs.
		return POOL.getTaskCount() == POOL.getCompletedTaskCount();
	}

	/** Waits, as a user does, until the times list shows trains and the app's background tasks are done. */
	public static void waitForTimes(ListView times) {
		waitFor(() -> times.getVisibility() == View.VISIBLE && times.getAdapter() != null
				&& times.getAdapter().getCount() > 0 && tasksDone());
		// One more idle runs the UI work posted by the last task.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sets the clock the app reads (Calendar, through the default time zone) to the given local
	 * time, to the millisecond, so that a set minute lasts a whole minute; AppTestRunner puts the
	 * zone back after each test.
	 */
	public static void setClock(LocalDateTime time) {
		// Example: now 10:00:00.000 UTC and target 16:55 that day give an offset of 24,900,000 ms,
		// so local time reads 16:55:00.000 and turns minutes on the minute; the target lies at
		// most about fifteen days ahead, well within an int's roughly 24.8 days of milliseconds.
		long offset = time.toEpochSecond(ZoneOffset.UTC) * 1000 - System.currentTimeMillis();
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
	}

	/** Sets the clock to the coming Wednesday, a weekday timetable, at hour:minute. */
	public static void setClock(int hour, int minute) {
		// next() gives the Wednesday after today, never today itself, counted in UTC.
		LocalDate day = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.next(DayOfWeek.WEDNESDAY));
		if (Set.of(1, 28, 68, 93, 97, 116, 160, 307, 359, 362).contains(day.getDayOfYear())) {
			day = day.plusWeeks(1); // TrainDatabase.getDayCode runs these days to a weekend timetable
		}
		setClock(day.atTime(hour, minute));
	}
}
