/*
 * Binds TrainTime items to recycled list rows, using state the owner supplies through the setters:
 * delay reports, line statuses, a start time, a time format and click listeners. Each getView call
 * first resets every optional panel and then fills the row for the current mode, so a recycled row
 * never keeps another train's labels or icons. Taps are forwarded through the inner listener
 * classes to AdapterView listeners, with only the position filled in. Binding the last row also
 * triggers moreTrainsListener.
 */
package com.lanvodor.traintimes.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvodor.traintimes.R;
import com.lanvodor.traintimes.entities.Delay;
import com.lanvodor.traintimes.entities.Line;
import com.lanvodor.traintimes.entities.TrainComparator;
import com.lanvodor.traintimes.entities.TrainTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Shows trains in one of two modes, chosen by showServices. When true, rows show services with
 * delay reports, line status and favourite stops. When false, rows show stations with travel time
 * measured from startTime and zone icons.
 */
public class BasicTrainAdapter extends ArrayAdapter<TrainTime> {

	/**
	 * Stores the layout id given to the constructor, but getView always inflates row_train_basic.
	 */
	int resource;
	boolean showServices;
	/**
	 * Format code passed unchanged to TrainTime's time-string methods. A new value takes effect
	 * the next time rows are bound.
	 */
	int timeFormat;
	/**
	 * Start time used for station-mode travel times. It must be set before any station row with a
	 * non-zero station ID binds, because getView reads its characters 0-1 as the hour and 3-4 as
	 * the minute.
	 */
	String startTime;
	/**
	 * Both lists may stay null; getView checks for null before scanning either one.
	 */
	ArrayList<Line> lines;
	ArrayList<Delay> delays;
	/**
	 * These listeners stay null until set. A null item or spinner listener makes that tap do
	 * nothing, and a null spinner listener also hides the context button.
	 */
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemClickListener spinnerClickListener;
	private View.OnClickListener moreTrainsListener;
	
	public void setTimeFormat(int newTimeFormat) {
		timeFormat = newTimeFormat;
	}
	
	public void setStartTime(String newStartTime) {
		startTime = newStartTime;
	}
	
	public void setLines(ArrayList<Line> newLines) {
		lines = newLines;
	}
	
	public void setDelays(ArrayList<Delay> newDelays) {
		delays = newDelays;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener newItemClickListener) {
		itemClickListener = newItemClickListener;
	}
	
	public void setSpinnerClickListener(AdapterView.OnItemClickListener newSpinnerClickListener) {
		spinnerClickListener = newSpinnerClickListener;
	}

	public void setMoreTrainsListener(View.OnClickListener newMoreTrainsListener) {
		moreTrainsListener = newMoreTrainsListener;
	}
	
	/**
	 * Lets the owner tell whether binding the last row will request more trains.
	 */
	public boolean hasMoreTrainsListener() {
		return moreTrainsListener != null;
	}
	
	public BasicTrainAdapter(Context context, int textViewResourceId, List<TrainTime> trains, boolean showServices, int timeFormat) {
		super(context, textViewResourceId, trains);
		resource = textViewResourceId;
		this.showServices = showServices;
		this.timeFormat = timeFormat;
	}
	
	@Override
	public  View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		TrainTime train;
		
		// Reuses the recycled row when one is given; only a null convertView causes a new inflate.
		if (v == null) {

			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.row_train_basic, parent, false);
			
		}
		
		TextView lblService = (TextView)v.findViewById(R.id.lblService);
		TextView lblDeparts = (TextView)v.findViewById(R.id.lblDeparts);
		TextView lblDelayReport = (TextView)v.findViewById(R.id.lblDelayReport);
		LinearLayout pnlData = (LinearLayout)v.findViewById(R.id.pnlData);
		LinearLayout pnlZones = (LinearLayout)v.findViewById(R.id.pnlZones);
		LinearLayout pnlFavouriteStops = (LinearLayout)v.findViewById(R.id.pnlFavouriteStops);
        LinearLayout pnlDelay = (LinearLayout)v.findViewById(R.id.pnlDelay);
		ImageView imgZoneOne = (ImageView)v.findViewById(R.id.imgZoneOne);
		ImageView imgZoneTwo = (ImageView)v.findViewById(R.id.imgZoneTwo);
		TextView lblExpress = (TextView)v.findViewById(R.id.lblExpress);
		TextView lblLoop = (TextView)v.findViewById(R.id.lblLoop);
		ImageView imgStatus = (ImageView)v.findViewById(R.id.imgStatus);
		View pnlLoading = v.findViewById(R.id.pnlLoading);
		View pnlContent = v.findViewById(R.id.pnlContent);
		ImageButton btnContextMenu = (ImageButton)v.findViewById(R.id.btnContextMenu);
		
		// Reaching the last row asks the listener to load more trains
		if (position == getCount() - 1 && moreTrainsListener != null) {
			// This fires on every bind of the last row, passing a null View, while the loading
			// panel shows.
			pnlLoading.setVisibility(View.VISIBLE);
			moreTrainsListener.onClick(null);
		} else {
			pnlLoading.setVisibility(View.GONE);
		}
		
		pnlContent.setVisibility(View.VISIBLE);
		btnContextMenu.setVisibility(View.VISIBLE);
		
		// A fresh listener on each bind captures the current position, so a recycled row never
		// reports the position it had before.
		v.setOnClickListener(new RowClickListener(position));
		if (spinnerClickListener != null) {
			btnContextMenu.setOnClickListener(new SpinnerClickListener(position));
		} else {
			btnContextMenu.setVisibility(View.GONE);
		}
		
		// Every optional part is hidden on each bind, because a recycled row may still show it
		// from an earlier train; each mode below turns on only what applies.
		pnlZones.setVisibility(View.GONE);
		lblExpress.setVisibility(View.GONE);
		lblLoop.setVisibility(View.GONE);
		pnlFavouriteStops.setVisibility(View.GONE);
		imgStatus.setVisibility(View.GONE);
		
		train = getItem(position);

		pnlData.setVisibility(View.VISIBLE);
        pnlDelay.setVisibility(View.GONE);
        // Stays 0 unless a delay report matches this service.
        int trainDelay = 0;
        
		if (showServices) {
		
			// One long destination name gets a fixed shorter label; every other destination is
			// shown in upper case.
			if (train.getDestination().equals("Upper Ferntree Gully")) {
				lblService.setText("Upper F'tree Gully");
			} else {
				lblService.setText(train.getDestination().toUpperCase(Locale.ENGLISH));
            }
		
            if (delays != null) {
    			// The scan has no break, so if several delays share the service ID, the last one
    			// sets trainDelay and the report text.
    			for (int i = 0; i < delays.size(); i++) {
    				Delay delay = delays.get(i); 
    				if ((delay.getServiceID() == train.getServiceID())) {
                        Resources res = getContext().getResources();
                        CharSequence[] delayNames = res.getTextArray(R.array.delayNames);
                        CharSequence[] delayValues = res.getTextArray(R.array.delayValues);
                        // Takes the raw value, including -1 for a cancelled train, and passes it
                        // to getDepartingText below.
                        trainDelay = delay.getDelay();

                        // A delay of -1 means cancelled. Other values are matched as strings
                        // against delayValues, and the same index picks the name from delayNames.
                        // If no value matches, no report shows (the row may hold another train's).
                        if (delay.getDelay() != -1) {
                            for (int j = 0; j < delayValues.length; j++) {
                                if (delayValues[j].toString().equals(String.valueOf(delay.getDelay()))) {
                                    pnlDelay.setVisibility(View.VISIBLE);
                                    lblDelayReport.setText("User Report: " + delayNames[j].toString());
                                    break;
                                }
                            }
                        } else {
                            pnlDelay.setVisibility(View.VISIBLE);
                            lblDelayReport.setText("Train Cancelled");
                        }
    				}
    			}
            }
		
			lblDeparts.setText(train.getDepartingText(getContext(), timeFormat, trainDelay));
			
			if (train.isExpress()) {
				lblExpress.setVisibility(View.VISIBLE);
			}
			
			if (train.isLoop()) {
				lblLoop.setVisibility(View.VISIBLE);
			}

			// imgStatus is only shown when a line with the train's line ID is found.
			for (int i = 0; lines != null && i < lines.size(); i++) {
				if (lines.get(i).getID() == train.getLineID()) {
					int lineStatusImage = lines.get(i).getStatusImageResource();
					
					// A status resource of 0 hides the icon, including on a recycled row that
					// showed one before.
					if (lineStatusImage != 0) {
						imgStatus.setVisibility(View.VISIBLE);
						imgStatus.setImageResource(lineStatusImage);
					} else {
						imgStatus.setVisibility(View.GONE);
					}
					break;
				}
			}
			
			ArrayList<TrainTime> favouriteStops = train.getFavouriteStops();
			// Sorts the list with TrainComparator before the rows are built from it.
			Collections.sort(favouriteStops, new TrainComparator());
			
			if (favouriteStops.size() > 0) {
				pnlFavouriteStops.setVisibility(View.VISIBLE);
				// Clearing first is needed because a recycled row keeps the favourite views it was
				// given on an earlier bind.
				pnlFavouriteStops.removeAllViews();
				LayoutInflater vi = LayoutInflater.from(getContext());
				
				for (int i = 0; i < favouriteStops.size(); i++) {
					// Each favourite gets its own inflated row showing its time and station name.
					View pnlFavourite = vi.inflate(R.layout.row_favourite, parent, false);
					TrainTime favourite = favouriteStops.get(i);
					TextView favText = (TextView)pnlFavourite.findViewById(R.id.lblFavourite);
					favText.setText(favourite.getTimeString(timeFormat) + " - " + favourite.getStationName());
					pnlFavouriteStops.addView(pnlFavourite);
				}
			}
			
		} else {
			
			// A station ID of 0 is drawn as a dashed placeholder. INVISIBLE, unlike GONE, keeps
			// the zone panel's space in the layout.
			if (train.getStationID() == 0) {
				
				pnlZones.setVisibility(View.INVISIBLE);
				lblService.setText("---------");
				lblDeparts.setText(" ");
				
			} else {
				
				pnlZones.setVisibility(View.VISIBLE);
				lblService.setText(train.getStationName().toUpperCase(Locale.ENGLISH));
				
				// Arrival is read at the same character positions as startTime, so both strings
				// must use two-digit hours and minutes.
				String timeArrival = train.getTimeString(2);
				int arrivalHour = Integer.parseInt(timeArrival.substring(0, 2));
				int arrivalMinute = Integer.parseInt(timeArrival.substring(3, 5));
				
				int departHour = Integer.parseInt(startTime.substring(0, 2));
				int departMinute = Integer.parseInt(startTime.substring(3, 5));
		
				// Hours wrap past midnight. For example, arriving at 01:10 after a 23:50 start
				// gives hours = 25 - 23 = 2 and minutes = 10 - 50 = -40, so the total is 2 * 60 -
				// 40 = 80. A negative minute part is fine because only the combined total is
				// shown.
				int hours = (arrivalHour - departHour);
				if (arrivalHour < departHour) {
					hours = (arrivalHour + 24) - departHour;
				}
				
				int minutes = (arrivalMinute - departMinute);
				int minsDifference = hours * 60 + minutes;
				lblDeparts.setText(train.getTimeString(timeFormat) + " - " + minsDifference + " " + getContext().getString(R.string.minsTravelTime));
				
				
				// Zone 1 shows only the first icon and zone 2 only the second; any other value
				// shows both.
				if (train.getZone() == 1) {
					imgZoneOne.setVisibility(View.VISIBLE);
					imgZoneTwo.setVisibility(View.GONE);
				} else if (train.getZone() == 2) {
					imgZoneOne.setVisibility(View.GONE);
					imgZoneTwo.setVisibility(View.VISIBLE);
				} else {
					imgZoneOne.setVisibility(View.VISIBLE);
					imgZoneTwo.setVisibility(View.VISIBLE);
				}
			}
		}
		
		return v;		
		
	}
	
	/**
	 * Forwards a row tap to itemClickListener. The parent and view arguments are null and the id
	 * is 0, so receivers can rely only on the position.
	 */
	public class RowClickListener implements View.OnClickListener {
		private int position;
		
		public RowClickListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			if (itemClickListener != null) {
				itemClickListener.onItemClick(null, null, position, 0);
			}
		}
	}
	
	/**
	 * Works the same way as RowClickListener but forwards to spinnerClickListener, which is wired
	 * to the row's context button.
	 */
	public class SpinnerClickListener implements View.OnClickListener {
		private int position;

		public SpinnerClickListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			if (spinnerClickListener != null) {
				spinnerClickListener.onItemClick(null, null, position, 0);
			}
		}
	}
	
}
