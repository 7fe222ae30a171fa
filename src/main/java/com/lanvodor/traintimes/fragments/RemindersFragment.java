/*
 * Lists the user's saved reminders and deletes one after a yes/no confirmation when it is tapped.
 * Every onResume reloads the list from TrainDatabase, opening and closing the database around the
 * read. Deleting cancels the reminder's alarm through AlarmManager, removes its database row, and
 * then reloads the list. loadReminders uses the adapter, views and database created in
 * onCreateView, so it needs onCreateView to have built the layout.
 */
package com.lanvodor.traintimes.fragments;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvodor.traintimes.AlarmReceiver;
import com.lanvodor.traintimes.R;
import com.lanvodor.traintimes.adapters.ReminderAdapter;
import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.entities.Reminder;

import java.util.ArrayList;

public class RemindersFragment extends Fragment {
	public static final String TAG = RemindersFragment.class.getSimpleName();
	TextView lblNoReminders;
	ListView lstReminders;
	private final String REMINDERS = "REMINDERS";
	/**
	 * Holds the tapped reminder until the dialog's Yes handler runs; it is a field so that
	 * listener can reach it.
	 */
	Reminder reminderToRemove;
	ReminderAdapter reminderAdapter;
	TrainDatabase db;
	
	public static RemindersFragment createInstance() {
		return new RemindersFragment();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout;
		if (container == null) {
			// Without a containing frame there is no UI to display.
			layout = null;
		} else {
			layout = inflater.inflate(R.layout.fragment_reminders, container, false);
			lstReminders = (ListView) layout.findViewById(R.id.lstReminders);
			lblNoReminders = (TextView) layout.findViewById(R.id.lblNoReminders);
			lstReminders.setOnItemClickListener(new ReminderClickListener());
			// One database object per view; each use opens and closes it around a single call.
			db = new TrainDatabase();
			// The adapter starts empty and is filled by loadReminders on resume.
			ArrayList<Reminder> reminders = new ArrayList<Reminder>();
			reminderAdapter = new ReminderAdapter(getActivity(), 
												  R.layout.row_line, 
												  reminders, 
												  AppData.getTimeFormat(getActivity()),
												  AppData.getAppSkin(getActivity()));			
			lstReminders.setAdapter(reminderAdapter);
		}
		return layout;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		loadReminders();
	}
	
	private void loadReminders() {
		// Clearing first keeps a reload from appending duplicates of rows that are already shown.
		reminderAdapter.clear();
		
		db.Open(getActivity(), false);
		ArrayList<Reminder> results = db.getReminders();
		db.Close();		
		for(int i = 0; i < results.size(); i++){
			Reminder reminder = results.get(i);
			// Null entries from the query are skipped.
			if(reminder != null) {
				reminderAdapter.add(reminder);
			}
		}
		reminderAdapter.notifyDataSetChanged();

		// The "no reminders" label goes by the raw result count, so null entries still count as
		// reminders here.
		if(results.size() == 0) {
			lblNoReminders.setVisibility(View.VISIBLE);
		}else {
			lblNoReminders.setVisibility(View.GONE);
		}
	}
	
	private void removeReminder(Reminder reminder){
		// AlarmManager.cancel removes alarms whose intent matches this one, so the PendingIntent
		// is rebuilt from the reminder's own fields, including its ID.
		PendingIntent appIntent = AlarmReceiver.getPendingIntent(getActivity(), 
				 reminder.getDestination(), 
				 reminder.getStationName(), 
				 reminder.getTime(), 
				 reminder.getTimeString(), 
				 reminder.getID());
		AlarmManager alarmManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(appIntent);
		db.Open(getActivity(), true);
		// The row is removed by ID after the alarm is cancelled.
		db.removeReminder(reminder.getID());
		db.Close();
	} 
	
	class ReminderClickListener implements android.widget.AdapterView.OnItemClickListener{
		public void onItemClick(AdapterView<?> av, View v, int position,
				long id) {
			// The item is taken by position when the tap happens; the dialog acts on that item
			// even if the list changes before it is answered.
			reminderToRemove = reminderAdapter.getItem(position);
			new AlertDialog.Builder( getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.confirm)
				.setMessage(R.string.reminder_delete)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeReminder(reminderToRemove);
						// Reloads so the list and the "no reminders" label match the database
						// after the delete.
						loadReminders();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
		}

	}
	
}
