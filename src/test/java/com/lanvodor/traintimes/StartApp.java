/*
 * Starts the app once as on a first run and reports what the station screen shows. It quiets two
 * kinds of Robolectric stderr lines, starts StubServer, builds StationTimes and runs the download
 * service the activity asked for, since Robolectric only records started services. It waits until
 * the loading fragment is gone, rows are shown, the app's tasks are done and the last row has
 * stopped loading, then prints the station button, the slide handle and each row's text. Finally
 * it draws the window into a PNG under target/screenshots.
 */
package com.lanvodor.traintimes;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.lanvodor.traintimes.stubs.StubServer;

/**
 * The start command of the README, mvn -q test -Dtest=StartApp (its name keeps it out of the
 * normal test run): a first start of StationTimes against the server stand-in, on a phone-sized
 * screen. Prints the station and the trains shown and saves target/screenshots/station-times.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		// Kept to put the normal stderr back once the run is done.
		PrintStream err = System.err;
		// Robolectric prints every broadcast's receivers and every drawable made from a colour.
		System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true) {
			@Override
			public PrintStream format(String format, Object... args) {
				// Only format calls whose pattern starts with one of the two prefixes are dropped;
				// returning this keeps chained calls working, and everything else passes through
				// to the autoflushing stream.
				return format.startsWith("Intent = ") || format.startsWith("Invalid ID") ? this : super.format(format, args);
			}
		});
		StubServer.start();
		StationTimes activity = Robolectric.buildActivity(StationTimes.class).setup().get();

		// As Android does: run the service the activity started, deliver its broadcasts, run the looper.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ServiceController<ProcessDataService> service = Robolectric.buildService(ProcessDataService.class, started).create().startCommand(0, 1);
		TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		// Destroyed once it has stopped itself, as Android would after stopSelf.
		service.destroy();
		ListView times = activity.findViewById(R.id.lstTimes);
		// Each condition is a stage of the first start: the loading fragment removed, the list
		// visible with rows, background tasks finished, and the last row no longer showing its
		// loading panel.
		TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("LoadingFragment") == null
				&& times.getVisibility() == View.VISIBLE && times.getChildCount() > 0
				&& TestSupport.tasksDone()
				&& times.getChildAt(times.getChildCount() - 1).findViewById(R.id.pnlLoading).getVisibility() != View.VISIBLE);

		System.out.println(((TextView) activity.findViewById(R.id.btnLocationSelector)).getText()
				+ " [" + ((TextView) activity.findViewById(R.id.btnSlideHandle)).getText() + "]");
		for (int i = 0; i < times.getChildCount(); i++) {
			System.out.println("  " + TestSupport.shownText(times.getChildAt(i)));
		}

		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor's laid-out size from the class's screen qualifiers; native
		// graphics mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/station-times.png");
		// Creates target/screenshots when missing so the output stream can open the file.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
		System.setErr(err);
	}
}
