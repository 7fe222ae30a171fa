/*
 * Checks line statuses, delay reports and the timetable version from StubServer through to
 * StationTimes at Flinders Street, on a tall screen so that many rows are laid out as children.
 * Before each test the app's AsyncTasks are routed through a counting thread pool, so waitForTasks
 * can wait until none runs and the main looper is idle; after each test the override is cleared
 * and the pool shut down. Helpers find shown rows by line or service, read images and texts only
 * when shown, open the details page for a row, and drive the report dialog from a row's context
 * button. The tests cover statuses, the update offer and its download, sending, failing and
 * showing reports, and a report picked after the screen is recreated.
 */
package com.lanvodor.traintimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.dialogs.ReportDelay;
import com.lanvodor.traintimes.entities.TrainTime;
import com.lanvodor.traintimes.stubs.StubServer;

/** Line statuses, delay reports and the timetable version, from the servers to the screens. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ServiceStatusAndDelaysTest {
	// The app's tasks run here and are counted, so that waiting for them waits for this test's tasks only.
	static final AtomicInteger running = new AtomicInteger();
	/**
	 * A new pool per test; the executor lambda reads this field each time a task is submitted, so
	 * it always uses the current test's pool.
	 */
	static ExecutorService tasks;
	StubServer server;

	@Before
	public void download() {
		// shutdownNow drops queued tasks without running them, so their increments would never be
		// undone; resetting here keeps an earlier test's leftovers out of this test's waits.
		running.set(0);
		tasks = Executors.newCachedThreadPool();
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// Counted on the submitting thread before the hand-off, so the count is non-zero from
			// the moment a task is submitted; counting inside the worker would leave a moment
			// where waitForTasks sees zero too early.
			running.incrementAndGet();
			tasks.execute(() -> {
				try {
					task.run();
				} finally {
					// In finally so a task that throws still counts as done; otherwise running
					// would never return to zero.
					running.decrementAndGet();
				}
			});
		});
		server = StubServer.start();
		// Reports from earlier tests are cleared, so the report lists asserted below hold only
		// this test's reports.
		server.clearDelayReports();
		TestSupport.setClock(16, 55); // a weekday, when Belgrave and Lilydale trains take turns
		TestSupport.downloadTimetable();
	}

	@After
	public void stopTasks() {
		ShadowPausedAsyncTask.overrideExecutor(null);
		tasks.shutdownNow();
	}

	/** Opens the station times (Flinders Street) and waits for its trains and its status and delay fetch. */
	static StationTimes showStationTimes() {
		StationTimes activity = Robolectric.buildActivity(StationTimes.class).setup().get();
		waitForTasks();
		return activity;
	}

	static void waitForTasks() {
		// Both are needed: the background work must be finished, and the results it posts back
		// must have been delivered on the main looper.
		TestSupport.waitFor(() -> running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	static TrainTime train(StationTimes activity, int position) {
		return (TrainTime) ((ListView) activity.findViewById(R.id.lstTimes)).getItemAtPosition(position);
	}

	/** The shown row of the first train that is of the line (lineID) or the service (serviceID). */
	static View row(StationTimes activity, int lineID, int serviceID) {
		ListView list = activity.findViewById(R.id.lstTimes);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Child i shows adapter position first visible plus i; only laid-out rows are
			// searched, so the train must be on screen. Callers pass -1 or 0 for the ID they are
			// not matching by.
			TrainTime train = (TrainTime) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (train.getLineID() == lineID || train.getServiceID() == serviceID) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row of line " + lineID + " / service " + serviceID);
	}

	static int image(View view, int id) {
		ImageView image = view.findViewById(id);
		// Gives the resource the shown drawable was created from, or 0 when the image is hidden,
		// so a hidden image cannot pass as a wrong drawable or the reverse.
		return image.isShown() ? shadowOf(image.getDrawable()).getCreatedFromResId() : 0;
	}

	static String text(View view, int id) {
		TextView text = view.findViewById(id);
		// Null when hidden, as lblStatusDetails is for a line in good service.
		return text.isShown() ? text.getText().toString() : null;
	}

	@Test
	public void lineStatusesShowOnTheRowsAndTheServiceDetails() {
		StationTimes activity = showStationTimes();

		assertTrue(server.getRequests().contains("/api?op=get_healthboard_alerts"));
		ListView list = activity.findViewById(R.id.lstTimes);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Belgrave has a minor alert; Lilydale has no entry in the alerts, so it is good.
			int line = ((TrainTime) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getLineID();
			assertEquals(line == 2 ? R.drawable.service_minor_delays : R.drawable.service_good, image(list.getChildAt(i), R.id.imgStatus));
		}

		View page = detailsPage(activity, row(activity, 2, -1));
		assertEquals("Minor Delays", text(page, R.id.lblStatusDescription));
		assertEquals(R.drawable.service_minor_delays, image(page, R.id.imgStatus));
		assertEquals("Belgrave line: minor delays of up to 15 minutes due to an earlier equipment fault near Box Hill.",
				text(page, R.id.lblStatusDetails));

		page = detailsPage(activity, row(activity, 9, -1));
		assertEquals("Good Service", text(page, R.id.lblStatusDescription));
		assertEquals(R.drawable.service_good, image(page, R.id.imgStatus));
		assertNull(text(page, R.id.lblStatusDetails));
	}

	static View detailsPage(StationTimes activity, View row) {
		row.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		ServiceDetailsActivity details = Robolectric.buildActivity(ServiceDetailsActivity.class, intent).setup().get();
		// The intent's selected_index is the tapped position, and the pager tags each fragment
		// with its position, so this finds the tapped train's page.
		String page = "android:switcher:" + R.id.viewpager + ":" + intent.getIntExtra("selected_index", -1);
		return details.getSupportFragmentManager().findFragmentByTag(page).getView();
	}

	@Test
	public void aChangedTimetableVersionOffersARestartThatDownloadsIt() {
		TrainDatabase db = new TrainDatabase();
		db.Open(RuntimeEnvironment.getApplication(), true);
		// The version stored here differs from the server's, so the first fetch at start finds a
		// change and offers an update, as the dialog below shows.
		db.setVersion(2, "0");
		db.Close();
		StationTimes activity = showStationTimes();

		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.content_update_available), shadowOf(offer).getMessage().toString());
		// Counting requests before the click lets the assertions below see only what the accepted
		// update fetched.
		int before = server.getRequests().size();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		StationTimes restarted = Robolectric.buildActivity(StationTimes.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric only records started services; the test builds ProcessDataService from the
		// recorded intent, runs its start command and waits until it stops itself.
		ProcessDataService download = Robolectric.buildService(ProcessDataService.class, service).create().startCommand(0, 1).get();
		TestSupport.waitFor(() -> shadowOf(download).isStoppedBySelf());
		waitForTasks();

		List<String> requests = server.getRequests().subList(before, server.getRequests().size());
		// The download fetches the timetable data first, then belgrave.csv; lilydale.csv is never
		// requested in this run.
		assertEquals(List.of("/v2/timetable.data", "/v2/belgrave.csv"), requests.subList(0, 2));
		assertFalse(requests.contains("/v2/lilydale.csv"));
		assertFalse(AppData.isUpdateRequired(restarted));
		assertTrue(((ListView) restarted.findViewById(R.id.lstTimes)).getChildCount() > 0);
		// The restarted screen, now up to date, offers no update.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
	}

	/** Reports a delay through the app: the row's context button, "Report Delay", then the delay's name. */
	static ReportDelay reportDelay(StationTimes activity, TrainTime train, int delayPosition) {
		openReportDelay(activity, train);
		return pickDelay(activity, delayPosition);
	}

	/** Opens the delay dialog for the train: the row's context button, then "Report Delay". */
	static void openReportDelay(StationTimes activity, TrainTime train) {
		// 0 as the line ID so the row is matched by the train's service.
		row(activity, 0, train.getServiceID()).findViewById(R.id.btnContextMenu).performClick();
		// Item 1 of the context dialog is "Report Delay".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the delay's name in the open delay dialog, and waits for the report to be sent. */
	static ReportDelay pickDelay(StationTimes activity, int delayPosition) {
		ReportDelay dialog = (ReportDelay) activity.getSupportFragmentManager().findFragmentByTag(ReportDelay.TAG);
		ListView delays = dialog.getView().findViewById(R.id.lstDelay);
		// The list position doubles as the item ID, and the view is the laid-out child at that
		// position.
		delays.performItemClick(delays.getChildAt(delayPosition), delayPosition, delayPosition);
		// Waits until the report has been sent and the answer's toast and dismissal have run.
		waitForTasks();
		return dialog;
	}

	@Test
	public void aReportedDelayIsSentAnsweredAndShownOnTheTrain() {
		StationTimes activity = showStationTimes();
		TrainTime train = train(activity, 2);

		// "10 minutes late"
		ReportDelay dialog = reportDelay(activity, train, 1);

		// The report carries the user's ID, the service ID and the delay in minutes: position 1 in
		// the list means 10.
		assertEquals(List.of("user_id=" + AppData.getUserID(activity) + "&service_id=" + train.getServiceID() + "&delay=10&version=2.3.3"),
				server.getDelayReports());
		assertEquals("Thanks, your delay report was received.", ShadowToast.getTextOfLatestToast());
		// The dialog removes itself once the report is answered.
		assertFalse(dialog.isAdded());

		// A new StationTimes fetches the reports again, so the row shows the report as the server
		// now holds it.
		View row = row(showStationTimes(), 0, train.getServiceID());
		assertEquals("User Report: 10 minutes late", text(row, R.id.lblDelayReport));
	}

	@Test
	public void aDelayPickedAfterTheScreenTurnsIsSentForTheTrain() {
		ActivityController<StationTimes> screen = Robolectric.buildActivity(StationTimes.class).setup();
		waitForTasks();
		TrainTime train = train(screen.get(), 2);
		openReportDelay(screen.get(), train);

		// The open dialog is rebuilt with the activity; the assertion below checks that the
		// rebuilt dialog still sends for the same service.
		screen.recreate();
		waitForTasks();
		pickDelay(screen.get(), 1); // "10 minutes late"

		assertEquals(List.of("user_id=" + AppData.getUserID(screen.get()) + "&service_id=" + train.getServiceID() + "&delay=10&version=2.3.3"),
				server.getDelayReports());
	}

	@Test
	public void anUnreachableServerShowsTheFailureText() {
		StationTimes activity = showStationTimes();
		// With the server down the send fails; the finally block brings a server back whatever the
		// report does.
		server.stop();
		try {
			reportDelay(activity, train(activity, 2), 0);
		} finally {
			server = StubServer.start();
		}
		assertEquals(activity.getString(R.string.report_failed), ShadowToast.getTextOfLatestToast());
	}

	/** A delay reported by another traveller, straight to the server. */
	static void otherTravellerReports(TrainTime train, int delay) throws IOException {
		// Sent straight to the server under another user ID, so the app learns of it only by
		// fetching reports.
		HttpURLConnection report = (HttpURLConnection) new URL("http://www.appdev.example/android/traintrapper/services/report_delay.php?user_id=other&service_id="
				+ train.getServiceID() + "&delay=" + delay + "&version=2.3.3").openConnection();
		// A 200 confirms the server stored the report before the next screen fetches.
		assertEquals(200, report.getResponseCode());
		report.disconnect();
	}

	@Test
	public void cancelledAndUnnamedDelaysOnTheRows() throws IOException {
		StationTimes first = showStationTimes();
		TrainTime cancelled = train(first, 1);
		TrainTime named = train(first, 2);
		TrainTime unnamed = train(first, 3);
		// -1 as the delay marks a cancellation, as the row assertions below show.
		otherTravellerReports(cancelled, -1);
		otherTravellerReports(named, 5);
		// 7 is not among delayValues, so it has no name.
		otherTravellerReports(unnamed, 7);
		// A second StationTimes fetches and shows all three reports.
		StationTimes activity = showStationTimes();

		View row = row(activity, 0, cancelled.getServiceID());
		assertEquals("Train Cancelled", text(row, R.id.lblDelayReport));
		// A cancellation also appends the cancelled text to the departure time.
		assertTrue(text(row, R.id.lblDeparts).endsWith(" - " + activity.getString(R.string.cancelled)));
		View namedRow = row(activity, 0, named.getServiceID());
		assertEquals("User Report: 5 minutes late", text(namedRow, R.id.lblDelayReport));
		row = row(activity, 0, unnamed.getServiceID());
		assertNull(text(row, R.id.lblDelayReport));
		// The list reuses row views for other trains: here the named one's row for the unnamed one.
		ListView list = activity.findViewById(R.id.lstTimes);
		// Rebinding the named train's row view to the unnamed train's position checks that the
		// label from the earlier binding is hidden rather than left showing "5 minutes late".
		row = list.getAdapter().getView(list.getFirstVisiblePosition() + list.indexOfChild(row), namedRow, list);
		assertNull(text(row, R.id.lblDelayReport));
	}
}
