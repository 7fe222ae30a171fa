/*
 * Shows journey search results, one TrainTime per row, with its service, departure station and
 * time, and arrival station and time. When a result carries a sub-train, the same five labels are
 * filled again for that second train in a panel that is otherwise hidden.
 */
package com.lanvodor.traintimes.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvodor.traintimes.R;
import com.lanvodor.traintimes.entities.TrainTime;

import java.util.List;
import java.util.Locale;

public class SearchTrainAdapter extends ArrayAdapter<TrainTime> {
	int resource;
	boolean showServices;
	int timeFormat;
	
	public SearchTrainAdapter(Context context, int textViewResourceId, List<TrainTime> trains, boolean showServices, int timeFormat) {
		super(context, textViewResourceId, trains);
		resource = textViewResourceId;
		this.showServices = showServices;
		this.timeFormat = timeFormat;
	}
	@Override
	public  View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		TrainTime train;
		
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			// The layout comes from the constructor's resource id, so it must contain every label
			// id looked up below, including the sub-train ones; a missing id returns null and the
			// later setText call throws.
			v = vi.inflate(resource, parent, false);
		}
		
		TextView lblServiceName = (TextView)v.findViewById(R.id.lblServiceName);
		TextView lblDepartsStation = (TextView)v.findViewById(R.id.lblDepartsStation);
		TextView lblDepartsTime = (TextView)v.findViewById(R.id.lblDepartsTime);
		TextView lblArrivesStation = (TextView)v.findViewById(R.id.lblArrivesStation);
		TextView lblArrivesTime = (TextView)v.findViewById(R.id.lblArrivesTime);
		LinearLayout pnlSubTrain = (LinearLayout)v.findViewById(R.id.pnlSubTrain);
		
		train = getItem(position);
		
		// The header shows the destination in upper case with the platform in brackets, padded
		// with a space on each side.
		lblServiceName.setText(" " + train.getDestination().toUpperCase(Locale.ENGLISH) + " (" + train.getPlatform() + ") ");
		lblDepartsStation.setText(" " + train.getStationName());
		lblDepartsTime.setText(getContext().getString(R.string.departs) + " " + train.getTimeString(timeFormat));
		lblArrivesStation.setText(" " + train.getTargetStationName());
		// Arrival text comes from getDestinationTimeString and departure text from getTimeString,
		// both in the stored timeFormat.
		lblArrivesTime.setText(getContext().getString(R.string.arrives) + " " + train.getDestinationTimeString(timeFormat));
		

		// Visibility is set in both branches because a recycled row may still show a sub-train
		// from its previous item.
		if (train.getSubTrain() != null) {
			pnlSubTrain.setVisibility(View.VISIBLE);

			TextView lblSubServiceName = (TextView)v.findViewById(R.id.lblSubServiceName);
			TextView lblSubDepartsStation = (TextView)v.findViewById(R.id.lblSubDepartsStation);
			TextView lblSubDepartsTime = (TextView)v.findViewById(R.id.lblSubDepartsTime);
			TextView lblSubArrivesStation = (TextView)v.findViewById(R.id.lblSubArrivesStation);
			TextView lblSubArrivesTime = (TextView)v.findViewById(R.id.lblSubArrivesTime);
			
			TrainTime subTrain = train.getSubTrain();
			lblSubServiceName.setText(" " + subTrain.getDestination().toUpperCase(Locale.ENGLISH) + " (" + subTrain.getPlatform() + ") ");
			lblSubDepartsStation.setText(" " + subTrain.getStationName());
			lblSubDepartsTime.setText(getContext().getString(R.string.departs) + " " + subTrain.getTimeString(timeFormat));
			lblSubArrivesStation.setText(" " + subTrain.getTargetStationName());
			lblSubArrivesTime.setText(getContext().getString(R.string.arrives) + " " + subTrain.getDestinationTimeString(timeFormat));
		} else {
			pnlSubTrain.setVisibility(View.GONE);
		}
	
		return v;		
		
	}
}
