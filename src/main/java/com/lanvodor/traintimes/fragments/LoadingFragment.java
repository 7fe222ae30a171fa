/*
 * Shows the progress of a data load that ProcessDataService reports through broadcasts, and tells
 * the StationTimes host when it has finished. A receiver is registered in onResume and
 * unregistered in onPause. It reads an int "display" code from each broadcast and then updates the
 * status label, animates the progress bar through SlideProgressBar, shows an error, or on code 200
 * calls the host's loadingComplete. The bar's max and progress, the label text and the
 * startService flag are saved to the bundle and restored in onCreateView, so the display survives
 * recreation.
 */
package com.lanvodor.traintimes.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvodor.traintimes.ProcessDataService;
import com.lanvodor.traintimes.R;
import com.lanvodor.traintimes.StationTimes;
import com.lanvodor.traintimes.entities.TrainTime;
import com.lanvodor.traintimes.os.AsyncTask;

import java.util.ArrayList;

public class LoadingFragment extends Fragment {
	ProgressBar prgUpdate;
	TextView lblUpdateStatus;
	SlideProgressBar _slideProgressBar;
	/**
	 * Set by the cast in onAttach, so hosting this fragment in any activity other than
	 * StationTimes throws ClassCastException; case 200 of the receiver depends on it.
	 */
	StationTimes activity;
	public static final String START_SERVICE = "START_SERVICE";
	public static final String UPDATE_MAX = "UPDATE_MAX";
	public static final String UPDATE_PROGRESS = "UPDATE_PROGRESS";
	public static final String UPDATE_TEXT = "UPDATE_TEXT";
	AsyncTask<Void, Integer[], Integer> databaseUpdate;
	AsyncTask<Void, Void, Void> serviceUpdate;
	AsyncTask<String, ArrayList<TrainTime>, int[]> stationUpdate;
	/**
	 * True only on a fresh creation (null state in restoreMe); otherwise it is the value saved in
	 * the bundle.
	 */
	boolean startService = false;

	public void onAttach(Activity act) {
		super.onAttach(act);
		activity = (StationTimes) act;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Reads both views, so this relies on onCreateView having run. The saved max and progress
		// are the values scaled by 100 in SlideProgressBar, and they are restored unchanged.
		outState.putBoolean(START_SERVICE, startService);
		outState.putInt(UPDATE_MAX, prgUpdate.getMax());
		outState.putInt(UPDATE_PROGRESS, prgUpdate.getProgress());
		outState.putString(UPDATE_TEXT, lblUpdateStatus.getText().toString());
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.activity_loading_data, container, false);
		prgUpdate = (ProgressBar) layout.findViewById(R.id.prgUpdate);
		lblUpdateStatus = (TextView) layout.findViewById(R.id.lblUpdateStatus);
		// Must come after the findViewById calls, because restoreMe writes into both views.
		restoreMe(savedInstanceState);
		return layout;
	}

	private void restoreMe(Bundle state) {
		if (state != null) {
			startService = state.getBoolean(START_SERVICE);
			// Max is set before progress because ProgressBar clamps progress to its max; in the
			// other order a saved progress of 300 against the default max of 100 would come back
			// as 100.
			prgUpdate.setMax(state.getInt(UPDATE_MAX));
			prgUpdate.setProgress(state.getInt(UPDATE_PROGRESS));
			lblUpdateStatus.setText(state.getString(UPDATE_TEXT));
		} else {
			// A null bundle means first creation rather than recreation.
			startService = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is live only between onResume and onPause, so broadcasts sent while the
		// fragment is paused are not seen here.
		getActivity().registerReceiver(receiver,
				new IntentFilter(ProcessDataService.BROADCAST_ACTION));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Case 200 of the receiver already unregisters it, and unregistering twice throws, so the
		// exception is swallowed.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception ex) {

		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without "display", or arriving after the fragment has been detached
			// (getActivity null), are ignored.
			if (intent.hasExtra("display") && getActivity() != null) {
				Bundle bundle = intent.getExtras();
				AlertDialog.Builder alertbox = new AlertDialog.Builder(
						getActivity());
				alertbox.setTitle(R.string.app_name);
				alertbox.setPositiveButton(R.string.OK, null);
				int progress, target;
				int statusCode = bundle.getInt("display");
				switch (statusCode) {
				case 1:
					if (bundle.containsKey("line_name")
							&& lblUpdateStatus != null) {
						String line_name = bundle.getString("line_name");
						lblUpdateStatus.setText("Updating " + line_name);
					}
					break;
				// Any slide still running is cancelled first, so only one task writes the bar; the
				// new one starts from wherever the old one stopped.
				case 2:
					if (prgUpdate != null && bundle.containsKey("progress")
							&& bundle.containsKey("target")) {
						progress = bundle.getInt("progress");
						target = bundle.getInt("target");
						if (_slideProgressBar != null)
							_slideProgressBar.cancel(true);
						_slideProgressBar = new SlideProgressBar(progress,
								target);
						_slideProgressBar
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					break;
				// The receiver unregisters itself so no later broadcast can touch the views, then
				// hands control back to the host.
				case 200:
					if (lblUpdateStatus != null)
						lblUpdateStatus
								.setText(getString(R.string.db_updatescomplete));
					try {
						getActivity().unregisterReceiver(receiver);
					} catch (Throwable tx) {
						;
					}
					activity.loadingComplete();
					break;
				// The error shows in the label with the line name appended, and also as a long
				// toast.
				case 404:
					if (bundle.containsKey("line_name")
							&& lblUpdateStatus != null) {
						String line_name = bundle.getString("line_name");
						lblUpdateStatus.setText(getString(R.string.db_error)
								+ " - " + line_name);
						Toast.makeText(getActivity(), line_name,
								Toast.LENGTH_LONG).show();
					}
					break;

				}

			}
		}
	};

	/**
	 * Smooths a jump from the current bar position to progress/target. Both values are scaled by
	 * 100, so the third-of-the-gap steps are finer than a whole unit; the constructor sets the
	 * bar's max at once on the calling thread.
	 */
	public class SlideProgressBar extends AsyncTask<Void, Integer, Void> {

		private int targetValue;
		private int currentValue;

		public SlideProgressBar(int value, int maxValue) {
			this.targetValue = value * 100;
			prgUpdate.setMax(maxValue * 100);
		}

		@Override
		protected void onPreExecute() {
			// Taken on the UI thread just before the background loop starts, so a cancelled
			// predecessor's last position becomes the new starting point.
			currentValue = prgUpdate.getProgress();

		}

		/**
		 * Each step covers a third of the remaining gap, at least 1 either way, so it lands exactly
		 * on the target, above or below. For progress 3 of 10 the max is 1000 and the target 300;
		 * from 0 it goes 100, 166, 210 and so on, ending with steps of 1.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// Any exception, such as an InterruptedException from the sleep, ends the animation
			// quietly at its current value.
			try {
				while (currentValue != targetValue) {
					int delta = targetValue - currentValue;
					currentValue += delta / 3 != 0 ? delta / 3 : Integer.signum(delta);
					// Send the update (call to onProgressUpdate)
					this.publishProgress(currentValue);

					// Slow the animation down
					Thread.sleep(50);
				}
			} catch (Exception ex) {
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress is applied on the UI thread, and the null check skips it if the view was
			// never created.
			if (prgUpdate != null) {
				prgUpdate.setProgress(values[0]);
			}
		}

	}
}
