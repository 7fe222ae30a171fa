/*
 * Fills station list rows, showing each Station either as a plain heading or as a selectable
 * station with a radio-button image. Rows with ID 0 are headings, and every other row is marked on
 * or off by comparing its ID with the selected ID passed to the constructor.
 */
package com.lanvodor.traintimes.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvodor.traintimes.R;
import com.lanvodor.traintimes.entities.Station;

import java.util.List;

public class StationAdapter extends ArrayAdapter<Station>
{
	int resource;
	/**
	 * The row whose station ID equals this value gets the "on" image. In this class it is set only
	 * in the constructor.
	 */
	int selectedStationID;

	public StationAdapter(Context context, int textViewResourceId, 
			  List<Station> items, int selectedStationID)
    {
        super(context, textViewResourceId, items);
        resource = textViewResourceId;
        this.selectedStationID = selectedStationID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	// A reused row may have been a heading or a station row, so both branches below set the
    	// visibility of all three views.
    	View row = convertView;
        if (row == null) 
        {
			row = LayoutInflater.from(getContext()).inflate(R.layout.row_station, parent, false);
        }

        Station station = getItem(position);

        TextView lblStationName = (TextView) row.findViewById(R.id.lblStationName);
        TextView lblTitle = (TextView) row.findViewById(R.id.lblTitle);
        ImageView imgRadioButton = (ImageView) row.findViewById(R.id.imgRadioButton);
        
        // ID 0 marks a heading row. It has no radio image, and its name goes in lblTitle instead
        // of lblStationName.
        if (station.getID() == 0)
        {
        	imgRadioButton.setVisibility(View.GONE);
        	lblStationName.setVisibility(View.GONE);
        	lblTitle.setVisibility(View.VISIBLE);
        	lblTitle.setText(station.getName());
        }
        else
        {
        	imgRadioButton.setVisibility(View.VISIBLE);
        	lblStationName.setVisibility(View.VISIBLE);
        	lblTitle.setVisibility(View.GONE);
        	
	        lblStationName.setText(station.getName());
	        
	        // For example, with selectedStationID 12, only the station with ID 12 shows the "on"
	        // image and the rest show "off".
	        if (station.getID() == selectedStationID)
	        {
	        	imgRadioButton.setImageResource(android.R.drawable.radiobutton_on_background);
	        }
	        else
	        {
	        	imgRadioButton.setImageResource(android.R.drawable.radiobutton_off_background);
	        }
        }
        
        return row;
    }
}
