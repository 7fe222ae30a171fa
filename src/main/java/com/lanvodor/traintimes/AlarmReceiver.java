/*
 * Turns a scheduled reminder alarm into either a notification or the AlarmActivity screen.
 * getPendingIntent packs the reminder details into a one-shot broadcast keyed by reminder id,
 * which callers hand to AlarmManager. When that broadcast fires, onReceive unpacks the same extras
 * and deletes the reminder row from TrainDatabase. Then, depending on the user's setting, it
 * either posts a notification whose tap opens AlarmActivity silently, or starts AlarmActivity
 * directly with sound.
 */
package com.lanvodor.traintimes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.data.TrainDatabase;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver
{	
	/**
	 * One id serves every reminder notification, so a newer reminder replaces the one showing and
	 * AlarmActivity can cancel it without knowing which reminder it was.
	 */
	public static final int TRAIN_TRAPPER_ID = 1337;
	
	public static PendingIntent getPendingIntent(Context context, String destination, String stationName, int time, String timeString, int reminderId)
	{
		Intent i = new Intent(context, AlarmReceiver.class);
		i.putExtra("destination", destination);
		i.putExtra("station_name", stationName);
		i.putExtra("time", time);
		i.putExtra("time_string", timeString);
		i.putExtra("reminder_id", reminderId);
		
		// Using the reminder id as request code keeps each reminder's PendingIntent separate;
		// intents that differ only in extras would otherwise match and share one.
		return PendingIntent.getBroadcast(context, reminderId, i, PendingIntent.FLAG_ONE_SHOT);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		String destination = extras.getString("destination");
		String stationName = extras.getString("station_name");
		String timeString = extras.getString("time_string");
		int time = extras.getInt("time");
		int reminderId = extras.getInt("reminder_id");
				
		TrainDatabase tdb = new TrainDatabase();
		tdb.Open(context, true);
		// The row is removed as soon as the alarm fires; a snooze in AlarmActivity stores it
		// again.
		tdb.removeReminder(reminderId);
		tdb.Close();
		
		String title = timeString + " " + destination + " train reminder ";
		String info = "Catch the " + destination + " train from " + stationName + " at " + timeString;
		
		Calendar cal = Calendar.getInstance();
		Intent pendingIntentIntent = new Intent(context, AlarmActivity.class);
		pendingIntentIntent.putExtra("destination", destination);
		pendingIntentIntent.putExtra("station_name", stationName);
		pendingIntentIntent.putExtra("time", time);
		pendingIntentIntent.putExtra("time_string", timeString);
		// No sound when opened from the notification, because the notification itself already
		// alerts with the default sound and vibration.
		pendingIntentIntent.putExtra("play_sound", false);
		pendingIntentIntent.putExtra("reminder_id", reminderId);
		
		if (AppData.getReminderAsNotification(context))
		{
			PendingIntent appIntent = PendingIntent.getActivity(context, reminderId, pendingIntentIntent, PendingIntent.FLAG_ONE_SHOT);
			setNotification(appIntent, context, title, info, cal.getTimeInMillis());
		}
		else
		{
			Intent activityIntent = new Intent(context, AlarmActivity.class);
			activityIntent.putExtra("destination", destination);
			activityIntent.putExtra("station_name", stationName);
			activityIntent.putExtra("time", time);
			activityIntent.putExtra("time_string", timeString);
			activityIntent.putExtra("play_sound", true);
			activityIntent.putExtra("reminder_id", reminderId);
			// This flag is needed to start an activity from a receiver's context, which has no
			// task of its own.
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(activityIntent);
		}			
	}
			
	public void setNotification(PendingIntent pendingIntent, Context context, String title, String info, long when)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_home, title, when);
		notification.setLatestEventInfo(context, title, info, pendingIntent);
		// DEFAULT_ALL adds the default sound, vibration and lights.
		notification.defaults |= Notification.DEFAULT_ALL;
		notificationManager.notify(TRAIN_TRAPPER_ID, notification); 
	}
		
}
