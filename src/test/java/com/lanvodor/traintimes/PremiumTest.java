/*
 * Drives premium through three sources: a purchase on the premium screen, a purchase restored when
 * that screen opens, and an installed donate package. IabHelper.setOwned sets what the billing
 * layer reports as owned. That is static state, so the @After step clears it. Helpers open
 * StationTimes and the premium screen and wait until each has loaded. Each test then checks that
 * the ad and the menu's premium button go away.
 */
package com.lanvodor.traintimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.lanvodor.traintimes.billing.IabHelper;
import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.fragments.MenuFragment;
import com.lanvodor.traintimes.fragments.PremiumFragment;

/** Premium bought or restored through billing, or given by the donate app; ads and the menu's offer go. */
@RunWith(AppTestRunner.class)
public class PremiumTest {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void timetable() {
		TestSupport.downloadTimetable();
	}

	@After
	public void resetStore() {
		// Without this reset, an item marked owned in one test would carry into the next and make
		// premium appear there before any action.
		IabHelper.setOwned("premium", false);
	}

	/** Opens StationTimes and waits for its times list. */
	static ActivityController<StationTimes> stationTimes() {
		ActivityController<StationTimes> controller = Robolectric.buildActivity(StationTimes.class).setup();
		ListView times = controller.get().findViewById(R.id.lstTimes);
		// Waits until the list is visible and has rows, so the tests see the screen after its
		// loading has finished.
		TestSupport.waitFor(() -> times.getVisibility() == View.VISIBLE && times.getCount() > 0);
		return controller;
	}

	/** The menu's premium button (the premium screen has its own under that id). */
	static View menuPremiumButton(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentByTag(MenuFragment.TAG).getView().findViewById(R.id.premium_button);
	}

	static View ad(StationTimes activity) {
		// Returns null when the holder is empty; the restore test counts children instead of
		// calling this.
		return ((FrameLayout) activity.findViewById(R.id.adHolder)).getChildAt(0);
	}

	/** Opens the premium screen and lets billing set up and restore what is owned. */
	static PremiumActivity premiumScreen() {
		PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
		// Any toast counts here: the first one shown is the restoring-transactions toast that the
		// purchase test checks.
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		return activity;
	}

	@Test
	public void buyingPremiumRemovesTheAdAndTheMenuOffer() {
		ActivityController<StationTimes> times = stationTimes();
		TextView ad = (TextView) ad(times.get());
		assertEquals("Advertisement", ad.getText().toString());
		assertEquals(View.VISIBLE, ad.getVisibility());

		menuPremiumButton(times.get()).performClick();
		assertEquals(PremiumActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Pausing and stopping StationTimes stands for leaving it; the restart and resume further
		// down then run with premium already set.
		times.pause().stop();

		PremiumActivity premium = premiumScreen();
		assertEquals(app.getString(R.string.toast_restoring_transactions), ShadowToast.getTextOfLatestToast());
		TextView buy = premium.getSupportFragmentManager().findFragmentByTag(PremiumFragment.TAG).getView().findViewById(R.id.premium_button);
		assertEquals(app.getString(R.string.button_get_premium), buy.getText().toString());

		// the store answers unpaid: nothing changes
		buy.performClick();
		// The condition is already true, so nothing is awaited; the unpaid click is judged only by
		// premium still being off.
		TestSupport.waitFor(() -> true);
		assertFalse(AppData.isPremium(app));

		IabHelper.setOwned("premium", true);
		buy.performClick();
		TestSupport.waitFor(() -> AppData.isPremium(app));
		assertEquals(app.getString(R.string.toast_premium_thanks), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, menuPremiumButton(premium).getVisibility());

		times.restart().resume();
		// This is the same ad view captured before the purchase, now hidden: resuming hides the
		// existing ad rather than rebuilding the screen.
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(View.GONE, menuPremiumButton(times.get()).getVisibility());
	}

	@Test
	public void premiumOwnedIsRestoredWhenThePremiumScreenOpens() {
		IabHelper.setOwned("premium", true);
		premiumScreen();
		TestSupport.waitFor(() -> AppData.isPremium(app));
		assertEquals(app.getString(R.string.toast_premium_thanks), ShadowToast.getTextOfLatestToast());

		StationTimes times = stationTimes().get();
		// Unlike the donate case, where the ad view exists but is hidden, premium restored before
		// this screen opened leaves the holder with no child at all.
		assertEquals(0, ((FrameLayout) times.findViewById(R.id.adHolder)).getChildCount());
		assertEquals(View.GONE, menuPremiumButton(times).getVisibility());
	}

	@Test
	public void anInstalledDonateAppMakesThePremium() {
		// Only the installed package is simulated and no billing state is set, so premium here
		// comes from the donate package alone.
		shadowOf(app.getPackageManager()).addPackage("com.lanvodor.traintimesdonate");

		StationTimes times = stationTimes().get();
		assertTrue(AppData.isPremium(app));
		assertEquals(View.GONE, ad(times).getVisibility());
		assertEquals(View.GONE, menuPremiumButton(times).getVisibility());
		assertEquals(app.getString(R.string.toast_premium_thanks), ShadowToast.getTextOfLatestToast());
	}
}
