/*
 * Shows a swipeable pager of service details over a list of trains, opened at the row the user
 * tapped. getStartIntent packs the selected train, its position, and the train, delay and line
 * lists as extras; onCreate unpacks them and builds a DetailsFragmentAdapter from the three lists.
 * The activity owns one TrainDatabase, exposed through getTrainDatabase, which is opened in
 * onCreate and onResume and closed in onPause. The search key and the search menu item both start
 * SearchEntryActivity with the current station as origin.
 */
package com.lanvodor.traintimes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.lanvodor.traintimes.actionbar.ActionBarActivity;
import com.lanvodor.traintimes.adapters.DetailsFragmentAdapter;
import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.entities.Delay;
import com.lanvodor.traintimes.entities.Line;
import com.lanvodor.traintimes.entities.TrainTime;

import java.util.ArrayList;

public class ServiceDetailsActivity extends ActionBarActivity{
	
	/**
	 * The train that was tapped; it supplies the title and the station ID for searches.
	 */
	TrainTime train;
	/**
	 * Page to show on open, taken from the extras or from saved state after recreation.
	 */
	int selectedIndex;
	
	TrainDatabase db;
	
	ViewPager _pager;
	DetailsFragmentAdapter pagerAdapter;
	
	ArrayList<TrainTime> trains;
	ArrayList<Delay> delays;
	ArrayList<Line> lines;
	
	public static Intent getStartIntent(Context context, TrainTime selectedService, int position,
			ArrayList<TrainTime> trains, ArrayList<Delay> delays, ArrayList<Line> lines)
	{
		// Every extra set here is read back under the same key in onCreate.
		Intent showDetails = new Intent(context, ServiceDetailsActivity.class);
       	showDetails.putExtra("train", selectedService);
       	showDetails.putExtra("selected_index", position);
       	showDetails.putExtra("train_array", trains);
       	showDetails.putExtra("delay_array", delays);
       	showDetails.putExtra("lines_array", lines);
       	
       	return showDetails;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setShowMenu(false);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_details);
		
		Bundle extras = getIntent().getExtras();
		
		train = extras.getParcelable("train");
		selectedIndex = extras.getInt("selected_index");
		trains = extras.getParcelableArrayList("train_array");
		delays = extras.getParcelableArrayList("delay_array");
		lines = extras.getParcelableArrayList("lines_array");
		
		// The title is taken from the selected train's station name.
		setTitle(train.getStationName() + " Station");
		
		db = new TrainDatabase();
        // onResume, which follows onCreate, calls Open again.
        db.Open(this, false);
		
		pagerAdapter = new DetailsFragmentAdapter(getSupportFragmentManager(), trains, delays, lines);
		_pager = (ViewPager)findViewById(R.id.viewpager);
		_pager.setAdapter(pagerAdapter);
		
		// After recreation the saved index replaces the one from the intent.
		if(savedInstanceState != null)
			selectedIndex = savedInstanceState.getInt("selectedIndex");
		
		// false jumps straight to the page without a scroll animation.
		_pager.setCurrentItem(selectedIndex, false);

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putInt("selectedIndex", selectedIndex);
	}
	
	/**
	 * Returns the activity's database, which is closed between onPause and the next onResume.
	 */
	public TrainDatabase getTrainDatabase()
	{
		return db;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Reopens the database that onPause closed.
		db.Open(this, false);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The database is closed whenever the activity leaves the foreground.
		db.Close(); 
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		//-- handle search button
		if(keyCode == KeyEvent.KEYCODE_SEARCH)
    	{
    		// The search key is consumed here and never reaches the base class.
    		Intent searchIntent = new Intent(this, SearchEntryActivity.class);
        	// Passes the station ID as the origin extra.
        	searchIntent.putExtra("origin", train.getStationID());
        	startActivity(searchIntent);
        	
        	return true;
    	}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.details_menu, menu);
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
					// Home starts the StationTimes screen instead of just finishing this activity.
					startActivity(StationTimes.getStartIntent(this));
					result = true;
					break;
				case R.id.menu_search:
					// Same action as the search key: a new search is started with this station as
					// origin.
					Intent searchIntent = new Intent(this, SearchEntryActivity.class);
	            	searchIntent.putExtra("origin", train.getStationID());
	            	startActivity(searchIntent);
					result = true;
					break;
			}
			return result;
		}
}
