/*
 * Lists the next trains between two stations and lets the user set reminder alarms for them.
 * onCreate reads the station IDs, names, optional date and time from the extras. onPostCreate
 * creates the database, and restoreMe either restores saved results or records the search in
 * history and starts the SearchTrains background query, which fills trainAdapter. Long-pressing a
 * row offers four preset reminder offsets from AppData or a custom offset from a TimePickerDialog.
 * setReminder turns the train's departure into an absolute alarm time, schedules it, and stores a
 * Reminder row so ReminderManager can re-arm it after a reboot. Tapping a row opens
 * ServiceDetailsActivity with the whole list.
 */
package com.lanvodor.traintimes;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanvodor.traintimes.actionbar.ActionBarActivity;
import com.lanvodor.traintimes.adapters.SearchTrainAdapter;
import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.entities.Delay;
import com.lanvodor.traintimes.entities.Reminder;
import com.lanvodor.traintimes.entities.TrainTime;
import com.lanvodor.traintimes.os.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;

public class SearchResultsActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {
		
	/**
	 * Bundle key under which the current result list is saved and restored across recreation.
	 */
	private final String SEARCH_RESULTS = "SEARCH_RESULTS";
	
	ListView lstTrains;
	TextView lblFrom;
	TextView lblTo;
	SearchTrainAdapter trainAdapter;
	
	/**
	 * Search date; it defaults to now and is replaced by a "calDate" extra when one is given.
	 */
	Calendar calDate;
	int originID;
	int destinationID;
	/**
	 * Time passed to the search, or an empty string when the intent carries no "time" extra.
	 */
	String time;
	
	/**
	 * Created in onPostCreate and opened and closed around each use instead of being held open.
	 */
	TrainDatabase db;
	
	AlarmManager _alarmMan;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setShowMenu(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_results);
		
		lblFrom = (TextView)findViewById(R.id.lblFrom);
		lblTo = (TextView)findViewById(R.id.lblTo);
		lstTrains = (ListView)findViewById(R.id.lstTrains);
	
		Bundle extras = getIntent().getExtras();

    	// Bundle.getInt yields 0 for a missing key.
    	originID = extras.getInt("origin");
    	destinationID = extras.getInt("destination");
    	
    	calDate = Calendar.getInstance();
    	if(extras.containsKey("calDate"))
    		calDate = (Calendar)extras.getSerializable("calDate");
    	if(extras.containsKey("time"))
    		time = extras.getString("time");
    	else
    		time = "";
    	
    	lblFrom.setText(extras.getString("origin_name"));
    	lblTo.setText(extras.getString("destination_name"));
    	
    	lstTrains.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
    	{
    		@Override
    		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    		{
    			menu.setHeaderTitle("Reminder Options");
    			// Item IDs 0 to 3 carry the four preset offsets in minutes and 4 the custom
    			// option; onContextItemSelected matches on these same IDs.
    			menu.add(Menu.NONE, 0, Menu.NONE, AppData.getReminderTime1(getApplicationContext()) + " min Reminder");
    			menu.add(Menu.NONE, 1, Menu.NONE, AppData.getReminderTime2(getApplicationContext()) + " min Reminder");
    			menu.add(Menu.NONE, 2, Menu.NONE, AppData.getReminderTime3(getApplicationContext()) + " min Reminder");
    			menu.add(Menu.NONE, 3, Menu.NONE, AppData.getReminderTime4(getApplicationContext()) + " min Reminder");
    			menu.add(Menu.NONE, 4, Menu.NONE, "Custom Reminder");
    		}
    	});
    	
    	lstTrains.setOnItemClickListener(this);
	}
	
    @Override
    public void onPostCreate(Bundle savedInstanceState) 
    {
        super.onPostCreate(savedInstanceState);
        db = new TrainDatabase();
        // restoreMe runs here, after onCreate has found the list view, because it sets the adapter
        // on lstTrains.
        restoreMe(savedInstanceState);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {    	
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	
    	final int menuItemIndex = item.getItemId();
    	// The long-pressed row's position indexes straight into the adapter.
    	final TrainTime train = trainAdapter.getItem(info.position);
    	
    	if(menuItemIndex == 0)
    		setReminder(AppData.getReminderTime1(getApplicationContext()), train);
    	else if(menuItemIndex == 1)
    		setReminder(AppData.getReminderTime2(getApplicationContext()), train);
    	else if(menuItemIndex == 2)
    		setReminder(AppData.getReminderTime3(getApplicationContext()), train);
    	else if(menuItemIndex == 3)
    		setReminder(AppData.getReminderTime4(getApplicationContext()), train);
    	else if(menuItemIndex == 4)
    	{
    		// Kept in a field because the time-picker callback only receives hours and minutes,
    		// not the train.
    		reminderTrain = train;
    		// The picker opens at 0:00 in 24-hour mode, and the chosen value is read as a lead
    		// time rather than a clock time.
    		TimePickerDialog customReminder = new TimePickerDialog(this, customReminderEvent, 0, 0, true);
    		
    		TextView title = new TextView(this);
    		title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    		title.setGravity(Gravity.CENTER);
    		title.setTextSize(20);
    		title.setTextColor(Color.WHITE);
    		title.setPadding(0, 8, 0, 0);
    		title.setText(R.string.reminder_custom);
    		
    		customReminder.setCustomTitle(title);
    		customReminder.show();
    	}
    	
    	// Returns true for every item, including IDs outside 0 to 4.
    	return true;
    }
    
    TrainTime reminderTrain;
    TimePickerDialog.OnTimeSetListener customReminderEvent = new TimePickerDialog.OnTimeSetListener(){
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Converts the picked duration into minutes, e.g. 1 hour 15 gives 75 minutes before
			// departure.
			int minutes = hourOfDay * 60 + minute;
			setReminder(minutes, reminderTrain);
		}    	
    };
    
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops a running search when the activity goes away. A search that has begun closes the
		// database itself when its query ends.
		if(searchTrains != null && searchTrains.getStatus() != AsyncTask.Status.FINISHED)
			searchTrains.cancel(true);
		else
			db.Close();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Copies every adapter row into a parcelable list so the results survive recreation
		// without re-running the query.
		ArrayList<TrainTime> searchResults = new ArrayList<TrainTime>();
		
		for(int i = 0; i < trainAdapter.getCount(); i ++)
			searchResults.add(trainAdapter.getItem(i));

		outState.putParcelableArrayList(SEARCH_RESULTS, searchResults);
		
		super.onSaveInstanceState(outState);	
	}
	
	private void restoreMe(Bundle savedInstanceState) 
    {
		ArrayList<TrainTime> searchResults = new ArrayList<TrainTime>();
		
		// With saved state the list comes from the bundle, and no history entry is written.
		if(savedInstanceState != null)
			searchResults = savedInstanceState.getParcelableArrayList(SEARCH_RESULTS);
		else
		{
			// History is recorded only on a fresh start, so rotating the screen does not add the
			// same search again.
			db.Open(this, true);
			db.addHistory(originID, destinationID);
			db.Close();
		}
		
		trainAdapter = new SearchTrainAdapter(this, (R.layout.row_train_search), searchResults, true, AppData.getTimeFormat(getApplicationContext()));
		
		lstTrains.setAdapter(trainAdapter);
		
		// The query runs only when nothing was restored, so a restored empty list searches again.
		if(searchResults.size() == 0)
			searchTrains = new SearchTrains().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] {originID, destinationID});
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	private void setReminder(int reminderTime, TrainTime train)
	{
		// The ID is the current time in milliseconds cast to int. It is used both for the pending
		// intent and as the stored Reminder's key.
		int _id = (int) System.currentTimeMillis();
		
		PendingIntent appIntent = AlarmReceiver.getPendingIntent(this, train.getDestination(), train.getStationName(), 
				train.getTime(), train.getTimeString(AppData.getTimeFormat(getApplicationContext())), _id);
		
		// Format 2 is parsed as hour from characters 0 to 1 and minute from characters 3 to 4,
		// e.g. "07:45" gives 7 and 45.
		String timeString = train.getTimeString(2);
		int departHour = Integer.parseInt(timeString.substring(0, 2));
		int departMinute = Integer.parseInt(timeString.substring(3, 5));
		
		Calendar cal = Calendar.getInstance();
		// The current instant is captured before cal is modified, for the past-time check below.
		long timeNow = cal.getTimeInMillis();

		//-- set the date to the selected date..
		cal.set(Calendar.YEAR, calDate.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, calDate.get(Calendar.MONTH));
		cal.set(Calendar.DATE, calDate.get(Calendar.DATE));
		
		// At this point cal still holds the current hour. Departures before 04:00 searched after
		// 04:59 belong to the next day, e.g. a 00:30 train searched at 22:00 rolls to the
		// following date.
		if(departHour < 4 && cal.get(Calendar.HOUR_OF_DAY) > 4)
			cal.add(Calendar.DAY_OF_YEAR, 1);
		
		// Seconds are zeroed, but milliseconds keep whatever the current clock held.
		cal.set(Calendar.HOUR_OF_DAY, departHour);
		cal.set(Calendar.MINUTE, departMinute);
		cal.set(Calendar.SECOND, 0);
		
		// Trains of the next service day (2800 and up) are one more day ahead.
		if(train.getTime() >= 2800)
			cal.add(Calendar.DAY_OF_YEAR, 1);
		
		// Moves back by the lead time, e.g. an 08:10 departure with a 15 minute reminder gives
		// 07:55.
		cal.add(Calendar.MINUTE, (reminderTime * -1));
		
		long alarmTime = cal.getTimeInMillis();

		// An alarm that would already be in the past is refused with a dialog, and nothing is
		// scheduled or stored.
		if(timeNow > alarmTime)
		{
			//-- show error..
			new AlertDialog.Builder(this)
			.setTitle(R.string.error)
			.setMessage(R.string.error_past_time) 
			.setPositiveButton(R.string.OK, null)
			.show();
		}
		else
		{
			// AlarmManager is fetched on first use and then cached.
			if(_alarmMan == null)
				_alarmMan = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

			_alarmMan.set(AlarmManager.RTC_WAKEUP, alarmTime, appIntent);
			
			//-- list this alarm so we can see which is active
			db.Open(this, true);
			// Stores the same ID and absolute alarm time used for the alarm, which ReminderManager
			// later uses to rebuild the pending intent at boot.
			db.addReminder(new Reminder(_id, train.getStationName(), train.getDestination(), 
					train.getTimeString(AppData.getTimeFormat(getApplicationContext())), train.getTime(), alarmTime));
			db.Close();
			
			Toast.makeText(this, "Reminder Set", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.results_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}

	private boolean applyMenuChoice(MenuItem item){
		boolean result = false;
		switch (item.getItemId()){
			case android.R.id.home:
				this.finish();
				result = true;
				break;
			case R.id.menu_refresh:
				// Refresh runs on AsyncTask's default executor rather than the thread pool used in
				// restoreMe. It replaces searchTrains, so onDestroy acts on the latest search.
				searchTrains = new SearchTrains().execute(new Integer[] {originID, destinationID});
				result = true;
				break;
		}
		
		return result;
	}
	
	/**
	 * The latest search task, held so that onDestroy can tell whether a query is still running.
	 */
	AsyncTask<Integer, Void, TrainTime[]> searchTrains;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TrainTime selectedTrain = trainAdapter.getItem(position);
		
		ArrayList<TrainTime> trains = new ArrayList<TrainTime>();
		
		for(int i = 0; i < trainAdapter.getCount(); i++)
			trains.add(trainAdapter.getItem(i));
		
		//-- show service details
		Intent showDetails = ServiceDetailsActivity.getStartIntent(this, selectedTrain, position, 
				trains, new ArrayList<Delay>(), db.lines);
       	startActivity(showDetails);
	}
	
	class SearchTrains extends AsyncTask<Integer, Void, TrainTime[]>
	{
		LinearLayout pnlLoading;

		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread, so the old rows are cleared and the loading panel shown
			// before the background query starts.
			trainAdapter.clear();
			
			pnlLoading = (LinearLayout)SearchResultsActivity.this.findViewById(R.id.pnlLoading);
			pnlLoading.setVisibility(View.VISIBLE);
			lstTrains.setVisibility(View.GONE);
			
			getActionBarHelper().setRefreshActionItemState(true);

		}

		@Override
		protected TrainTime[] doInBackground(Integer... stations) {

			int origin = stations[0];
			int destination = stations[1];
			
			// The database is opened and closed on the background thread around the single query.
			db.Open(SearchResultsActivity.this, false);
			// The date is cloned so searchNextTrains gets its own copy and cannot change calDate.
			TrainTime[] trains = db.searchNextTrains(origin, destination, time, (Calendar)calDate.clone(), 
					AppData.getTimeBuffer(getApplicationContext()), AppData.getHideConnectingTrains(getApplicationContext()));
			db.Close();
			
			return trains;
		}

		@Override
		protected void onPostExecute(TrainTime[] result) {
			
			pnlLoading.setVisibility(View.GONE);
			lstTrains.setVisibility(View.VISIBLE);
			
			getActionBarHelper().setRefreshActionItemState(false);
			
			// Null entries in the result array are skipped.
			for(int i = 0; i < result.length; i++)
			{
				TrainTime train = result[i];
				
				if(train != null)
				{
					trainAdapter.add(train);
					
					trainAdapter.notifyDataSetChanged();
				}
			}	
			
			// An empty adapter after the loop, including a result with only null entries, brings
			// up the no-results dialog.
			if(trainAdapter.getCount() == 0)
			{
				new AlertDialog.Builder(SearchResultsActivity.this).setMessage("There are no results for your query")
				.setTitle("Search")
				.setPositiveButton("OK", null)
				.setCancelable(true)
				.show();
			}
		}
	};
}
