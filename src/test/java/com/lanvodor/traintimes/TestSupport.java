package com.lanvodor.traintimes;

import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.stubs.StubServer;

/** What the tests share: the served timetable in the app's database, and waiting on the app's tasks. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Downloads the served timetable through ProcessDataService, as the first start does. */
	public static void downloadTimetable() {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		TrainDatabase db = new TrainDatabase();
		db.Open(app, false);
		db.Close();
		ServiceController<ProcessDataService> service = Robolectric.buildService(ProcessDataService.class).create().startCommand(0, 1);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	/** Runs the main looper until the condition holds, while background tasks go on; 60 s at most. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts a view shows (its own, or those of its shown children, in order) joined by " | ". */
	public static String shownText(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String child = shownText(((ViewGroup) view).getChildAt(i));
			if (!child.isEmpty()) {
				text.append(text.length() > 0 ? " | " : "").append(child);
			}
		}
		return text.toString();
	}

	/**
	 * Sets the clock the app reads (Calendar, through the default time zone) to the given local
	 * time, within its minute (the zone's offset is whole minutes); the test puts the zone back
	 * afterwards.
	 */
	public static void setClock(LocalDateTime time) {
		long offset = time.toEpochSecond(ZoneOffset.UTC) * 1000 - System.currentTimeMillis();
		TimeZone.setDefault(new SimpleTimeZone((int) -Math.floorDiv(-offset, 60000L) * 60000, "Test"));
	}
}
