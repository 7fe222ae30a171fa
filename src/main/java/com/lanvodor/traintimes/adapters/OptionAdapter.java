package com.lanvodor.traintimes.adapters;

import java.util.List;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.lanvodor.traintimes.R;

/**
 * A list of plain text options, each shown in a row's lblReminderOption.
 */
public class OptionAdapter extends ArrayAdapter<String> {

	public OptionAdapter(Context context, int textViewResourceId, List<String> options) {
		super(context, textViewResourceId, R.id.lblReminderOption, options);
	}
}
