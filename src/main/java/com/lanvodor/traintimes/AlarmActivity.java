/*
 * Shows a full-screen train reminder that AlarmReceiver launches in one of two ways: directly with
 * looping alarm sound, or later without sound when the user taps the reminder notification.
 * onCreate copies the reminder details from the launching intent's extras into fields, fills the
 * label and starts the ringtone when play_sound is true. Both button listeners then stop the
 * sound, cancel the reminder notification and finish. Snooze also re-arms the same reminder
 * through AlarmReceiver.getPendingIntent and writes it back to TrainDatabase, so the stored row
 * and the pending alarm stay paired until the receiver fires and removes the row again.
 */
package com.lanvodor.traintimes;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.entities.Reminder;

import java.util.Calendar;

public class AlarmActivity extends Activity
{
	Button btnDismiss;
	Button btnSnooze;
	TextView lblReminder;

	/**
	 * These values are kept after onCreate because the snooze listener rebuilds both the alarm and
	 * the database row from exactly them; reminderId is also the PendingIntent request code.
	 */
	String destination = "";
	String stationName = "";
	int reminderId = 0;
	String timeString;
	int time;
	
	boolean playSound = false;
	/**
	 * The player is only created when sound is requested, so it stays null otherwise and every
	 * stop or release below checks for null first.
	 */
	MediaPlayer player;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_alarm);

		lblReminder = (TextView) findViewById(R.id.lblReminder);
		btnDismiss = (Button) findViewById(R.id.btnDismiss);
		btnSnooze = (Button) findViewById(R.id.btnSnooze);
		
		btnDismiss.setOnClickListener(new DismissClickListener());
		btnSnooze.setOnClickListener(new SnoozeClickListener());

		if (getIntent() != null)
		{
			Bundle extras = getIntent().getExtras();
			destination = extras.getString("destination");
			stationName = extras.getString("station_name");
			timeString = extras.getString("time_string");
			time = extras.getInt("time");
			playSound = extras.getBoolean("play_sound");
			reminderId = extras.getInt("reminder_id");
			
			lblReminder.setText("Catch the " + destination + " train from " + stationName + " at " + timeString);
		}
				
		if (playSound)
		{
			try
			{
				Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

				player = new MediaPlayer();
			    player.setDataSource(this, alert);
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Sound starts only when the alarm stream volume is above zero; at zero the player
				// gets its data source but is never prepared or started.
				if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0)
				{
				    player.setAudioStreamType(AudioManager.STREAM_ALARM);
				    // Looping keeps the ringtone going until a button stops it or the activity is
				    // destroyed.
				    player.setLooping(true);
				    player.prepare();
				    player.start();
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		
		if (player != null && player.isPlaying())
		{
		     player.stop();
		}
		if (player != null)
		{
			player.release();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is consumed so the reminder can only be left through Dismiss or Snooze.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	return true;
	    }
	    else
	    {
	        return super.onKeyDown(keyCode, event);
	    }
	} 
	
	private void dismissNotification()
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// This uses the receiver's single fixed notification id, so the reminder notification is
		// removed whether or not the activity was opened from it.
		notificationManager.cancel(AlarmReceiver.TRAIN_TRAPPER_ID);
	}
	
	class DismissClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (player != null && player.isPlaying())
			{
			     player.stop();
			}
			dismissNotification();
			finish();
		}
	}


	class SnoozeClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (player != null && player.isPlaying())
			{
			     player.stop();
			}								
						
			Calendar cal = Calendar.getInstance();
			int snoozeTime = AppData.getSnoozeTime(getApplicationContext());
			// The snooze target is now plus the configured minutes, e.g. a snooze time of 10
			// pressed at 08:03 sets the alarm for 08:13.
			cal.add(Calendar.MINUTE, snoozeTime);

			PendingIntent appIntent = AlarmReceiver.getPendingIntent(AlarmActivity.this, destination, stationName, time, timeString, reminderId);
			long alarmTime = cal.getTimeInMillis();
			
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			// RTC_WAKEUP delivers the broadcast even while the device is asleep.
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, appIntent);

			TrainDatabase db = new TrainDatabase();
			db.Open(AlarmActivity.this, true);
			// The row is stored again because AlarmReceiver deletes it when the alarm fires; the
			// saved alarmTime is the new snoozed time.
			db.addReminder(new Reminder(reminderId, stationName, destination, timeString, time, alarmTime));
			db.Close();

			Toast.makeText(AlarmActivity.this, "Reminder Snoozed for " + snoozeTime + " minutes", Toast.LENGTH_LONG).show();			
			dismissNotification();
			
			finish();
		}
		
		
	}
	
	
}
