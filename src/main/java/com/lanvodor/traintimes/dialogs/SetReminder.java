/*
 * Offers four preset reminder lead times read from AppData plus a custom choice, then schedules a
 * wake-up alarm that many minutes before the train departs. show copies the train's destination,
 * station, formatted time and integer time into fields before display. setReminder then builds the
 * alarm time from those fields, registers the PendingIntent from AlarmReceiver and stores a
 * matching Reminder in TrainDatabase. The custom choice opens a 24-hour TimePicker whose hours and
 * minutes become the lead time in minutes. An alarm time that has already passed brings up an
 * error dialog and leaves this dialog open.
 */
package com.lanvodor.traintimes.dialogs;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanvodor.traintimes.AlarmReceiver;
import com.lanvodor.traintimes.R;
import com.lanvodor.traintimes.adapters.OptionAdapter;
import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.entities.Reminder;
import com.lanvodor.traintimes.entities.TrainTime;

import java.util.ArrayList;
import java.util.Calendar;

public class SetReminder extends DialogFragment
{
	public static String TAG = SetReminder.class.getSimpleName();

	ListView lstReminder;
	OptionAdapter reminderAdapter;
	
	String destination = "";
	String stationName = "";
	String timeString;
	/**
	 * The departure in TrainTime's integer form. It is turned into text by convertTimeToString and
	 * compared against 2800 below.
	 */
	int time;
	/**
	 * Fetched on the first reminder that is actually scheduled, then reused.
	 */
	AlarmManager alarmManager;
	
	public static SetReminder show(FragmentActivity activity, TrainTime train)
	{
		SetReminder dialog = new SetReminder();
		dialog.destination = train.getDestination();
		dialog.stationName = train.getStationName();
		dialog.timeString = train.getTimeString(AppData.getTimeFormat(activity));
		dialog.time = train.getTime();	
			
		dialog.show(activity.getSupportFragmentManager(), TAG);		
		
		return dialog;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
    	LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_set_reminder, container, false);    	
    	
		getDialog().setTitle(R.string.title_select_reminder);
		
		ArrayList<String> reminderOptions = new ArrayList<String>();
		
		// The order here must match positions 0 to 3 in ListViewListener. Position 4 is the custom
		// entry added last.
		reminderOptions.add(AppData.getReminderTime1(getActivity()) + " min Reminder");		
		reminderOptions.add(AppData.getReminderTime2(getActivity()) + " min Reminder");
		reminderOptions.add(AppData.getReminderTime3(getActivity()) + " min Reminder");
		reminderOptions.add(AppData.getReminderTime4(getActivity()) + " min Reminder");
		reminderOptions.add("Custom Reminder");
		
		lstReminder = (ListView)layout.findViewById(R.id.lstReminder);
		lstReminder.setOnItemClickListener(new ListViewListener());
		reminderAdapter = new OptionAdapter(getActivity(), R.layout.row_option, reminderOptions);
		lstReminder.setAdapter(reminderAdapter);

		return layout;	
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	private void setReminder(int reminderTime)
	{
		// The current time in milliseconds, cast to int so only its low 32 bits remain. The same
		// ID goes to the PendingIntent and to the stored Reminder.
		int _id = (int)System.currentTimeMillis();
		
		PendingIntent appIntent = AlarmReceiver.getPendingIntent(getActivity(), 
				destination, stationName, time, timeString, _id);

		// The parsing below expects a two-digit hour at 0–1 and minutes at 3–4. The stored
		// reminder gets the field timeString, the user-formatted string its alarm shows.
		String time24String = TrainTime.convertTimeToString(time, 2);
		
		int departHour = Integer.parseInt(time24String.substring(0, 2));
		int departMinute = Integer.parseInt(time24String.substring(3, 5));
		
		Calendar cal = Calendar.getInstance();
		// Captured before cal is changed, so it stays the "now" used for the past-time check.
		long timeNow = cal.getTimeInMillis();
		
		// A departure in hours 0–3 is taken as after midnight when it is now past 04:59. For
		// example, at 22:00 a 00:30 train targets tomorrow's 00:30.
		if (departHour < 4 && cal.get(Calendar.HOUR_OF_DAY) > 4)
		{
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		// Only hour, minute and second are replaced, so the date from any day shift above is kept
		// and milliseconds keep their current value.
		cal.set(Calendar.HOUR_OF_DAY, departHour);
		cal.set(Calendar.MINUTE, departMinute);
		cal.set(Calendar.SECOND, 0);
		
		// A time of 2800 or more (the next service day, listed from 04:00) moves the target one
		// more day ahead. This adds to the shift above.
		if (time >= 2800)
		{
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		// Subtracts the lead time, and Calendar carries the change across hour and day boundaries.
		// For example, a 00:05 departure with a 10-minute reminder gives 23:55 of the day before.
		cal.add(Calendar.MINUTE, reminderTime * -1);
		
		long alarmTime = cal.getTimeInMillis();
		
		// An alarm time exactly equal to now is still accepted.
		if (timeNow > alarmTime)
		{
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.error)
			.setMessage(R.string.error_past_time)
			.setPositiveButton(R.string.OK, null)
			.show();	
		}
		else
		{					
			if (alarmManager == null)
				alarmManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);

			// RTC_WAKEUP takes alarmTime as wall-clock milliseconds and can wake the device.
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, appIntent);
			
			TrainDatabase db = new TrainDatabase();
			db.Open(getActivity(), true);
			// Stores the same _id and alarmTime that were given to the alarm.
			db.addReminder(new Reminder(_id, stationName, destination, this.timeString, time, alarmTime));
			db.Close();
				
			Toast.makeText(getActivity(), "Reminder Set", Toast.LENGTH_LONG).show();
			// Dismissed only on success. After the past-time error, the list stays open so another
			// choice can be made.
			dismiss();
		}		
	}
	
	TimePickerDialog.OnTimeSetListener customReminderEvent = 
			 new TimePickerDialog.OnTimeSetListener() 
	{
	    @Override
	    public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
	    {
	    	// For example, a picked 1:30 becomes 90 minutes before departure.
	    	int minutes = (hourOfDay * 60) + minute;
	    	
	    	setReminder(minutes);
	    }
	};	
	
	class ListViewListener implements AdapterView.OnItemClickListener 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{  			
			// Positions 0 to 3 map to reminder times 1 to 4, which are read again from AppData at
			// tap time.
			if (position == 0)
			{
				setReminder(AppData.getReminderTime1(getActivity()));
			}
			else if (position == 1)
			{
				setReminder(AppData.getReminderTime2(getActivity()));
			}
			else if (position == 2)
			{
				setReminder(AppData.getReminderTime3(getActivity()));
			}
			else if (position == 3)
			{
				setReminder(AppData.getReminderTime4(getActivity()));
			}
			else if (position == 4)
			{		
				// The arguments set the picker to open at 0 hours and 0 minutes in 24-hour mode,
				// because the value is a duration rather than a time of day.
				TimePickerDialog customReminder = new TimePickerDialog(getActivity(), 
						customReminderEvent, 0, 0, true);

				// A centred white title view replaces the picker's default title.
				TextView title = new TextView(getActivity());
				title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				title.setGravity(Gravity.CENTER);
				title.setTextSize(20);
				title.setTextColor(Color.WHITE);
				title.setPadding(0, 8, 0, 0);
				title.setText(R.string.reminder_custom);

				customReminder.setCustomTitle(title); 
				customReminder.show();
			}
        }
    }   
}
