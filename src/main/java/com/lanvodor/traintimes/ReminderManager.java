/*
 * Re-arms the stored reminder alarms after the device boots. On the boot-completed broadcast it
 * reads every reminder row from the train database and closes it. It then schedules one wake-up
 * alarm per reminder through AlarmManager, building each pending intent with AlarmReceiver. Any
 * other broadcast is only logged.
 */
package com.lanvodor.traintimes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.entities.Reminder;

import java.util.ArrayList;

public class ReminderManager extends BroadcastReceiver{
	TrainDatabase tdb;

	public static final String TAG = "TrainReminderManager";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			try
			{
				//-- reload reminders..
				tdb = new TrainDatabase();
				tdb.Open(context, false);
				ArrayList<Reminder> reminders = tdb.getReminders();
		        // The reminder list is already in memory, so the database can be closed before any
		        // alarm is scheduled.
		        tdb.Close();
		        
		        AlarmManager alarmMan = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		        
		        for(int i=0;i<reminders.size();i++)
		        {
		        	Reminder reminder = reminders.get(i);
		        	
		        	// Passes the ID stored with the reminder, which is the same ID setReminder in
		        	// SearchResultsActivity used when it first created this alarm.
		        	PendingIntent appIntent = AlarmReceiver.getPendingIntent(context, reminder.getDestination(), reminder.getStationName(), 
							reminder.getTime(), reminder.getTimeString(), reminder.getID());
		        	
		        	// getAlarmTime is an absolute wall-clock time in milliseconds, so no date
		        	// arithmetic is redone here.
		        	alarmMan.set(AlarmManager.RTC_WAKEUP, reminder.getAlarmTime(), appIntent);
		        }
			}
			catch(Exception ex)
			{
				// An exception at any point ends the whole loop, so any reminders after the
				// failing one are not re-armed; only the message is logged.
				Log.e(TAG, "Error loading reminders: " + ex.getMessage());
			}
		}
		else
		{
			Log.e(TAG, "Received unexpected intent " + intent.toString());
		}
	}

}
