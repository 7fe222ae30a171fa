/*
 * Checks the navigation drawer that every main screen hosts. Each screen is built in turn, and the
 * action bar's home item opens the menu. Each menu button then either starts its own screen or, on
 * the screen it belongs to, only closes the menu. A second test turns on the showMenu setting
 * through the settings screen. It then checks that StationTimes opens with the menu showing and
 * that Back closes the menu rather than the screen.
 */
package com.lanvodor.traintimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.lanvodor.traintimes.actionbar.ActionBarActivity;
import com.lanvodor.traintimes.fragments.MenuFragment;

/** The navigation menu of the main screens. */
@RunWith(AppTestRunner.class)
public class MenuTest {
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Parallel to BUTTONS: the button at index b opens the screen at index b, so the two arrays
	 * must keep the same order and length.
	 */
	static final Class<?>[] SCREENS = { StationTimes.class, SearchEntryActivity.class, RemindersActivity.class,
			FeedActivity.class, NetworkMapActivity.class, PremiumActivity.class };
	static final int[] BUTTONS = { R.id.train_times_button, R.id.search_button, R.id.reminders_button,
			R.id.feeds_button, R.id.network_map_button, R.id.premium_button };

	@Before
	public void timetable() {
		TestSupport.downloadTimetable();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void menuOnEachScreenOpensTheOthersAndClosesOnItsOwn() {
		for (int s = 0; s < SCREENS.length; s++) {
			// Each screen is cast to ActionBarActivity for isMenuShowing, so every class listed
			// must extend it.
			ActionBarActivity screen = Robolectric.buildActivity((Class<ActionBarActivity>) SCREENS[s]).setup().get();
			assertFalse(screen.isMenuShowing());
			View menu = screen.getSupportFragmentManager().findFragmentByTag(MenuFragment.TAG).getView();
			for (int b = 0; b < BUTTONS.length; b++) {
				// the action bar's home button opens the menu
				shadowOf(screen).clickMenuItem(android.R.id.home);
				assertTrue(screen.isMenuShowing());
				menu.findViewById(BUTTONS[b]).performClick();
				// Taking the next started activity removes it from Robolectric's queue, so each
				// click is checked only against the start it caused.
				Intent started = shadowOf(app).getNextStartedActivity();
				if (s == b) {
					assertNull(started);
					assertFalse(screen.isMenuShowing());
				} else {
					assertEquals(SCREENS[b].getName(), started.getComponent().getClassName());
					// Only the own-screen button is asserted to close the menu; home is clicked
					// here so the next pass starts its own home click from the same state.
					shadowOf(screen).clickMenuItem(android.R.id.home);
				}
			}
		}
	}

	@Test
	public void withShowMenuOnStationTimesOpenWithTheMenuAndBackClosesIt() {
		EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
		((CheckBoxPreference) settings.findPreference("showMenu")).setChecked(true);

		StationTimes times = Robolectric.buildActivity(StationTimes.class).setup().get();
		TestSupport.waitFor(() -> times.isMenuShowing());

		// Back is sent as a down and then an up event, as a real key press arrives; the press must
		// only close the menu and leave the screen open.
		times.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		times.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(times.isMenuShowing());
		assertFalse(times.isFinishing());
	}
}
