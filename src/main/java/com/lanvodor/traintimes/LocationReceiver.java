/*
 * Keeps a next-train notification up to date while the device is inside a station geofence, driven
 * entirely by broadcasts to this receiver. A geofence entry picks the station, posts an alerting
 * notification and arms a one-minute alarm. Each alarm broadcast rebuilds the notification
 * silently and arms the next, so the text refreshes every minute. Leaving the geofence, swiping
 * the notification away, or processUpdates being false ends the chain by cancelling the alarm.
 * Because a new receiver object handles each broadcast, the station and the running flag live in
 * static fields that persist only within the app process.
 */
package com.lanvodor.traintimes;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.entities.Station;
import com.lanvodor.traintimes.entities.TrainTime;
import com.lanvodor.traintimes.entities.TrainTimeComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class LocationReceiver extends BroadcastReceiver
{	
	public static final int LOCATION_NOTIFICATION_ID = 5318008;

	/**
	 * This flag is true from when a minute alarm is armed until a notification or alarm is
	 * cleared; an Update broadcast arriving while it is false tears everything down instead of
	 * refreshing.
	 */
	public static boolean processUpdates = false;
	public static int currentStationID = 0;
	
	public static PendingIntent getPendingIntent(Context context)
	{
		Intent i = new Intent(context, LocationReceiver.class);
		// Request codes 0, 1 and 2 keep the geofence, minute-alarm and delete PendingIntents
		// apart. The intents differ only in extras, which Intent matching ignores, so with one
		// shared code FLAG_UPDATE_CURRENT would merge them into one.
		return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static PendingIntent getAlarmIntent(Context context)
	{
		Intent i = new Intent(context, LocationReceiver.class);
		i.putExtra("Update", true);		
		return PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static PendingIntent getDeleteIntent(Context context)
	{
		Intent i = new Intent(context, LocationReceiver.class);
		i.putExtra("Delete", true);		
		return PendingIntent.getBroadcast(context, 2, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// When proximity notifications are off, every broadcast is ignored, so an already armed
		// alarm fires without arming another.
		if (AppData.getProximityNotifications(context))
		{
			if (intent.hasExtra("Delete"))
			{
				clearUpdates(context);
			}
			else if (intent.hasExtra("Update"))
			{
				if (processUpdates)
				{
					createNotification(context, currentStationID, false);
				}
				else
				{
					clearNotification(context);
					clearUpdates(context);
				}
			}
			else
			{
				if (LocationClient.hasError(intent))
				{
					int errorCode = LocationClient.getErrorCode(intent);
					Log.e("ReceiveTransitionsIntentService", "Location Services error: "	+ Integer.toString(errorCode));
				}
				else
				{
					int transitionType = LocationClient.getGeofenceTransition(intent);
					if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER)
					{
						// 2 hour grace period between notifications
						long lastNotification = AppData.getLastProximityNotificationTime(context);
						long difference = System.currentTimeMillis() - lastNotification;
						// The limit is 2 × 60 × 60 × 1000 = 7,200,000 ms, so an entry 90 minutes
						// after the last notification is ignored and one at 121 minutes goes
						// through.
						if (difference < (2 * 60 * 60 * 1000))
						{
							return;
						}
						
						List<Geofence> triggerList = LocationClient.getTriggeringGeofences(intent);

						if (triggerList == null || triggerList.size() == 0)
						{
							return;
						}
						
						// Only the first triggering geofence is used when several fire together.
						Geofence fence = triggerList.get(0);
						
						// extract the ID number
						String requestID = fence.getRequestId().substring(20);
						int stationID = Integer.parseInt(requestID);					

						// A station id of 0 is skipped, leaving the notification and the
						// grace-period timestamp untouched.
						if (stationID != 0)
						{
							currentStationID = stationID;
							createNotification(context, stationID, true);
							// The timestamp is recorded only here, on an alerting entry
							// notification, never on the silent minute refreshes.
							AppData.setLastProximityNotificationTime(context, System.currentTimeMillis());
						}
					}
					else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT)
					{
						clearNotification(context);
						clearUpdates(context);
					}
				}
			}
		}
	}

	private void createNotification(Context context, int stationID, boolean notify)
	{
		TrainDatabase tdb = new TrainDatabase();
		
		try
		{
			tdb.Open(context, true);
		}
		catch (SQLiteDatabaseLockedException e)
		{
			// The database is in use, so wait briefly and try again
			try
			{
				Thread.sleep(50);
				tdb.Open(context, true);
			}
			catch (Exception e2)
			{
				// If it fails, we have to give up
				return;
			}
			
		}
		catch (Exception e)
		{
			// For some other error just give up
			return;
		}
				
		Station station = tdb.getStation(stationID);

		ArrayList<TrainTime> trains = new ArrayList<TrainTime>();
		
		int[] lineIDs = tdb.getStationLines(station.getID());
		boolean foundFavourites = false;
		// Trains come from favourite lines only when the station has at least one; otherwise every
		// line at the station is used.
		for(int lineID : lineIDs)
		{
			if (tdb.getLine(lineID).isFavourite())
			{
				foundFavourites = true;
				trains.addAll(tdb.getStationTimes(station.getID(), lineID, 1, station.Inbound(), station.Outbound(), -1, false, null));
			}
		}
		if (!foundFavourites)
		{
			for(int lineID : lineIDs)
			{
				trains.addAll(tdb.getStationTimes(station.getID(), lineID, 1, station.Inbound(), station.Outbound(), -1, false, null));			
			}
		}
		
		tdb.Close();
		
		// With no trains nothing is posted and no minute alarm is armed, so the refresh chain
		// stops here.
		if (trains.size() == 0)
			return;
		
		if (trains.size() > 1)
		{
			// TrainTimeComparator decides which train counts as next; the first one after sorting
			// is shown.
			Collections.sort(trains, new TrainTimeComparator());
		}
		
		TrainTime train = trains.get(0);
		
		int timeFormat = AppData.getTimeFormat(context);
		int minsDifference = train.getMinsDifference(0);
		String timeString = train.getTimeString(timeFormat);
		// For example, 1 gives "Next train in 1 min" and 7 gives "Next train in 7 mins".
		String title = "Next train in " + minsDifference + (minsDifference == 1 ? " min" : " mins");
		String info = timeString + " " + train.getDestination() + " from " + station.getName();
		Calendar cal = Calendar.getInstance();
		setNotification(context, title, info, cal.getTimeInMillis(), notify, stationID);
		setMinuteAlarm(context, stationID);
	}
			
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setNotification(Context context, String title, String info, long when, boolean notify, int stationID)
	{
		PendingIntent pendingIntent;

		pendingIntent = PendingIntent.getActivity(context, 5, new Intent(context, StationTimes.class), PendingIntent.FLAG_ONE_SHOT);		

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification;

		// Up to API 15 the older Notification constructor and setLatestEventInfo are used; newer
		// releases use Notification.Builder.build, which needs API 16.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			notification = new Notification(R.drawable.ic_home, title, when);
			notification.setLatestEventInfo(context, title, info, pendingIntent);	
			if (notify)
			{
				// notify is true only for the geofence entry, so the minute refreshes change the
				// text without sound or vibration.
				notification.defaults |= Notification.DEFAULT_ALL;
			}			
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// Swiping the notification away sends the Delete broadcast, which cancels the minute
			// alarm.
			notification.deleteIntent = getDeleteIntent(context);
		}
		else
		{
			Notification.Builder builder = new Notification.Builder(context)
				.setContentTitle(title)
				.setContentText(info)
				.setSmallIcon(R.drawable.ic_home)
				.setAutoCancel(true)
				.setDeleteIntent(getDeleteIntent(context))
				.setDefaults(notify ? Notification.DEFAULT_ALL : 0)
				.setWhen(when)
				.setContentIntent(pendingIntent);
			
			notification = builder.build();
		}

		// The fixed id makes each refresh replace the previous notification rather than stack a
		// new one.
		notificationManager.notify(LOCATION_NOTIFICATION_ID, notification); 
	}
	
	private void setMinuteAlarm(Context context, int stationID)
	{
		processUpdates = true;

		Calendar cal = Calendar.getInstance();
		// This aligns the next refresh to the start of a minute: at 10:15:42 the alarm is set for
		// 10:16:00.
		cal.set(Calendar.SECOND, 0);
		cal.add(Calendar.MINUTE, 1);

		PendingIntent appIntent = getAlarmIntent(context);
		
		long alarmTime = cal.getTimeInMillis();
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake a sleeping device; the refresh runs the next time the device is awake.
		alarmManager.set(AlarmManager.RTC, alarmTime, appIntent);
	}
	
	public void clearNotification(Context context)
	{
		processUpdates = false;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(LOCATION_NOTIFICATION_ID);
	}
	
	public void clearUpdates(Context context)
	{
		processUpdates = false;

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancels the alarm whose PendingIntent matches getAlarmIntent, that is, the pending
		// minute refresh.
		alarmManager.cancel(getAlarmIntent(context));		
	}
	
}
