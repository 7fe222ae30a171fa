/*
 * Lists news feeds built at construction from two parallel resource arrays, feedTitles and
 * feedUrls. Each row shows the feed's title above its post title, or a loading string while the
 * post title is still null.
 */
package com.lanvodor.traintimes.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanvodor.traintimes.R;
import com.lanvodor.traintimes.entities.Feed;

public class FeedAdapter extends ArrayAdapter<Feed> {

	int resource;
	int selectedStationID;
	
	public FeedAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		resource = textViewResourceId;
		
		String[] titles = context.getResources().getStringArray(R.array.feedTitles);
		String[] urls = context.getResources().getStringArray(R.array.feedUrls);

		// Entries are paired by index, so feedUrls needs at least as many entries as feedTitles,
		// or this loop throws.
		for (int i = 0; i < titles.length; i++) {
			add(new Feed(titles[i], urls[i]));
		}
	}
	
	
	@Override
	public  View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			// Here the row layout comes from the constructor's resource id rather than a fixed
			// layout.
			v = vi.inflate(resource, parent, false);
			
		}
		
		Feed feed = getItem(position);
		
		TextView titleText = (TextView) v.findViewById(R.id.title_text);
		TextView detailText = (TextView) v.findViewById(R.id.detail_text);
		
		titleText.setText(feed.getTitle());
		detailText.setText((feed.getPostTitle() == null) ? getContext().getString(R.string.loading) : feed.getPostTitle());
		
		return v;		
		
	}
}
