/*
 * Lists reminders, each showing the destination in upper case, the train's time, and the alarm's
 * time and date. The alarm's epoch milliseconds are read through a Calendar in the device's
 * default time zone.
 */
package com.lanvodor.traintimes.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanvodor.traintimes.R;
import com.lanvodor.traintimes.entities.Reminder;
import com.lanvodor.traintimes.entities.TrainTime;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ReminderAdapter extends ArrayAdapter<Reminder> {

	int resource;
	int timeFormat;
	String appSkin;
	
	public ReminderAdapter(Context context, int textViewResourceId, List<Reminder> reminders, int timeFormat, String appSkin) {
		super(context, textViewResourceId, reminders);
		resource = textViewResourceId;
		this.timeFormat = timeFormat;
		this.appSkin = appSkin;
	}

	@Override
	public  View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		Reminder reminder;
		
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.row_reminder, parent, false);
			
		}
	
		if (getCount() > position) {
			reminder = getItem(position);
			
			TextView lblService = (TextView)v.findViewById(R.id.lblService);
			TextView lblReminder = (TextView)v.findViewById(R.id.lblReminder);
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(reminder.getAlarmTime());
			
			// Time encoded as HHMM
			int alarmTime = cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
			// For example, 7:05 becomes 705, which convertTimeToString then renders in the chosen
			// timeFormat.
			String alarmTimeString = TrainTime.convertTimeToString(alarmTime, timeFormat);
			// Calendar months start at 0, so 1 is added. The date is written as day/month/year
			// with no zero padding.
			String alarmDateString = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
			
			lblService.setText(reminder.getDestination().toUpperCase(Locale.ENGLISH));
			lblReminder.setText(reminder.getTimeString() + " - Reminder at " + alarmTimeString + " (" + alarmDateString + ")");
		}
		
		return v;		
		
	}

	
}
