/*
 * Provides a navigation menu whose six buttons each open one screen of the app. onClick identifies
 * the pressed button by reference; if the host activity already is that screen it calls
 * dismissMenu instead of starting a second copy. The host must be an ActionBarActivity, because
 * onAttach casts to it. On every resume the premium button is hidden once AppData reports premium.
 */
package com.lanvodor.traintimes.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanvodor.traintimes.FeedActivity;
import com.lanvodor.traintimes.NetworkMapActivity;
import com.lanvodor.traintimes.PremiumActivity;
import com.lanvodor.traintimes.R;
import com.lanvodor.traintimes.RemindersActivity;
import com.lanvodor.traintimes.SearchEntryActivity;
import com.lanvodor.traintimes.StationTimes;
import com.lanvodor.traintimes.actionbar.ActionBarActivity;
import com.lanvodor.traintimes.data.AppData;

public class MenuFragment extends Fragment implements android.view.View.OnClickListener {
	public static final String TAG = MenuFragment.class.getSimpleName();
	ActionBarActivity activity;
	Button searchButton, trainTimesButton, networkMapButton, remindersButton, feedsButton, premiumButton;

	public void onAttach(Activity act) {
		super.onAttach(act);
		// The cast throws ClassCastException for any other host; onClick and checkPremium both use
		// this field.
		activity = (ActionBarActivity) act;
	}
	
	/**
	 * Returns a new instance with no arguments; nothing is configured on it.
	 */
	public static MenuFragment getInstance() {
		return new MenuFragment();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_menu, container, false);
		searchButton = (Button) layout.findViewById(R.id.search_button);
		trainTimesButton = (Button) layout.findViewById(R.id.train_times_button);
		networkMapButton = (Button) layout.findViewById(R.id.network_map_button);
		remindersButton = (Button) layout.findViewById(R.id.reminders_button);
		feedsButton = (Button) layout.findViewById(R.id.feeds_button);
		premiumButton = (Button) layout.findViewById(R.id.premium_button);
		
		// A single listener serves all six buttons; onClick tells them apart by comparing view
		// references.
		searchButton.setOnClickListener(this);
		trainTimesButton.setOnClickListener(this);
		networkMapButton.setOnClickListener(this);
		remindersButton.setOnClickListener(this);
		feedsButton.setOnClickListener(this);
		premiumButton.setOnClickListener(this);
				
		return layout;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rechecked on each resume, so the button is hidden when the user returns to this screen
		// after premium has been granted.
		checkPremium();
	}
	
	public void checkPremium() {
		// Only GONE is ever set, so once hidden the button stays hidden for the life of this view.
		if (AppData.isPremium(activity)) {
			premiumButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == searchButton) {
			if (activity instanceof SearchEntryActivity) {
				activity.dismissMenu();
			} else {
				// Search is started with the host's search origin, so the search screen knows
				// where it was opened from.
				startActivity(SearchEntryActivity.getIntent(activity, activity.getSearchOrigin()));
			}
		} else if (v == trainTimesButton) {
			if (activity instanceof StationTimes) {
				activity.dismissMenu();
			} else {
				startActivity(StationTimes.getStartIntent(activity));
			}
		} else if (v == networkMapButton) {
			if (activity instanceof NetworkMapActivity) {
				activity.dismissMenu();
			} else {
				startActivity(new Intent(activity, NetworkMapActivity.class));
			}
		} else if (v == remindersButton) {
			if (activity instanceof RemindersActivity) {
				activity.dismissMenu();
			} else {
				startActivity(new Intent(activity, RemindersActivity.class));
			}
		} else if (v == feedsButton) {
			if (activity instanceof FeedActivity) {
				activity.dismissMenu();
			} else {
				startActivity(new Intent(activity, FeedActivity.class));
			}
		} else if (v == premiumButton) {
			if (activity instanceof PremiumActivity) {
				activity.dismissMenu();
			} else {
				startActivity(new Intent(activity, PremiumActivity.class));
			}
		}
	}
}
