/*
 * Presents the lines as radio-style choices, with a synthetic "All" entry in front. getCount and
 * getItem shift every index by one: position 0 is the "All" line, and position p maps to the
 * wrapped list's p - 1. For example, with three lines the count is 4 and getItem(3) returns the
 * third line.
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
import com.lanvodor.traintimes.entities.Line;

import java.util.List;

public class LineAdapter extends ArrayAdapter<Line> {
	
	int resource;
	private Line allLine; 
	
	public LineAdapter(Context context, int textViewResourceId, List<Line> lines) {
		super(context, textViewResourceId, lines);
		// Built once here and never part of the wrapped list, so it does not appear in
		// super.getCount.
		this.allLine = new Line("All", 0, "", false);
		resource = textViewResourceId;
	}
	
	// One extra row at position 0 for the "All" entry
	@Override
	public int getCount() {
		return super.getCount() + 1;
	}

	@Override
	public Line getItem(int position) {
		if (position == 0) {
			return allLine;
		}
		
		return super.getItem(position - 1);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
	
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.row_line, parent, false);
	            
		}

		if (getCount() > position) {
			Line line = getItem(position);
			TextView lblLine = (TextView)v.findViewById(R.id.lblLine);
			ImageView imgRadioButton = (ImageView)v.findViewById(R.id.imgRadioButton);
	
			lblLine.setText(line.getName());
			
			if (position == 0) {
				// "All" is selected only when no individual line is a favourite
				boolean enabled = true;
				
				// The scan starts at 1 to skip "All" itself and stops at the first favourite it
				// finds. With no real lines the loop never runs, so "All" shows as selected.
				for (int i = 1; i < getCount() && enabled == true; i++) {
					if (getItem(i).isFavourite() == false) {
						enabled = true;
					} else {
						enabled = false;
					}
				}
	
				if (enabled) {
					imgRadioButton.setImageResource(R.drawable.btn_radio_on);
				} else {
					imgRadioButton.setImageResource(R.drawable.btn_radio_off);
				}
				
			} else if (line.isFavourite()) {
				imgRadioButton.setImageResource(R.drawable.btn_radio_on);
			} else {
				imgRadioButton.setImageResource(R.drawable.btn_radio_off);
			}
		}
		
	
		return v;		
		
	}
}
