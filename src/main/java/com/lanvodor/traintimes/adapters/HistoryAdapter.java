/*
 * Shows past origin-to-destination searches as rows, each with a favourite star and a context
 * button. Every bind attaches three small listeners that capture the row's position and forward
 * taps to whichever AdapterView listener the owner set; a tap whose listener is still null is
 * ignored. The star image is set from the item's favourite flag on each bind, so it follows that
 * flag whenever rows are rebound.
 */
package com.lanvodor.traintimes.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvodor.traintimes.R;
import com.lanvodor.traintimes.entities.SearchHistory;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<SearchHistory> {

	int resource;
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemClickListener spinnerClickListener;
	private AdapterView.OnItemClickListener favouriteClickListener;
	/**
	 * Kept so getView can read the arrow string for the row label; it is the same context that is
	 * given to the superclass.
	 */
	Context context;
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener newItemClickListener) {
		itemClickListener = newItemClickListener;
	}
	
	public void setSpinnerClickListener(AdapterView.OnItemClickListener newSpinnerClickListener) {
		spinnerClickListener = newSpinnerClickListener;
	}

	public void setFavouriteClickListener(AdapterView.OnItemClickListener newFavouriteClickListener) {
		favouriteClickListener = newFavouriteClickListener;
	}
	
	public HistoryAdapter(Context context, int textViewResourceId, List<SearchHistory> searches) {
		super(context, textViewResourceId, searches);
		resource = textViewResourceId;
		this.context = context;
	}

	@Override
	public  View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.row_history, parent, false);
			
		}
		
		// New listeners are attached on each bind, so a recycled row reports its current position
		// and not the one it had before.
		v.setOnClickListener(new RowClickListener(position));
		
		SearchHistory history = getItem(position);
		
		TextView lblHistory = (TextView)v.findViewById(R.id.lblHistory);
		ImageButton btnFavourite = (ImageButton)v.findViewById(R.id.btnFavourite);
		ImageButton btnContextMenu = (ImageButton)v.findViewById(R.id.btnContextMenu);
		
		btnFavourite.setOnClickListener(new FavouriteClickListener(position));
		// Both buttons are wired on every bind; a tap with no listener set stops at the null check
		// inside that listener class.
		btnContextMenu.setOnClickListener(new SpinnerClickListener(position));
		
		lblHistory.setText(history.getOrigin() + " " + context.getString(R.string.arrow_right) + " " + history.getDestination());
		if (history.isFavourite()) {
			btnFavourite.setImageResource(R.drawable.star_on);
		} else {
			btnFavourite.setImageResource(R.drawable.star_off);
			
		}
		
		return v;		
		
	}
	
	/**
	 * Calls onItemClick with a null parent and view and an id of 0, so only the position is
	 * meaningful to receivers. The two classes below follow the same pattern for the context and
	 * favourite buttons.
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
	
	public class FavouriteClickListener implements View.OnClickListener {
		private int position;

		public FavouriteClickListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			if (favouriteClickListener != null) {
				favouriteClickListener.onItemClick(null, null, position, 0);
			}
		}
	}
}
