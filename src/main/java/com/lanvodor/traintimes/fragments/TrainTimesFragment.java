/*
 * Shows upcoming train departures for one station, picked by the user or by the device location,
 * and keeps them in step with saved preferences, the station and line favourites in TrainDatabase,
 * and service alerts. A station chosen through setSelectedStation flows into loadStationTimes and
 * StartTimesUpdate, which run UpdateStationTimes to fill trainAdapter and linesAdapter, and
 * ServiceUpdate to add line data and delays. The hasResumed and hasUpdateToPerform flags hold back
 * a load until the fragment is resumed, and manualLocation decides whether location updates may
 * replace the station. Lifecycle order matters: onAttach sets activity, onCreateView builds the
 * views before restoreMe touches them, onStart connects the location client, and onConnected then
 * requests updates and registers geofences for favourite stations.
 */
package com.lanvodor.traintimes.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.lanvodor.traintimes.LocationReceiver;
import com.lanvodor.traintimes.R;
import com.lanvodor.traintimes.SearchEntryActivity;
import com.lanvodor.traintimes.ServiceDetailsActivity;
import com.lanvodor.traintimes.StationTimes;
import com.lanvodor.traintimes.adapters.BasicTrainAdapter;
import com.lanvodor.traintimes.adapters.LineAdapter;
import com.lanvodor.traintimes.billing.IabHelper;
import com.lanvodor.traintimes.billing.IabResult;
import com.lanvodor.traintimes.billing.Inventory;
import com.lanvodor.traintimes.billing.Purchase;
import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.data.GetHealthBoardAlerts;
import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.dialogs.ReportDelay;
import com.lanvodor.traintimes.dialogs.SetReminder;
import com.lanvodor.traintimes.dialogs.StationSelectorDialog;
import com.lanvodor.traintimes.entities.Delay;
import com.lanvodor.traintimes.entities.Line;
import com.lanvodor.traintimes.entities.Station;
import com.lanvodor.traintimes.entities.StationComparator;
import com.lanvodor.traintimes.entities.TrainTime;
import com.lanvodor.traintimes.entities.TrainTimeComparator;
import com.lanvodor.traintimes.os.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The fragment is its own connection and failure callback for the LocationClient, so connect and
 * disconnect calls lead back to onConnected, onDisconnected or onConnectionFailed here.
 */
public class TrainTimesFragment extends Fragment implements GooglePlayServicesClient.ConnectionCallbacks,
	GooglePlayServicesClient.OnConnectionFailedListener {
	
	public static final String TAG = TrainTimesFragment.class.getSimpleName();
	
	//constants for retaining state data on rotate
	public static final String LINES = "LINES";
	/**
	 * The keys from here down to ALL_LINES name the entries that onSaveInstanceState writes and
	 * restoreMe reads back, so both methods must use the same keys.
	 */
	public static final String TRAINS = "TRAINS";
	public static final String DISPLAYED_STATION = "DISPLAYED_STATION";
	public static final String MANUAL_LOCATION = "MANUAL_LOCATION";
	public static final String CITYBOUND = "CITYBOUND";
	public static final String OUTBOUND = "OUTBOUND";
	public static final String ALL_STATIONS = "ALL_STATIONS";
	public static final String ALL_LINES = "ALL_LINES";
	
	/**
	 * Request code passed to startResolutionForResult when a Play services connection failure can
	 * be resolved by another activity.
	 */
	public static final int RESOLVE_LOCATION = 1100;
	
	//app data
	TrainDatabase db;
	/**
	 * Favourite stations read from the database; they feed the geofences and the favourite bias in
	 * getNearestStationID, and the star button reloads them after each toggle.
	 */
	ArrayList<Station> favourites;
	/**
	 * Host activity cast in onAttach; many methods call its own helpers, such as setSearchOrigin
	 * and setRefreshActionItemState, so the host must be a StationTimes.
	 */
	StationTimes activity;
	
	/**
	 * Only created for non-premium users, so it stays null when premium is already set at view
	 * creation.
	 */
	AdView adView;

	//ui
	Button btnSlideHandle;
	ListView lstTimes;
	ListView lstLines;
	CheckBox chkCitybound;
	CheckBox chkOutbound;
	Button btnLocationSelector;
	ImageButton btnStationFavourite;
	/**
	 * Drawer holding the line list; closing it reloads the times so line favourite changes take
	 * effect.
	 */
	SlidingDrawer sldLines;
	LinearLayout pnlLoading;
	
	/**
	 * Station whose times are shown; null until a station is first selected or restored.
	 */
	Station displayedStation;
	
	//adapters
	BasicTrainAdapter trainAdapter;
	LineAdapter linesAdapter;
	
	/**
	 * Created in onCreate, connected in onStart only while auto location is on, and disconnected
	 * in onStop.
	 */
	LocationClient _locationClient;
	LocationRequest mLocationRequest;
	
	/**
	 * Alerts task; a new one is only started when this is null or finished, which stops
	 * overlapping alert fetches.
	 */
	AsyncTask<Void, Void, Void> serviceUpdate;
	/**
	 * Running times task; every new load cancels the old one first, and onPostExecute sets this
	 * back to null.
	 */
	UpdateStationTimes stationUpdate;
	
	/**
	 * Bundle kept when restoreMe is deferred because a data update is pending; finishRestore
	 * replays it later.
	 */
	Bundle storedInstanceState;

	/**
	 * Most trains shown per load; also the per-line limit passed to the database query.
	 */
	private final int DISPLAY_LIMIT = 10;
	/**
	 * True between onResume and onPause; loads requested outside that window are deferred through
	 * hasUpdateToPerform.
	 */
	private boolean hasResumed = false;
	/**
	 * Set when a load was asked for while not resumed; onResume runs it, and a finished
	 * UpdateStationTimes clears it.
	 */
	private boolean hasUpdateToPerform = false;
	
	/**
	 * Delays from the last ServiceUpdate, handed to the details screen with the selected train.
	 */
	ArrayList<Delay> trainDelays = null;
	boolean autoLocationEnabled = true;
	/**
	 * True when the user chose the station; while true, location changes never replace it.
	 */
	boolean manualLocation = true;
	/**
	 * When true, the nearest-station lookup prefers a favourite among the five closest stations.
	 */
	boolean favouriteBias = true;
	boolean showNearestList = true;
	boolean reminderAsNotification = false;
	boolean showFavouriteStops = true;
	/**
	 * Time the last alerts update finished; StartTimesUpdate skips a new alerts fetch within a
	 * minute of it.
	 */
	private Calendar lastServiceUpdate;
	/**
	 * Read from preferences and passed through to the times query unchanged.
	 */
	int timeBuffer = 2;
	/**
	 * Kept as a field so SelectorOkClickListener can read the choice from the dialog that called
	 * it.
	 */
	private StationSelectorDialog selectorDialog;
	
	public TrainTimesFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//load preferences
		loadPreferences();
		
		// Both callback arguments are this fragment; no connection is made here, only in onStart.
		_locationClient = new LocationClient(this.getActivity(), this, this);

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saving the displayed trains, lines and both station and line lists lets restoreMe
		// rebuild the screen after rotation without a new database load.
		outState.putParcelable(DISPLAYED_STATION, displayedStation);
		outState.putParcelableArrayList(TRAINS, getDisplayedTrains());
		outState.putParcelableArrayList(LINES, getDisplayedLines());
		outState.putBoolean(MANUAL_LOCATION, manualLocation);
		outState.putBoolean(CITYBOUND, chkCitybound.isChecked());
		outState.putBoolean(OUTBOUND, chkOutbound.isChecked());
		
		// The station and line lists are only saved when loaded, and restoreMe uses containsKey to
		// tell whether they were.
		if (db != null && db.stations != null) {
			outState.putParcelableArrayList(ALL_STATIONS, db.stations);
		}
		
		if (db != null && db.lines != null) {
			outState.putParcelableArrayList(ALL_LINES, db.lines);
		}
	}
	
	/**
	 * Copies the adapter rows into a new list, skipping null rows, so the saved list only holds
	 * real trains; an adapter that is null gives an empty list.
	 */
	private ArrayList<TrainTime> getDisplayedTrains() {
		ArrayList<TrainTime> trains = new ArrayList<TrainTime>();
		for (int i=0; trainAdapter != null && i < trainAdapter.getCount(); i++) {
			TrainTime train = trainAdapter.getItem(i);
			if (train != null) {
				trains.add(train);
			}
		}
		
		return trains;
	}

	/**
	 * Copies every line row from linesAdapter, or returns an empty list when the adapter does not
	 * exist yet.
	 */
	private ArrayList<Line> getDisplayedLines() {
		ArrayList<Line> lines = new ArrayList<Line>();
		for (int i=0; linesAdapter != null && i < linesAdapter.getCount(); i++) {
			lines.add(linesAdapter.getItem(i));
		}
		
		return lines;
	}
	

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		// Kept before onCreate runs, which matters because loadPreferences in onCreate reads
		// preferences through this reference.
		activity = (StationTimes)act;
	}
	
	/**
	 * Returns true only when the line drawer was open, so the host consumes the back press by
	 * closing the drawer; otherwise the host handles it.
	 */
	public boolean HandleBackKey() {
		boolean handled = false; 
		if (sldLines != null && sldLines.isOpened()) {
			sldLines.animateClose();
			handled = true;
		}
		
		return handled;
	}
	
	/**
	 * Always returns true to mark the search key as consumed.
	 */
	public boolean HandleSearchKey() {
		Intent searchIntent = new Intent(activity, SearchEntryActivity.class);
		
		//pass in the current station as the defaulted origin if no past destination
		if (displayedStation != null) {
			searchIntent.putExtra("origin", displayedStation.getID());
		}
		
		startActivity(searchIntent);
		return true;
	}
	
	private void loadPreferences() {
		//get the shared prefs		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Each setting falls back to its default when unset, so a fresh install shows the nearest
		// list, uses favourite bias and shows favourite stops.
		showNearestList = prefs.getBoolean("showNearestList", true);
		favouriteBias = prefs.getBoolean("favouriteBias", true);
		reminderAsNotification = prefs.getBoolean("reminderAsNotification", false);
		// The buffer is kept as a string preference, so it is parsed here; the default "2" matches
		// the field's starting value.
		timeBuffer = Integer.parseInt(prefs.getString("timeBuffer", "2"));	
		showFavouriteStops = prefs.getBoolean("showFavouriteStops", true);
		
		// Called from both onCreate and onResume, so a premium purchase made elsewhere hides the
		// banner the next time the fragment resumes.
		if (adView != null && AppData.isPremium(activity)) {
			//hide the ad
			adView.setVisibility(View.GONE);
		}
		
		//if location awareness has just been turned on, jump to the nearest station
		if (!autoLocationEnabled) {
			// Only a switch from off to on jumps to the nearest station; when it was already on,
			// the setting is just reread so the current station is kept.
			autoLocationEnabled = prefs.getBoolean("locationAware", true);
			if (autoLocationEnabled) {
				setSelectedStation(getNearestStationID(), true);
			}	
		}
		else {
			autoLocationEnabled = prefs.getBoolean("locationAware", true);
		}
		
		// The adapter only exists after restoreMe, so the time format is applied here only on
		// later calls, such as from onResume.
		if (trainAdapter != null) {
			trainAdapter.setTimeFormat(AppData.getTimeFormat(activity));
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The layout must supply every id looked up below; findViewById returns null for a missing
		// one and the listener setup would then fail.
		LinearLayout fragView = (LinearLayout)inflater.inflate(R.layout.fragment_train_times, container, false);
		
		lstTimes =  (ListView)fragView.findViewById(R.id.lstTimes);
		lstLines =  (ListView)fragView.findViewById(R.id.lstLines);
		
		btnLocationSelector = (Button)fragView.findViewById(R.id.btnLocationSelector);
		btnStationFavourite = (ImageButton)fragView.findViewById(R.id.btnStationFavourite);
		btnSlideHandle = (Button)fragView.findViewById(R.id.btnSlideHandle);
		sldLines = (SlidingDrawer)fragView.findViewById(R.id.sldLines);
		
		chkCitybound = (CheckBox)fragView.findViewById(R.id.chkCitybound);
		chkOutbound = (CheckBox)fragView.findViewById(R.id.chkOutbound);
		
		pnlLoading = (LinearLayout)fragView.findViewById(R.id.pnlLoading);
		
		// Each listener is an inner class, so it reads and changes this fragment's fields
		// directly.
		lstLines.setOnItemClickListener(new ListViewLinesListener());
		btnStationFavourite.setOnClickListener(new StationFavouriteClickListener());
		btnLocationSelector.setOnClickListener(new SelectorClickListener());
		btnLocationSelector.setOnLongClickListener(new SelectorLongClickListener());
		sldLines.setOnDrawerCloseListener(new DrawerCloseListener());
		
		//set the direction changed listeners
		chkCitybound.setOnCheckedChangeListener(new DirectionChangedListener());
		// Both boxes share one listener type, which keeps at least one direction checked.
		chkOutbound.setOnCheckedChangeListener(new DirectionChangedListener());
		
		//create the adView
		if (!AppData.isPremium(this.getActivity())) {
			// The ad is placed in the adHolder frame, and initIab then checks whether premium
			// should hide it again.
			adView = new AdView(this.getActivity(), AdSize.BANNER, "YOUR_AD_UNIT_ID");
			AdRequest adRequest = new AdRequest();
			
			FrameLayout adHolder = (FrameLayout)fragView.findViewById(R.id.adHolder);
			adHolder.addView(adView);

			// Initiate a generic request to load it with an ad
			adView.loadAd(adRequest);
			
			initIab();
		}		
		
		//defer the restore until finishRestore is called
		if (AppData.isUpdateRequired(activity)) {
			// restoreMe is not run now; finishRestore must be called once the data update is done,
			// or the adapters stay unset.
			storedInstanceState = savedInstanceState;
		}
		else {
			// Any failure while restoring is logged rather than thrown, so the fragment still
			// shows its view.
			try {
				restoreMe(savedInstanceState);
			}
			catch (Exception ex) {
				Log.e(TAG, "Error Starting Fragment", ex);
			}			
		}
		
		// Create the LocationRequest object
		mLocationRequest = LocationRequest.create();
        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(10000); //every 10 seconds
        mLocationRequest.setFastestInterval(1000); //every second
        
		return fragView;
	}
	
	//finish restoring data from a prior instance - for use when the restore was deferred
	public void finishRestore() {
		// Uses the bundle kept by onCreateView, which may be null when there was no earlier state,
		// and restoreMe then falls back to the last station.
		restoreMe(storedInstanceState);
	}

	//LocationAware implementation
	LocationListener onLocationChange = new LocationListener() {
		// Called by the location client with each new fix; a user-picked station or disabled auto
		// location blocks any change.
		public void onLocationChanged(Location location) {
			if (!manualLocation && autoLocationEnabled) {
				int nearest = getNearestStationID(location);
				// Only a different station triggers setSelectedStation, so repeated fixes near one
				// station do not reload its times; manual is false so later fixes may still move
				// it.
				if (displayedStation == null || displayedStation.getID() != nearest)
					setSelectedStation(nearest, false);
			}
		}
	};
	
	//Geo Fences
	@Override
	public void onConnected(Bundle bundle) {
		
		// Updates use the mLocationRequest built in onCreateView, which runs before onStart
		// connects the client.
		_locationClient.requestLocationUpdates(mLocationRequest, onLocationChange);
		
		//add geofences when connected
		applyGeofences();
	}

	/**
	 * Builds one geofence per non-null favourite and adds them in a single call; nothing is sent
	 * when there are no favourites or the fragment is detached.
	 */
	private void applyGeofences() {
		if (favourites != null && favourites.size() != 0 && getActivity() != null) {
			StationFavouriteClickListener listener = new StationFavouriteClickListener();
			PendingIntent transitionPendingIntent = LocationReceiver.getPendingIntent(getActivity());
			List<Geofence> geofences = new ArrayList<Geofence>();
			
			// getActivity is checked on each pass because the fragment can be detached while the
			// loop runs.
			for (int i=0; i < favourites.size() && getActivity() != null; i++) {
				Station favourite = favourites.get(i);
				
				if (favourite != null) {
					geofences.add(favourite.toGeofence());
				}
			}
			
			if (geofences.size() > 0) {
				// The StationFavouriteClickListener instance only serves as the result callback
				// here; its result methods do nothing.
				_locationClient.addGeofences(geofences, transitionPendingIntent, listener);
			}
		}
	}

	/**
	 * Stops the location updates started in onConnected, so onLocationChange gets no more fixes.
	 */
	@Override
	public void onDisconnected() {
		try {
			_locationClient.removeLocationUpdates(onLocationChange);
		} catch (IllegalStateException ex){
			//do nothing if exception. Will get this if disconnected without being connected
		}
	}
	
	/**
	 * Shows a toast explaining the failure, then starts the Play services fix-up screen when the
	 * result offers one.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectResult) {
		if (connectResult != null) {
			if (getActivity() != null) {
				if (connectResult.getErrorCode() == ConnectionResult.SERVICE_MISSING) {
					Toast.makeText(getActivity(), "Google Play Services required for location", Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(getActivity(), "Location Connection Failed with code: "+connectResult.getErrorCode(), Toast.LENGTH_LONG).show();	
				}
			}
			
			// The resolution result comes back to the host activity under RESOLVE_LOCATION.
			if (connectResult.hasResolution()) {
			    try {
			        // Start an Activity that tries to resolve the error
			    	connectResult.startResolutionForResult(
			                this.getActivity(),
			                RESOLVE_LOCATION);
			        /*
			         * Thrown if Google Play services canceled the original
			         * PendingIntent
			         */
			    } catch (IntentSender.SendIntentException e) {
			        // Log the error
			        e.printStackTrace();
			    }
			}
		}
	}
	
	/**
	 * Preferences are reloaded on every resume so changes made in a settings screen take effect on
	 * return.
	 */
	@Override
	public void onResume() {
		super.onResume();

		//load preferences
		loadPreferences();
		
		hasResumed = true;
		// Runs a load that loadStationTimes put off while the fragment was not resumed; append is
		// false, so the list is replaced.
		if (hasUpdateToPerform) {
			StartTimesUpdate(false);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// No connection is made while auto location is off, so no location updates or geofences
		// are set up.
		if (autoLocationEnabled) {
			_locationClient.connect();
		}
	}
	
    /*
     * Called when the Activity is no longer visible.
     */
    @Override
    public void onStop() {
    	
        // If the client is connected
        if (_locationClient.isConnected()) {
	        // Disconnecting makes the client stop delivering updates to onLocationChange while the
	        // fragment is stopped.
	        _locationClient.disconnect();
        }
        
        super.onStop();
    }
    
	@Override
	public void onPause() {
		super.onPause();
		
		// Saves the station so a later start without saved state shows it again through
		// AppData.getLastStation.
		if (displayedStation != null) {
			AppData.setLastStation(activity, displayedStation.getID());
		}
		// From here on, load requests are deferred until the next onResume.
		hasResumed = false;		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stops a times load that is still running when the fragment is destroyed.
		if (stationUpdate != null) {
			stationUpdate.cancel(true);
		}
	}
	
	/**
	 * Must run after onCreateView, because it sets checkboxes and list visibility and attaches the
	 * adapters to the list views.
	 */
	private void restoreMe(Bundle savedInstanceState) {
		// Load any previously saved input form data...
		db = new TrainDatabase();
		// Favourites are loaded first because applyGeofences and the nearest-station lookup below
		// both read them.
		db.Open(activity, false);
		favourites = db.getFavouriteStations();
		db.Close();
		
        // When the client is already connected, onConnected will not run again, so geofences are
        // applied here.
        if (_locationClient.isConnected()) {
        	//apply the geofences on restore
        	applyGeofences();
        }
        
		// Saved state is only used when it holds a station; otherwise the fragment starts from the
		// last saved station.
		if (savedInstanceState != null && savedInstanceState.getParcelable(DISPLAYED_STATION) != null) {
			displayedStation = savedInstanceState.getParcelable(DISPLAYED_STATION);
			
			ArrayList<TrainTime> trains = savedInstanceState.getParcelableArrayList(TRAINS);
			trainAdapter = new BasicTrainAdapter(activity, R.layout.row_train_basic, trains, true, AppData.getTimeFormat(activity));			
			
			ArrayList<Line> lines = savedInstanceState.getParcelableArrayList(LINES);
			linesAdapter = new LineAdapter(activity, R.layout.row_line, lines);
			
			manualLocation = savedInstanceState.getBoolean(MANUAL_LOCATION);
			
			//set the IO checkboxes
			chkCitybound.setChecked(savedInstanceState.getBoolean(CITYBOUND));
			chkOutbound.setChecked(savedInstanceState.getBoolean(OUTBOUND));
			
			//load the saved stations and lines to avoid a refresh 
			if (savedInstanceState.containsKey(ALL_STATIONS)) {
				// When these lists are missing, db keeps the lists of the new TrainDatabase made
				// above.
				db.stations = savedInstanceState.getParcelableArrayList(ALL_STATIONS);
			}
			
			if (savedInstanceState.containsKey(ALL_LINES)) {
				db.lines = savedInstanceState.getParcelableArrayList(ALL_LINES);
			}

		    //show station name in the selector
			setDisplayedLocation(displayedStation.getName(), manualLocation);
			
			//show the list on restore
			lstTimes.setVisibility(View.VISIBLE);
			// Restored trains are shown at once without the loading panel, since no new load
			// starts.
			pnlLoading.setVisibility(View.GONE);
		}
		//else set up default
		else {
			//get the last station
			int stationID = AppData.getLastStation(activity);
			
			//set up list adapters
			linesAdapter = new LineAdapter(activity, R.layout.row_line, new ArrayList<Line>());
			
			// Empty adapters are created before setSelectedStation so the load it starts has lists
			// to fill.
			trainAdapter = new BasicTrainAdapter(activity, R.layout.row_train_basic, new ArrayList<TrainTime>(), true, AppData.getTimeFormat(activity));

			//show the last station - update times when loaded
			setSelectedStation(stationID, autoLocationEnabled ? false : true);
			
			//if set to always show then trigger the menu button
			if (AppData.showMenu(activity)) {
				// The menu is only opened on the start-up path, not when restoring after rotation.
				activity.showMenu();
			}
		}
						
		// Both restore paths end here so the listeners are attached to the adapters that are
		// actually in use.
		lstLines.setAdapter(linesAdapter);
		lstTimes.setAdapter(trainAdapter);
		
		// These listeners are set on the adapter, not the ListView, so the adapter must pass row,
		// spinner and more-trains clicks on.
		trainAdapter.setOnItemClickListener(new ListViewListener());
		trainAdapter.setSpinnerClickListener(new ContextMenuClickListener());
		trainAdapter.setMoreTrainsListener(new TrainTimesFragment.MoreTrainsListener());
	}
	
	/**
	 * Updates the star to match displayedStation's favourite flag and shows the station name on
	 * the selector button; displayedStation must be non-null.
	 */
	private void setDisplayedLocation(String stationName, boolean selected) {
		
		if (displayedStation.isFavourite()) {
			btnStationFavourite.setImageResource(R.drawable.star_on);
		}
		else {
			btnStationFavourite.setImageResource(R.drawable.star_off);
		}
		
		// Both branches set the same text, so the selected flag does not change the button label.
		if (selected) {
			btnLocationSelector.setText(stationName+" "+getString(R.string.station));
		}
		else {
			btnLocationSelector.setText(stationName+" "+ getString(R.string.station));
		}
	}
	
	/**
	 * Builds the drawer handle label from the selected lines and direction, for example two lines
	 * with only outbound checked gives "2 lines (Outbound)".
	 */
	private void updateSlidingDrawerText(ArrayList<Line> selectedLines) {
		//set button text
		String directionText = "";
		// With both directions checked, or neither, no direction suffix is added.
		if (chkCitybound.isChecked() && !chkOutbound.isChecked()) {
			directionText = " (Citybound)"; 
		}
		else if (!chkCitybound.isChecked() && chkOutbound.isChecked()) {
			directionText = " (Outbound)";
		}
		
		// An empty selection happens when the station has no lines, and the label then shows the
		// "all" string.
		if (selectedLines.size() == 0) {
			btnSlideHandle.setText(getString(R.string.all)+directionText);
		}
		else if (selectedLines.size() == 1) {
			btnSlideHandle.setText(selectedLines.get(0).getName()+directionText);
		}
		else {
			btnSlideHandle.setText(selectedLines.size()+" lines" + directionText);
		}
	}
	
	/**
	 * Starts or defers a times load for displayedStation; the argument is saved as manualLocation,
	 * so it decides whether location changes may replace the station afterwards.
	 */
	private void loadStationTimes(boolean manual)
	{
		// Without a loaded station list no load starts and only a toast is shown.
		if (db == null || db.stations == null || db.stations.size() == 0) {
			Toast.makeText(activity, "No Data Available", Toast.LENGTH_SHORT).show();
		}
		else {
			
			//first cancel any existing update
			if (stationUpdate != null)
				stationUpdate.cancel(true);
			
			// The cancel above runs even when no station is set, so a load already in flight is
			// stopped in that case too.
			if (displayedStation != null) {
				//set manual location when refresh fired for user interaction
				manualLocation = manual;
				
				// Tells the host which station to use as the search origin.
				activity.setSearchOrigin(displayedStation.getID());
				
				if (hasResumed) {
					StartTimesUpdate(false);
				}
				else {
					// The load is left pending and onResume starts it.
					hasUpdateToPerform = true;
				}
			}
		}	
	}

	/**
	 * Starts a times load for displayedStation; append true adds later trains after the last shown
	 * one, and false replaces the list.
	 */
	private void StartTimesUpdate(boolean append) {
		
		//don't update while a data update is pending
		if (AppData.isUpdateRequired(activity))
			return;
		
		// displayedStation must be set before this is called; both callers check it first.
		String name = displayedStation.getName();
		
		//do update after a station has been selected
		if (stationUpdate != null) {
			// Cancelling first ensures only one times load writes to the adapter at a time.
			stationUpdate.cancel(true);
		}
		
		// The listener is removed when an append finds no more trains, so a fresh load puts it
		// back.
		if (!trainAdapter.hasMoreTrainsListener()) {
			trainAdapter.setMoreTrainsListener(new TrainTimesFragment.MoreTrainsListener());
		}
		// asynchtask(s) for updates
	    stationUpdate = new UpdateStationTimes(append);
	    // Runs on the thread pool so the times load does not wait behind the alerts task started
	    // below with execute.
	    stationUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, displayedStation);
		
	    // The selector text and star are refreshed while the load runs.
	    setDisplayedLocation(name, manualLocation);
		
		//check if the service details update is required
		if (serviceUpdate == null || serviceUpdate.getStatus() == AsyncTask.Status.FINISHED) {
			
			//don't update again within a minute - helps quick reload on rotation
			if (lastServiceUpdate != null) {
				// Example: if the last alerts update finished at 12:00:30 and it is now 12:01:10,
				// a minute ago is 12:00:10, lastServiceUpdate is after it, and no alerts fetch
				// starts.
				Calendar minuteAgo = Calendar.getInstance();
				minuteAgo.add(Calendar.MINUTE, -1);
				// This return only skips the alerts fetch; the times load above has already
				// started.
				if (lastServiceUpdate.after(minuteAgo)) {
					return;
				}
			}

			//create a new one
			serviceUpdate = new TrainTimesFragment.ServiceUpdate(this.getActivity(), db);
			// Runs on the default executor, separately from the times task on the thread pool.
			serviceUpdate.execute();
		}
	}
	
	/**
	 * Looks up the station by ID in the database lists and selects it; an ID the lookup cannot
	 * resolve is passed on as the returned value.
	 */
	private void setSelectedStation(int stationID, boolean manual)
	{
		setSelectedStation(db.getStation(stationID), manual);
	}
	
	private void setSelectedStation(Station station, boolean manual)
	{
		// A null station changes nothing, so the current station and its times stay shown.
		if (station != null) {
			//if no direction is stored then set to both directions
			if (!station.Inbound() && !station.Outbound()) {
				// Example: a station with neither direction stored shows both boxes checked, and
				// the times load then saves that back through setStationIO.
				chkCitybound.setChecked(true);
				chkOutbound.setChecked(true);
			}
			else {
				//apply the inbound outbound flags
				chkCitybound.setChecked(station.Inbound());
				// The checkboxes are set before displayedStation changes, so the load below reads
				// the new station's directions.
				chkOutbound.setChecked(station.Outbound());
			}
			
			// The station is set before loading because loadStationTimes and StartTimesUpdate both
			// read it.
			displayedStation = station;
			
			//load times!
			loadStationTimes(manual);
		}
	}

	/**
	 * Adds the station menu to the host's options menu; setHasOptionsMenu in onCreate makes this
	 * run.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.station_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		//if we have handled it then return true
		//otherwise let the activity try with it
		if (applyMenuChoice(item)) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	} 

	/**
	 * Returns false for any item not handled here so onOptionsItemSelected passes it on to the
	 * superclass.
	 */
	private boolean applyMenuChoice(MenuItem item) {
		
		boolean handled = true;
		
		switch (item.getItemId())
        {
			// Refreshing keeps the current manualLocation value, so a user-picked station stays
			// user-picked.
			case R.id.menu_refresh:
	        	//reload the times for the displayed station
	        	loadStationTimes(manualLocation);
	        	break;

	        // Same as HandleSearchKey: the displayed station becomes the default origin.
	        case R.id.menu_search:
	        	
	    		Intent searchIntent = new Intent(activity, SearchEntryActivity.class);
	    		
	    		//pass in the current station as the defaulted origin if no past destination
	    		if (displayedStation != null) {
	    			searchIntent.putExtra("origin", displayedStation.getID());
	    		}
	    		
	    		startActivity(searchIntent);
	    		
	        	break;
	        	
                
	        case R.id.menu_showonmap:
		        	
	        	// Any exception, such as a station without a location or no activity that handles
	        	// geo intents, is shown as a toast instead.
	        	try {
	        		Location loc = displayedStation.getLocation();
	        		startActivity(new Intent(
	        			    android.content.Intent.ACTION_VIEW, 
	        			    Uri.parse("geo:"+loc.getLatitude()+","+loc.getLongitude())));
	        	}
	        	catch (Exception ex) {
	        		Toast.makeText(activity, "Location not available", Toast.LENGTH_LONG).show();
	        	}
	        	break;
	        	
	        // Opens the feedback page in whatever app handles the view intent.
	        case R.id.menu_metro_feedback:
	        	startActivity(new Intent (Intent.ACTION_VIEW, Uri.parse("http://feedback.metlinkmelbourne.com.au/Default_connex.aspx")));

	        	break;
	        
	        default:
	        	handled = false;
        }
		
		return handled;
	}
	
	//returns the nearest station, or the last station if location is not connected
	private int getNearestStationID() {
		// Used when no Location is at hand; with a connected client the last known fix goes
		// through the location-based lookup below.
		int stationID;
		
		if (_locationClient.isConnected()) {
			Location currentLocation = _locationClient.getLastLocation();
			stationID = getNearestStationID(currentLocation);
		}
		else 
		{
			if (getActivity() != null) {
				stationID = AppData.getLastStation(getActivity());
			}
			else {
				// Fixed fallback ID used only when the fragment is detached and no saved station
				// can be read.
				stationID = 72; //default station
			}
		}
		
		return stationID;
	}
	
	/**
	 * Picks a station ID in one of three ways: the saved last station when there is no fix, the
	 * favourite bias search, or a scan of every station for the smallest distance.
	 */
	private int getNearestStationID(Location currentLocation) {
		//get the current location - if it's not available show toast
		int closestStation = 0;
		
		// A null fix can happen when the provider has no last location, and the user is told and
		// kept on the last station.
		if (currentLocation == null)
		{
			Toast.makeText(activity, R.string.toast_location_provider_error, Toast.LENGTH_LONG).show();
			closestStation = AppData.getLastStation(activity);
		}
		else if (favouriteBias) {
			//we have a current location
			//get 5 nearest always
			ArrayList<Station> stations = getNearestStations(currentLocation);
			
			//return the first nearest station in favourites
			for (int i=0; i<stations.size(); i++) {
				// Example: if the five nearest are A, B, C, D, E and only C is a favourite, C is
				// returned even though A is closer.
				Station nearStation = stations.get(i);
				for (int j=0; j<favourites.size(); j++) {
					if (favourites.get(j).getID() == nearStation.getID()) {
						return nearStation.getID();
					}
				}
			}
			
			// With no favourite among the five, the first station of the sorted list is used.
			return stations.get(0).getID();
		}
		else {
			// Distances are whole metres from Location.distanceTo; because the test is strict, a
			// tie keeps the station met first in db.stations.
			int closestDistance = Integer.MAX_VALUE;
			for (int i=0; i < db.stations.size(); i++) {
				int dist = (int)currentLocation.distanceTo(db.stations.get(i).getLocation());
				if (dist < closestDistance) {
					closestStation = db.stations.get(i).getID();
					closestDistance = dist;
				}
			}	
		}
		
		return closestStation;
	}
	
	/**
	 * Sets each station's distance to myLocation, sorts them with StationComparator and keeps the
	 * first five; returns an empty list when no station list is loaded.
	 */
	private ArrayList<Station> getNearestStations(Location myLocation) {
		
		ArrayList<Station> nearest = new ArrayList<Station>();
		
		if (db != null && db.stations != null) {
			//add distances
			for (int i=0; i < db.stations.size(); i++) {
				// setDistance changes the shared Station objects in db.stations, so the distance
				// stays on them after this call.
				int dist = (int)myLocation.distanceTo(db.stations.get(i).getLocation());
				//calculate the distances
				db.stations.get(i).setDistance(dist);
				nearest.add(db.stations.get(i));
			}
			
	        Collections.sort(nearest, new StationComparator());
	        
	        //if greater than 5 then return 5
	        while (nearest.size() > 5) {
	        	// Removing index 5 until the size is five drops every station after the first
	        	// five.
	        	nearest.remove(5);
	        }
			
		}
		
		return nearest;
	}
	
	/**
	 * Hides the banner, saves premium in AppData, thanks the user and tells the host to check
	 * premium; only called from the billing path, which runs only after adView exists.
	 */
	private void enablePremium() {
		adView.setVisibility(View.GONE);
		AppData.setPremium(activity, true);

		Toast.makeText(activity, R.string.toast_premium_thanks, Toast.LENGTH_LONG).show();
		
		activity.checkPremium();
	}
	
	/**
	 * Billing helper; created only when billing is set up in initIab, so it stays null when
	 * premium comes from the companion app or when ads were never shown.
	 */
	IabHelper mHelper;
	/**
	 * Runs after the inventory query; a purchase under the "premium" ID turns premium on, and a
	 * failed query only shows a toast.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		   public void onQueryInventoryFinished(IabResult result,
		      Inventory inventory) {

		      if (result.isFailure()) {
				  Toast.makeText(getActivity(), "Failed to query inventory: " + result, Toast.LENGTH_LONG).show();
		      }
		      else {
		         Purchase someItemPurchase = inventory.getPurchase("premium");
		         boolean mIsPremium = (someItemPurchase != null);
		         Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
		         
		         if (mIsPremium) {
		        	 enablePremium();
		         }
		      }
		   }
	};

	
	/**
	 * Premium is granted at once when the companion app is installed; otherwise billing is set up
	 * asynchronously and the inventory is queried on success.
	 */
	private void initIab() {
		//if donate installed set to premium
		if (AppData.isAppInstalled(activity, "com.lanvodor.traintimesdonate")) {
			enablePremium();
		}
		else {
			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
			// The helper gets the app's public key, which the billing helper uses to check
			// purchase data.
			mHelper = new IabHelper(this.getActivity(), base64EncodedPublicKey);
			mHelper.enableDebugLogging(false);
			
			 // Setup finishes asynchronously; a failed setup only means purchases are not
			 // available, so nothing is shown.
			 mHelper.startSetup(new 
			   IabHelper.OnIabSetupFinishedListener() {
				   public void onIabSetupFinished(IabResult result)
				   {
				     if (result == null || !result.isSuccess()) {
				    	// Just means we can't purchase
				     }
				     else {
				       // IAB is fully set up
					   mHelper.queryInventoryAsync(mGotInventoryListener);
				     }
				   }
			}); 			
		}
	}
	
	/**
	 * Results are first offered to the billing helper, and only results it does not claim go to
	 * the superclass.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	
	//SUB CLASSES
	//UPDATE TASKS
	class MoreTrainsListener implements View.OnClickListener {
		/**
		 * Loads more trains after the last one shown, keeping the current list.
		 */
		@Override
		public void onClick(View view) {
			StartTimesUpdate(true);	
		}
	}
	
	/**
	 * Loads times for one station off the UI thread and stores the station's lines and the lines
	 * used for the query for onPostExecute to display.
	 */
	class UpdateStationTimes extends AsyncTask<Station, Void, ArrayList<TrainTime>> {
		
		/**
		 * Line IDs served by the station, kept so updateDisplayedLines can fill the drawer after
		 * the load.
		 */
		int[] stationLines;
		ArrayList<Line> selectedLines;
		/**
		 * Start point for the query; null on a full load, and the last shown train's time when
		 * appending.
		 */
		String currentTime;
		TrainTime lastTrain;
		boolean append;
		
		public UpdateStationTimes(boolean append) {
			this.append = append;
		}
		
		/**
		 * On the UI thread, decides between appending, which keeps the list and queries after the
		 * last train, and a full load, which clears the list and shows the loading panel.
		 */
		@Override
	    protected void onPreExecute() {
			activity.setRefreshActionItemState(true);

			if (append && trainAdapter != null && trainAdapter.getCount() > 0) {
				lastTrain = trainAdapter.getItem(trainAdapter.getCount() - 1);
				if (lastTrain != null) {
					// The last train's time becomes the query start, so an append only fetches
					// later services.
					currentTime = String.valueOf(lastTrain.getTime());
				}
				else {
					// A null last row cannot give a start time, so the load falls back to clearing
					// the list like a full load.
					pnlLoading.setVisibility(View.VISIBLE);
					lstTimes.setVisibility(View.GONE);
					
					if (trainAdapter !=  null) {
						trainAdapter.clear();
						trainAdapter.notifyDataSetChanged();				
					}	
				}
			}
			else {
				pnlLoading.setVisibility(View.VISIBLE);
				lstTimes.setVisibility(View.GONE);
				
				if (trainAdapter !=  null) {
					trainAdapter.clear();
					trainAdapter.notifyDataSetChanged();				
				}
			}
		}

		/**
		 * Selects lines, queries each one, merges and sorts the rows, drops duplicates when
		 * appending, and trims to DISPLAY_LIMIT; any exception is swallowed and returns what was
		 * built so far, or null.
		 */
		@Override
		protected ArrayList<TrainTime> doInBackground(Station... params) {
			
			ArrayList<TrainTime> result = null;
			
			try {
				// The database is opened before the station check, so even an early return goes
				// through the finally block that closes it.
				db.Open(activity, false);
				Station selectedStation = params[0];
				
				if (selectedStation == null) {
					return null;
				}
					
				//set inbound outbound
				db.setStationIO(selectedStation.getID(), chkCitybound.isChecked(), chkOutbound.isChecked());
				
				// The direction boxes are saved for the station first so the next selection of
				// this station restores them.
				int stationID = selectedStation.getID();
				
				//get lines for this station
				stationLines = db.getStationLines(selectedStation.getID());
				
				//create a concatenation of all selected lines and get up to 10 times
				selectedLines = new ArrayList<Line>();
				// A station with no lines leaves selectedLines empty, so the result comes back as
				// an empty list.
				if (stationLines.length == 1) {
					selectedLines.add(db.getLine(stationLines[0]));
				}
				else if (stationLines.length > 1) {
					//check if some line favourites selected
					//if so show these only
					
					for (int i = 0; i < stationLines.length; i++) {
						// With several lines, only those marked favourite in the drawer are
						// queried; if none are, every line is queried.
						Line line = db.getLine(stationLines[i]);
						if (line.isFavourite()) {
							selectedLines.add(line);
						}
					}
					
					if (selectedLines.size() == 0) {
						for (int i = 0; i < stationLines.length; i++) {
							selectedLines.add(db.getLine(stationLines[i]));
						}
					}
				}
				
				// Each line returns up to DISPLAY_LIMIT trains, so three lines can give up to 30
				// rows before trimming.
				result = new ArrayList<TrainTime>();
				
				for (int i=0; i<selectedLines.size(); i++) {
					int lineID = selectedLines.get(i).getID();
					// The database is opened again before each line's query.
					db.Open(activity, false); //for each line	

					result.addAll(db.getStationTimes(stationID, lineID, DISPLAY_LIMIT, chkCitybound.isChecked(), chkOutbound.isChecked(), timeBuffer, showFavouriteStops, currentTime));
				}
				
				//sort the result
		        Collections.sort(result, new TrainTimeComparator());
		        
		        // Appending can fetch trains already shown, so each shown train drops at most one
		        // matching service from the new rows.
		        if (append) {
			        // Goes through the shown trains from last to first; for each, the new rows are
			        // scanned in time order until a match or a later time is found.
			        for (int i = trainAdapter.getCount() - 1; i >= 0; i--) {
			        	TrainTime newTrain = null;
			        	TrainTime existing = trainAdapter.getItem(i);
			        	
			        	for (int j = 0; j < result.size(); j++) {
			        		newTrain = result.get(j);
			        		
			        		// Example: shown last train is service 5 at time 900, new rows are
			        		// service 5 at 900 and service 8 at 930; service 5 is removed and only
			        		// service 8 is added.
			        		if (existing.getServiceID() == newTrain.getServiceID()) {
			        			result.remove(newTrain);
			        			
			        			//already displayed - remove the duplicate
			        			break;
			        		}
			        		else if (newTrain.getTime() > existing.getTime()) {
			        			//past the existing train's time, stop looking
			        			break;
			        		}
			        	}
			        }
		        }

	            //only return limit num trains (default 10) - the rest just used for generating line data
	            while (result.size() > DISPLAY_LIMIT) {
	            	// Example: 30 merged rows are cut to the first 10 after sorting, so the
	            	// earliest 10 across all lines are kept.
	            	result.remove(DISPLAY_LIMIT);
	            }
			}
			catch(Exception ex) {	
				
			}
			finally {
				//close the DB connection to release the file, unless a newer update that shares
				//it has replaced this one; that update closes it
				if (stationUpdate == this) {
					closeDB();
				}
			}
			
			return result;
		}
		
		/**
		 * Tries to close the database up to eleven times, waiting 100 ms between failures, which
		 * is about one second in total before giving up.
		 */
		private void closeDB() {
			int attempts = 10;
			
			while (true) {
				try {
					db.Close();
					break;
				}
				catch (Exception ex) {
					//retry a few times before giving up
					if (attempts != 0) {
						try {
							Thread.sleep(100);
							attempts--;
						} catch (InterruptedException e) {
							e.printStackTrace();
							// An interrupt ends the retries at once, leaving the database as it
							// is.
							break;
						}
					}
					else {
						break;
					}
				}
			}
		}
		
		/**
		 * Refills the drawer with every line the station serves, not only the selected ones, so
		 * lines that are not favourites can still be picked.
		 */
		private void updateDisplayedLines()
		{
			//populate lines
			linesAdapter.clear();
			if (stationLines != null) {
				for (int i = 0; i<stationLines.length; i++) {
					linesAdapter.add(db.getLine(stationLines[i]));
				}
			}
		}
		
	    /**
	     * On the UI thread: appends the new rows, hides the loading panel, turns off the refresh
	     * indicator and refreshes the drawer lines and handle text.
	     */
	    @Override
	    protected void onPostExecute(ArrayList<TrainTime> trains) {
	        
	    	// Cleared first so a new load can start as soon as this one has finished.
	    	stationUpdate = null;
	    	
	    	// A failed update ends like one that found no trains.
	    	if (trains == null) {
	    		trains = new ArrayList<TrainTime>();
	    	}
	    	
	    	try {

	    		// An append that found nothing removes the more-trains listener, so later clicks
	    		// on that control do not start another load until a full load puts it back.
	    		if (trains.size() == 0 && append) {
	    			trainAdapter.setMoreTrainsListener(null);
	    		}
	    		
		        //add new trains to adapter
		        for (int i=0; i<trains.size(); i++) {
		    		// On a full load the adapter was cleared in onPreExecute, so these rows
		    		// replace the old list.
		    		trainAdapter.add(trains.get(i));
		        }
		        
		        //update display
		        trainAdapter.notifyDataSetChanged();
		        // Clears a pending flag so onResume does not repeat a load that has just finished.
		        hasUpdateToPerform = false;
		        
		        //hide progress
		        pnlLoading.setVisibility(View.GONE);
		        lstTimes.setVisibility(View.VISIBLE);
		        activity.setRefreshActionItemState(false);
		        
		        //reload lines
		        if (linesAdapter != null) {
		        	// Only run when linesAdapter exists, since updateDisplayedLines fills that
		        	// adapter.
		        	updateDisplayedLines();
		        	
		        	//set heading text
		        	updateSlidingDrawerText(selectedLines);
		        }
	    	}
	    	catch (Exception ex) {
	    	}
	    }
	}
	
	/**
	 * Alerts task that adds the results of GetHealthBoardAlerts to this fragment: line data on
	 * progress, delays when done, and a prompt when updateRequired is set.
	 */
	public class ServiceUpdate extends GetHealthBoardAlerts {
		
		public ServiceUpdate(Context context, TrainDatabase db) {
			super(context, db);
		}
		
		/**
		 * Progress means new line data, which is pushed into the train adapter so rows can show
		 * it.
		 */
		@Override
		protected void onProgressUpdate(Void... values) {
			if (trainAdapter != null) {
				trainAdapter.setLines(db.lines);
				trainAdapter.notifyDataSetChanged();
			}
		}
	    /**
	     * Records the finish time for the one-minute throttle and clears serviceUpdate so the next
	     * StartTimesUpdate may start a new fetch.
	     */
	    @Override
	    protected void onPostExecute(Void nothing) {

	    	lastServiceUpdate = Calendar.getInstance();
	    	serviceUpdate = null;
	    	
	    	//get the delays here and store 
			trainDelays = getTrainDelays();
			// Delays are applied only when both the delay list and the adapter exist.
			if (trainDelays != null && trainAdapter != null) {
				trainAdapter.setDelays(trainDelays);
				trainAdapter.notifyDataSetChanged();
			}

			// The update prompt is only shown while the fragment is attached, since it needs the
			// activity for the dialog.
			if (updateRequired && getActivity() != null) {
				
		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    	builder.setMessage(R.string.content_update_available);
		    	builder.setNegativeButton(R.string.button_later, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.dismiss();
		           }
		    		});
		    	// Accepting finishes the host and starts it again with
		    	// StationTimes.getStartIntent, so the new start runs the data update.
		    	builder.setPositiveButton(R.string.button_update, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.dismiss();
		        	   
		        	   //restart the activity to perform the update
		        	   if (getActivity() != null) {
		        		   getActivity().finish();
		        		   
		        		   startActivity(StationTimes.getStartIntent(activity));
		        	   }
		           }
		    		});
		    	
		    	AlertDialog dialog = builder.create();
				dialog.show();
			}
	    }
	}	
	
	//LISTENERS
	class DirectionChangedListener implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Keeps at least one direction checked: when a change leaves both unchecked, the other box
		 * is checked again.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
			//if both unchecked then re-check the other direction
			if (!chkCitybound.isChecked() && !chkOutbound.isChecked()) {
				// Example: with only Citybound checked, unchecking it makes buttonView Citybound,
				// so Outbound is checked instead.
				if (chkCitybound.getId() == buttonView.getId())
					chkOutbound.setChecked(true);
				else
					chkCitybound.setChecked(true);
			}			
		}		
	}
	
	class DrawerCloseListener implements SlidingDrawer.OnDrawerCloseListener {
		/**
		 * Changes to line favourites or directions made in the drawer take effect only here, when
		 * it closes.
		 */
		@Override
		public void onDrawerClosed() {
			//fire an update when the drawer is closed!
			loadStationTimes(manualLocation);
		}
	}
	
	/**
	 * Opens the details screen for a tapped train; a row with service ID 0 instead triggers a
	 * fresh load.
	 */
	class ListViewListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
			
			//the list may have changed behind the scenes - check the position is still valid
			if (position < trainAdapter.getCount()) {
				// The position check above guards against a list that shrank after the tap.
				TrainTime selectedService = trainAdapter.getItem(position); 
				
				//handle more trains clicks
				if (selectedService.getServiceID() == 0) {
					loadStationTimes(manualLocation);
				}
				else {
					//copy all displayed trains and lines into lists for the details screen
					
					ArrayList<TrainTime> trains = new ArrayList<TrainTime>();
					int i;
					for (i = 0; i < trainAdapter.getCount(); i++) {
						trains.add(trainAdapter.getItem(i));
					}
					
					ArrayList<Line> lines = new ArrayList<Line>();
					// All database lines are copied, not only the drawer lines, so the details
					// screen can look up any line.
					for (i = 0; i < db.lines.size(); i++) {
						lines.add(db.lines.get(i));
					}
					
					// The tapped position is passed with the full train list so the details screen
					// knows which row was chosen.
					Intent showDetails = ServiceDetailsActivity.getStartIntent(activity, selectedService, position, trains, trainDelays, lines);
					startActivity(showDetails);
				}
			}
		}
	}
	
	/**
	 * Updates line favourites from the drawer list; the first row stands for "all" and clears
	 * every favourite, and other rows toggle one line.
	 */
	class ListViewLinesListener implements AdapterView.OnItemClickListener {
	
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
			
			// The database is opened before any change and closed after, so each tap writes its
			// changes in one session.
			db.Open(getActivity(), true);
			
			// Clearing every favourite means the next load queries every line of the station.
			if (position == 0) {
				//all
				for (int i = 1; i < linesAdapter.getCount(); i++) {
					Line line = linesAdapter.getItem(i);
					line.setFavourite(false);
					db.setLineFavourite(line);
				}
			}
			else {
				//invert selected line
				Line line = linesAdapter.getItem(position);
				// The change is written at once, but the times are only reloaded when the drawer
				// closes.
				line.setFavourite(line.isFavourite() ? false : true);
				db.setLineFavourite(line);
			}
			
			// notifyDataSetChanged redraws the rows with their new favourite state.
			db.Close();
			linesAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Handles the station dialog's OK: choosing nearest gives an automatic selection, and a
	 * specific station gives a manual one.
	 */
	class SelectorOkClickListener implements StationSelectorDialog.StationSelectorListener {
		@Override
		public void onSelect() {
			// Nearest is automatic, so later location fixes may still move the station.
			if (selectorDialog.isSelectNearest()) {
				setSelectedStation(getNearestStationID(), false);
			}
			else {
				// A user-chosen station is manual, which stops location updates from replacing it.
				setSelectedStation(selectorDialog.getSelectionStation(), true);
			}
		}

		@Override
		public void onDismiss() {
		}
	}

	class SelectorClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// The dialog opens on the current station, or on 0 when none is shown yet.
			selectorDialog = StationSelectorDialog.newInstance(displayedStation != null ? displayedStation.getID() : 0);
			selectorDialog.setOnOkClickListener(new SelectorOkClickListener());
		    selectorDialog.show(activity.getSupportFragmentManager(), "dialog");
		}
	}
	
	/**
	 * A long press opens the station's location in a map app; errors are ignored and the press is
	 * always consumed.
	 */
	class SelectorLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View view) {
			
			// A station without a location does nothing, but the press is still reported as
			// handled.
			if (displayedStation != null) {
				Location loc = displayedStation.getLocation();
				if (loc != null) {
					try {
						startActivity(new Intent(
		        			    android.content.Intent.ACTION_VIEW, 
		        			    Uri.parse("geo:"+loc.getLatitude()+","+loc.getLongitude())));
					}
		        	catch (Exception ex) {
		        		
		        	}
				}
			}
			return true;
		}
	}
	
	/**
	 * Toggles the displayed station as a favourite in the database, the star icon and its
	 * geofence; it also receives geofence add and remove results, which it ignores.
	 */
	class StationFavouriteClickListener implements View.OnClickListener, LocationClient.OnAddGeofencesResultListener, LocationClient.OnRemoveGeofencesResultListener  {
		
		@Override
		public void onClick(View view) {
			
			// Nothing happens before a station is shown.
			if (displayedStation != null) {
				db.Open(activity, true);
				
				// Turning a favourite off removes it from the database and, when connected,
				// removes its geofence by ID.
				if (displayedStation.isFavourite()) {
					//turn off and remove
					displayedStation.setFavourite(false);
					db.removeFromStationFavourites(displayedStation.getID());
					btnStationFavourite.setImageResource(R.drawable.star_off);
					
					// While disconnected the geofence is not removed here; the database change
					// still happens.
					if (_locationClient.isConnected()) {
						// Remove the station's geofence
						List<String> geofences = new ArrayList<String>();
						geofences.add(displayedStation.getGeofenceID());
						_locationClient.removeGeofences(geofences, this);
					}
				}
				else {
					//turn on and add
					displayedStation.setFavourite(true);
					// Turning a favourite on adds it to the database and, when connected and
					// attached, registers a geofence for it.
					db.addToStationFavourites(displayedStation.getID());
					btnStationFavourite.setImageResource(R.drawable.star_on);
					
					// A station starred while disconnected has no geofence until applyGeofences
					// runs again on connect or restore.
					if (_locationClient.isConnected() && getActivity() != null) {
						PendingIntent transitionPendingIntent = LocationReceiver.getPendingIntent(getActivity());
						
						List<Geofence> geofences = new ArrayList<Geofence>();
						geofences.add(displayedStation.toGeofence());
						_locationClient.addGeofences(geofences, transitionPendingIntent, this);
						
					}
				}
				// keep the favourites the location updates prefer in step with the star
				favourites = db.getFavouriteStations();

				// The favourites are reread before closing, since the read needs the open
				// database.
				db.Close();
			}
		}
		/**
		 * The result callbacks are empty, so geofence errors are not reported.
		 */
		@Override
		public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
		}
		@Override
		public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
		}
		@Override
		public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent requestIntent) {
		}
	}

	/**
	 * Shows a context menu for a train row; the first item sets a reminder and the second reports
	 * a delay, so their order must match R.array.trainContext.
	 */
	class ContextMenuClickListener implements AdapterView.OnItemClickListener {
		
		/**
		 * The tapped train is held here so the dialog callback can use it after onItemClick
		 * returns.
		 */
		TrainTime selectedTrain;
		
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			// The item is read by position directly, without the range check used in
			// ListViewListener.
			selectedTrain = trainAdapter.getItem(position);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setItems(R.array.trainContext, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(
			    		DialogInterface dialog, int item) {
			        // Any other item index does nothing.
			        if (item == 0) {
			        	SetReminder.show(getActivity(), selectedTrain);
			        }
			        else if (item == 1) {
			        	ReportDelay.show(getActivity().getSupportFragmentManager(), selectedTrain);
			        }
			    }
			});
			
			 AlertDialog alert = builder.create();
			 alert.show();	
		}
	}

}
