/*
 * Builds a train search from an origin and destination station, a departure date and time, and a
 * sliding drawer of past searches. Stations come from selector dialogs, which can instead pick the
 * station nearest the device's last known location. Dates and times come from picker dialogs. The
 * search button or a history row leads to runSearch, which resolves both names to stations and
 * starts the results activity. The TrainDatabase in db is shared by every handler and is opened
 * and closed around each history read or write. onCreateView must run before restoreMe and the
 * setters, because they write into the buttons it looks up.
 */
package com.lanvodor.traintimes.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TimePicker;

import com.lanvodor.traintimes.R;
import com.lanvodor.traintimes.SearchEntryActivity;
import com.lanvodor.traintimes.SearchResultsActivity;
import com.lanvodor.traintimes.adapters.HistoryAdapter;
import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.dialogs.StationSelectorDialog;
import com.lanvodor.traintimes.entities.SearchHistory;
import com.lanvodor.traintimes.entities.Station;
import com.lanvodor.traintimes.entities.TrainTime;

import java.util.Calendar;
import java.util.Date;

public class SearchFragment extends Fragment
{

	public static final String TAG = SearchFragment.class.getSimpleName();
	
	/**
	 * Set in onAttach by casting the host, so the fragment only works inside a
	 * SearchEntryActivity; any other host throws ClassCastException there.
	 */
	SearchEntryActivity activity;	
	
	Button btnOrigin, btnDestination, btnTime, btnDate, btnSearch;
	/**
	 * Holds the chosen time as hours*100+minutes in decimal text; it stays empty until a time is
	 * picked or restored, and is sent unchanged as the "time" extra.
	 */
	String timeSelection = "";
	/**
	 * Null until chosen; the search button does nothing while either one is null.
	 */
	Station origin, destination;
	TrainDatabase db;
	/**
	 * Preset station IDs from getInstance, read only when there is no saved state; 0 means no
	 * preset, and restoreMe then leaves that button alone.
	 */
	int originID, destinationID;
	LocationManager locationManager;	
	SlidingDrawer sldHistory;
	ListView lstHistory;	
	HistoryAdapter historyAdapter;

    /**
     * Each holds the dialog most recently shown, so its OK listener can read that dialog's
     * selection.
     */
    StationSelectorDialog originSelector;
    StationSelectorDialog destinationSelector;
	
	/**
	 * Bundle keys shared by onSaveInstanceState and restoreMe.
	 */
	private final String TIME_SELECTION ="TIME_SELECTION";
	private final String DATE_AND_TIME = "DATE_AND_TIME";
	private final String DATE = "DATE";
	private final String TIME = "TIME";
	private final String ORIGIN = "ORIGIN";
	private final String DESTINATION = "DESTINATION";	
	
	
	/**
	 * Starts at the current moment; the picker dialogs open on its fields and write back into it,
	 * and the whole calendar goes with the search.
	 */
	Calendar dateAndTime = Calendar.getInstance();	
	
	/**
	 * The IDs are plain fields, not fragment arguments, so a fragment re-created by the system
	 * starts with 0 for both and relies on its saved Bundle instead.
	 */
	public static SearchFragment getInstance(int originID, int destinationID)
	{
		SearchFragment frag = new SearchFragment();
		frag.originID = originID;
		frag.destinationID = destinationID;
		return frag;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);               
    }
	
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);		
		this.activity = (SearchEntryActivity)activity;
	}

    /**
     * Lets the host consume the back key: it returns true only when the history drawer was open
     * and is now closing, otherwise false. The null check covers calls made before onCreateView.
     */
    public boolean HandleBackKey()
    {
        boolean result = false;
        if (sldHistory != null)
        {
            if(sldHistory.isOpened())
            {
                sldHistory.animateClose();
                result = true;
            }
        }
        return result;
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Stores the button labels as shown and the stations as parcels, beside the time text and
		// calendar; this reads btnTime and btnDate, so the view must already exist.
		outState.putString(TIME_SELECTION, timeSelection);
		outState.putSerializable(DATE_AND_TIME, dateAndTime);
		outState.putString(TIME, btnTime.getText().toString());
		outState.putString(DATE, btnDate.getText().toString());
		outState.putParcelable(ORIGIN, origin);
		outState.putParcelable(DESTINATION, destination);
    }
	
    private String getBestProvider(boolean enabledOnly)
    {  
      // Asks for a provider that needs neither altitude nor speed and allows no cost.
      Criteria whatIDesire = new Criteria();  
      whatIDesire.setAltitudeRequired(false);  
      whatIDesire.setCostAllowed(false);            
      whatIDesire.setSpeedRequired(false);  
        
      // With enabledOnly false the chosen provider may be switched off, and its last known
      // location can then be null.
      return locationManager.getBestProvider(whatIDesire, enabledOnly);   
    }
    
    public int getNearestStationID()
    {
    	// Takes the best provider whether or not it is enabled, then finds the station nearest
    	// that provider's last fix.
    	String provider = getBestProvider(false);
    	return getNearestStationID(provider);
    }
    
	private int getNearestStationID(String provider)
    {	
		// Only the cached fix is read and no new location request is made, so the result can be
		// stale.
		Location currentLocation = locationManager.getLastKnownLocation(provider);		
		if (currentLocation == null)	//no known location, fall back to a fixed one
		{
			currentLocation = new Location("TEST");
			currentLocation.setLongitude(144.967217);
			currentLocation.setLatitude(-37.817785);				
		}
    	return getNearestStationID(currentLocation);
    }
    
    /**
     * Linear scan over db.stations keeping the smallest distance, in metres truncated to int. Ties
     * keep the earlier station because the test is strict: distances 1200.7, 850.2 and 850.9
     * become 1200, 850 and 850, so the second station wins. An empty station list returns 0.
     */
    private int getNearestStationID(Location currentLocation)
    {
		int closestID = 0;
		int closestDistance = Integer.MAX_VALUE; //big number to start

		int distance;

		for (int i=0; i < db.stations.size(); i++)
		{			
			distance = (int) currentLocation.distanceTo(db.stations.get(i).getLocation());
				
			if (distance < closestDistance)
			{
				closestID = db.stations.get(i).getID();
				closestDistance = distance;
			}
				
		}
		return closestID;    	
    }

    /**
     * With saved state, everything comes from the Bundle; otherwise only the preset IDs apply, and
     * the date and time buttons keep their layout text. A null parcel makes the field null but
     * leaves the button label unchanged, because the setters skip null.
     */
    private void restoreMe(Bundle state)
    {
        if (state!=null)
        {
            timeSelection = state.getString(TIME_SELECTION);
            dateAndTime = (Calendar)state.getSerializable(DATE_AND_TIME);
            btnTime.setText(state.getString(TIME));
            btnDate.setText(state.getString(DATE));
            setOrigin((Station) state.getParcelable(ORIGIN));
            setDestination((Station)state.getParcelable(DESTINATION));

        } else
        {
            if (originID != 0) setOrigin(originID);
            if (destinationID != 0) setDestination(destinationID);
        }
    }
	
	public void setOrigin(int stationID)
	{
        // If the lookup gives null, origin becomes null while the button keeps its old label.
        setOrigin(db.getStation(stationID));
	}
    public void setOrigin(Station station)
    {
        origin = station;
        if (origin != null) btnOrigin.setText(origin.getName());
    }
    public void setDestination(int stationID)
    {
        setDestination(db.getStation(stationID));
    }
    public void setDestination(Station station)
    {
        destination = station;
        if (destination != null)  btnDestination.setText(destination.getName());
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) 
    {
           // The views are looked up first because restoreMe, at the end, writes into the buttons.
           View v= inflater.inflate(R.layout.fragment_search, container, false);	           
           
           btnOrigin = (Button) v.findViewById(R.id.btnOrigin);
   		   btnDestination = (Button) v.findViewById(R.id.btnDestination);
   		   btnSearch = (Button) v.findViewById(R.id.btnSearch);
   		   btnDate = (Button) v.findViewById(R.id.btnDate);
   		   btnTime = (Button) v.findViewById(R.id.btnTime);   	 
   		   lstHistory = (ListView) v.findViewById(R.id.lstHistory);   	
   		   sldHistory = (SlidingDrawer) v.findViewById(R.id.sldHistory);
           		   
   		   btnSearch.setOnClickListener(new SearchButtonListener());      		   
   		   btnDate.setOnClickListener(new DateButtonListener());
   		   btnTime.setOnClickListener(new TimeButtonListener());   		   
   		   
   		   // db is created here, before restoreMe, whose setOrigin(int) and setDestination(int)
   		   // look stations up through it.
   		   db = new TrainDatabase();
   		   db.Open(activity, false);
   		   db.Close();
   		   
   		   btnOrigin.setOnClickListener(new OriginClickListener());
   		   btnDestination.setOnClickListener(new DestinationClickListener());
   		      			
   		   // Must be set before the selector dialogs can ask for the nearest station.
   		   locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
               
   		   // restore saved instance state
           restoreMe(savedInstanceState);   		   
           
           return v;
    }
        
    /**
     * Public so the host can call it; clears the stored history, then rebuilds the list so the
     * drawer empties.
     */
    public void ClearHistory()
    {
    	db.Open(activity, true);
		db.clearHistory();
		db.Close();
		
    	updateHistoryList(); 		
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebuilds the history list on every resume so changes made while paused show up.
        updateHistoryList(); 
    }
    
    @Override
    public void onPause()
    {
        super.onPause();	
    }

    /**
     * Replaces the adapter with a new one over the current db.getHistory result and reattaches the
     * row, spinner and favourite listeners each time; every history change below ends by calling
     * this.
     */
    private void updateHistoryList()
    {
    	db.Open(activity, false);
		historyAdapter = new HistoryAdapter(activity, R.layout.row_history, db.getHistory());
		db.Close();
    	lstHistory.setAdapter(historyAdapter);		
		historyAdapter.setOnItemClickListener(new ListViewListener());
		
		historyAdapter.setSpinnerClickListener(new SpinnerClickListener());
		historyAdapter.setFavouriteClickListener(new FavouriteClickListener());
    }
    
    private class SearchButtonListener implements View.OnClickListener 
    {public void onClick(View v) 
    		{ 
    			// A tap is ignored until both stations are chosen.
    			if ((origin != null) && (destination != null))
    			{
    			runSearch(origin.getName(), destination.getName());	
    			}
    		}
    }
    
    /**
     * Looks both stations up again by name, so history rows, which supply only names, share this
     * path. Nothing happens if either name has no station. The extras carry both IDs and names,
     * the time text and the calendar as a Serializable.
     */
    private void runSearch(String origin_name, String destination_name)
    {
        Station originStation = db.getStation(origin_name);
        Station destinationStation = db.getStation(destination_name);
        if ((originStation != null) && (destinationStation != null))
		{
		    Intent showDetails = new Intent(activity, SearchResultsActivity.class);
		    showDetails.putExtra("origin", originStation.getID());
		    showDetails.putExtra("destination", destinationStation.getID());
            showDetails.putExtra("origin_name", originStation.getName());
            showDetails.putExtra("destination_name", destinationStation.getName());
		    showDetails.putExtra("time", timeSelection);            
            showDetails.putExtra("calDate", dateAndTime);
		    startActivity(showDetails);
		}

    }    
            		
    private class DateButtonListener implements View.OnClickListener 
    {
    	public void onClick(View v) 
    	{	        
    		// Opens on the calendar's current date; dateSetListener writes the choice back.
    		new DatePickerDialog(activity, dateSetListener,
 	                dateAndTime.get(Calendar.YEAR),
 	                dateAndTime.get(Calendar.MONTH),
 	                dateAndTime.get(Calendar.DAY_OF_MONTH)).show();   				
    	} 
    }

    private class TimeButtonListener implements View.OnClickListener 
    {
    	public void onClick(View v)
    	{		     
    		// 24-hour picker starting at the calendar's hour and minute.
    		new TimePickerDialog(activity, timeSetListener,
    		        dateAndTime.get(Calendar.HOUR_OF_DAY),
    		        dateAndTime.get(Calendar.MINUTE), true).show();
    	}
    }
	
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{
			// monthOfYear is zero-based, as Calendar expects, so it passes through unchanged.
			dateAndTime.set(Calendar.YEAR, year);
			dateAndTime.set(Calendar.MONTH, monthOfYear);
			dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateDateLabel();
		}
	};

	TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() 
	{
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
		{
			dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			dateAndTime.set(Calendar.MINUTE, minute);
			updateTimeLabel();
		}
	};
	
	private void updateTimeLabel() 
	{		
		Date time = dateAndTime.getTime();
		// Packs the time into an hhmm integer: 14:05 gives 1405 and 09:05 gives 905, with no
		// leading zero. The label is formatted by TrainTime using the app's time format setting.
		int timeInt = time.getHours()*100+time.getMinutes();
		timeSelection = String.valueOf(timeInt);
		btnTime.setText(TrainTime.convertTimeToString(timeInt, AppData.getTimeFormat(getActivity())));
	}	
	
	private void updateDateLabel() 
	{        
	    // Day/month/year with no zero padding; +1 because Calendar.MONTH counts from 0, so index 2
	    // shows as 3.
	    btnDate.setText(dateAndTime.get(Calendar.DAY_OF_MONTH) + "/" + (dateAndTime.get(Calendar.MONTH) + 1) + "/" + dateAndTime.get(Calendar.YEAR));
	} 
	
	//implemented for ListView
	class ListViewListener implements AdapterView.OnItemClickListener
	{
		public void onItemClick(AdapterView<?> parent, 
         View v, int position, long id)
		{
			// Repeats that past search using the names stored in the row.
			SearchHistory history = historyAdapter.getItem(position);
			runSearch(history.getOrigin(), history.getDestination());
		}
	}
	
	class SpinnerClickListener implements AdapterView.OnItemClickListener 
	{
		TrainTime selectedTrain;
			
		public void onItemClick(AdapterView<?> parent, 
		         View v, final int position, long id)
		{
		    // There is only one option, so any choice removes the entry. position is final so the
		    // inner listener removes the row that opened the menu.
		    final CharSequence[] possibleBookmarkItems = {"Remove"};
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
		    builder.setItems(possibleBookmarkItems, new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int item) 
		        { 
		        	SearchHistory historyItem = historyAdapter.getItem(position);
		        	db.Open(activity, false);
			   		
		        	db.removeHistory(historyItem);
		        	
		        	db.Close();
		        	
		        	updateHistoryList();
		        }
		    });
		    AlertDialog alert = builder.create();
		    alert.show();  	    
		}		
	}	
	
	class FavouriteClickListener implements AdapterView.OnItemClickListener 
	{		
		public void onItemClick(AdapterView<?> parent, 
		         View v, final int position, long id)
		{
		    // Toggles the favourite flag both in db and on the item object; the list is then
		    // rebuilt from db anyway.
		    SearchHistory historyItem = historyAdapter.getItem(position);
		    
    		db.Open(activity, false);

            if (historyItem.isFavourite())
		    {
                db.removeFromHistoryFavourites(historyItem);
                historyItem.setFavourite(false);
		    }
		    else
		    {
		    	db.addToHistoryFavourites(historyItem);
                historyItem.setFavourite(true);
		    }		    
		    
		    db.Close();
        	updateHistoryList();
	
		}		
	}
	
	class DestinationOkClickListener implements StationSelectorDialog.StationSelectorListener
    {
        @Override
        public void onSelect() {
            Station selectedStation = null;
            // The nearest option ignores the list selection and uses the device location instead.
            if(destinationSelector.isSelectNearest())
            {
                selectedStation = db.getStation(getNearestStationID());
            } else {
                selectedStation = destinationSelector.getSelectionStation();
            }

            // A null result from either branch leaves destination and its label unchanged.
            if (selectedStation != null)
            {
                destination = selectedStation;
                btnDestination.setText(destination.getName());
            }
        }

        @Override
        public void onDismiss() {
        }
    }

    class DestinationClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View view)
        {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

            // A new dialog is made on each tap, preselecting the current destination's ID or 0
            // when none is chosen; it is kept in the field so DestinationOkClickListener reads
            // this dialog.
            destinationSelector = StationSelectorDialog.newInstance((destination == null ? 0 : destination.getID()));
            destinationSelector.setOnOkClickListener(new DestinationOkClickListener());
            destinationSelector.show(ft, "dialog");
        }
    }


    class OriginOkClickListener implements StationSelectorDialog.StationSelectorListener
    {

        @Override
        public void onSelect()
        {
            Station selectedStation = null;
            // Same choice as for the destination: nearest station by location, or the station
            // picked in the list.
            if(originSelector.isSelectNearest())
            {
                selectedStation = db.getStation(getNearestStationID());
            } else {
                selectedStation = originSelector.getSelectionStation();
            }

            // Selecting nothing leaves the previous origin in place, as the button shows.
            if (selectedStation != null)
            {
                origin = selectedStation;
                btnOrigin.setText(origin.getName());
            }
        }

        @Override
        public void onDismiss() {
        }
    }

    class OriginClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View view)
        {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

            // Preselects the current origin's ID, or 0 when none is chosen; originSelector is
            // replaced on each tap, so OriginOkClickListener reads the dialog just shown.
            originSelector = StationSelectorDialog.newInstance((origin == null ? 0 : origin.getID()));
            originSelector.setOnOkClickListener(new OriginOkClickListener());
            originSelector.show(ft, "dialog");
        }
    }
	
	
}
