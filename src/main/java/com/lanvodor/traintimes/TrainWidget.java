package com.lanvodor.traintimes;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.entities.Line;
import com.lanvodor.traintimes.entities.Station;
import com.lanvodor.traintimes.entities.StationComparator;
import com.lanvodor.traintimes.entities.TrainTime;

import java.util.ArrayList;
import java.util.Collections;

/**
 * TrainWidget provides a desktop widget which can be added in Android and provides a view of
 * times from the nearest or selected station.
 *
 */
public class TrainWidget extends AppWidgetProvider{

	private static final String WIDGET_IDS = "widget_ids";
	public static final String APP_WIDGET_REFRESH = "com.lanvodor.traintimes.widget.REFRESH";

	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onUpdate (Context, AppWidgetManager, int[])
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The purchase view is applied through the provider's ComponentName, so it replaces every
		// instance of this widget, not only appWidgetIds.
		if(AppData.isPremium(context)){
			UpdateService.startService(context, appWidgetIds);
		}else{
			RemoteViews updateViews = buildGetPremiumUpdate(context);
			ComponentName thisWidget = new ComponentName(context, TrainWidget.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(thisWidget, updateViews);
		}
	}

	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onReceive(Context, Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive first lets standard widget broadcasts still reach onUpdate. Only the
		// custom refresh action is handled below.
		super.onReceive(context, intent);
		if(intent.getAction().equals(APP_WIDGET_REFRESH)){

			if(AppData.isPremium(context)){

				// The loading view is shown at once, before the background refresh, and only for
				// the single widget ID named in the broadcast.
				RemoteViews updateViews = buildLoadingUpdate(context);
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

				manager.updateAppWidget(widgetID, updateViews);

				UpdateService.startService(context, new int[]{widgetID});
			}
		}
	}

	/**
	 * buildLoadingUpdate builds a RemoteView which can be used to load the widget into loading mode. During loading, 
	 * clicking the widget returns the user to the main Train Times screen.
	 * @param context	The context in which this RemoteView is being created
	 * @return 	The RemoteView object representing a Loading view for the widget.
	 */
	public RemoteViews buildLoadingUpdate(Context context){
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_trains_loading);
		Intent mainIntent = new Intent(context, StationTimes.class);
		// Request code 0 and no flags, so every loading view shares one PendingIntent to
		// StationTimes.
		PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.widget, mainPendingIntent);

		return updateViews;
	}
	
	/**
	 * buildGetPremiumUpdate builds a RemoteView which can be used to show that the application needs purchasing.
	 * @param context	The context in which this RemoteView is being created
	 * @return 	The RemoteView object representing a purchase nagscreen.
	 */
	public RemoteViews buildGetPremiumUpdate(Context context){
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_trains_get_premium);
		Intent mainIntent = new Intent(context, PremiumActivity.class);
		PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.widget, mainPendingIntent);

		return updateViews;
	}

	/**
	 * UpdateService is a subclass for fetching and updating the user interface for the given widget.
	 *
	 */
	public static class UpdateService extends Service{

		//Local representations of application preferences
		private int timeFormat;
		private boolean favouriteBias;
		private int timeBuffer;
		
		public static void startService(Context context, int[] widgetIDs){
			Intent startIntent = new Intent(context, UpdateService.class);
			// onStart reads this array back under the same key.
			startIntent.putExtra(WIDGET_IDS, widgetIDs);
			context.startService(startIntent);
		}

		/* (non-Javadoc)
		 * @see android.app.Service#onStart(Intent, int)
		 */
		@Override
		public void onStart(Intent intent, int startId){
			
			// The system can pass a null intent here when it restarts the service, so the null
			// check is needed before reading the extra.
			if(intent!=null && intent.hasExtra(WIDGET_IDS)){
				int[] widgetIDs = intent.getIntArrayExtra(WIDGET_IDS);
				new UpdateStationTimes().execute(widgetIDs);
			}
		}

		/**
		 * buildUpdate builds a RemoteView which represents the application in the loaded state, containing 
		 * a list of up to 4 train times, using the preferred time format. 
		 * @param context
		 * @param station
		 * @param trains
		 * @param widgetID
		 * @return The RemoteView representation of the Train Widget containing 
		 * time data from the given station
		 */
		public RemoteViews buildUpdate(Context context, Station station, ArrayList<TrainTime> trains, int widgetID){

			// Unfilled slots stay empty strings, so text from an earlier, longer update is
			// overwritten.
			String dest1 = "";
			String dest2 = "";
			String dest3 = "";
			String dest4 = "";
			
			String time1 = "";
			String time2 = "";
			String time3 = "";
			String time4 = "";

			//Build RemoteView based on layout widget_trains.xml.
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_trains);

			//Set each of the destinations in the list, if they exist.
			if(trains.size()>0){
				dest1 = trains.get(0).getDestination();
			}
			if(trains.size()>1){
				dest2 = trains.get(1).getDestination();
			}
			if(trains.size()>2){
				dest3 = trains.get(2).getDestination();
			}
			if(trains.size()>3){
				dest4 = trains.get(3).getDestination();
			}

			if(trains.size()>0){
				time1 = trains.get(0).getTimeString(timeFormat);
			}
			if(trains.size()>1){
				time2 = trains.get(1).getTimeString(timeFormat);
			}
			if(trains.size()>2){
				time3 = trains.get(2).getTimeString(timeFormat);
			}
			if(trains.size()>3){
				time4 = trains.get(3).getTimeString(timeFormat);
			}

			// "None" is shown when no station was resolved.
			updateViews.setTextViewText(R.id.station_text, (station!=null)?station.getName():"None");
			updateViews.setTextViewText(R.id.destination_1_text, dest1);
			updateViews.setTextViewText(R.id.destination_2_text, dest2);
			updateViews.setTextViewText(R.id.destination_3_text, dest3);
			updateViews.setTextViewText(R.id.destination_4_text, dest4);

			updateViews.setTextViewText(R.id.time_1_text, time1);
			updateViews.setTextViewText(R.id.time_2_text, time2);
			updateViews.setTextViewText(R.id.time_3_text, time3);
			updateViews.setTextViewText(R.id.time_4_text, time4);

			//Add pending intent to the running train times list 
			Intent mainIntent = new Intent(context, StationTimes.class);
			// Using the widget ID as request code keeps each widget's PendingIntents distinct.
			// Intents differing only in extras would otherwise match one PendingIntent, and with
			// flags 0 it keeps the first widget's extras.
			PendingIntent mainPendingIntent = PendingIntent.getActivity(context, widgetID, mainIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.lower_widget, mainPendingIntent);
			
			//Add pending intent to the station name which, when clicked, opens the station selector.
			Intent selectStationIntent = SelectStationActivity.createIntent(context, station.getID());
			selectStationIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			
			PendingIntent selectPendingIntent = PendingIntent.getActivity(context, widgetID, selectStationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.station_text, selectPendingIntent);

			//Add pending intent in the form of a broadcast to handle refresh.
			Intent refreshIntent = new Intent(context, TrainWidget.class);
			refreshIntent.setAction(APP_WIDGET_REFRESH);
			refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			// FLAG_UPDATE_CURRENT rewrites the extras of a matching PendingIntent, so the refresh
			// always carries this widget's ID.
			PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, widgetID, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.refresh_button, refreshPendingIntent);

			return updateViews;
		}

		/**
		 * UpdateStationTimes is an AsyncTask which updates the train times for the given widgets in the background.
		 *
		 */
		class UpdateStationTimes extends AsyncTask<int[], ArrayList<TrainTime>, Void>{

			/**
			 * This caps both each per-line query and the merged list, matching the four rows
			 * buildUpdate fills.
			 */
			public int DISPLAY_LIMIT = 4;
			TrainDatabase db;

			@Override
			protected void onPreExecute(){
				// This opens the database on the main thread before the background work starts.
				// onPostExecute closes it.
				db = new TrainDatabase();
				db.Open(getApplicationContext(), false);
			}

			/**
			 * doInBackground reads the preferred station for each widget instance, resolving nearest 
			 * station where necessary and builds a RemoteView representing the preferred time format.
			 */
			@Override
			protected Void doInBackground(int[]...value){

				//Reload preferences to ensure changes reflect in widgets.
				loadPreferences();

				int[] widgetIDs = value[0];

				//Get instance of Widget Manager
				AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());

				for(int i=0; i<widgetIDs.length; i++){

					int widgetID = widgetIDs[i];

					Station station = getStationForWidget(widgetID);

					if(station == null){
						//Skip this widget if the station is not found.
						continue;
					}else{

						ArrayList<TrainTime> trains = getStationTimes(station);

						RemoteViews updateViews = buildUpdate(getApplicationContext(), station, trains, widgetID);
						manager.updateAppWidget(widgetID, updateViews);
					}
				}
				return null;
			}

			/**
			 * getStationForWidget returns the required or nearest station which the user wants
			 * data from for the given widget.
			 * @param widgetID
			 * @return The station which times should be displayed for.
			 */
			private Station getStationForWidget(int widgetID){
				
				//Load station preference from device and resolve nearest station if ID is 0
				int stationID = AppData.getWidgetPreference(getApplicationContext(), widgetID);
				
				// A stored ID of 0 means "nearest station" rather than a fixed one.
				return (stationID==0)?getNearestStation():db.getStation(stationID);
			}

			/**
			 * getStationTimes returns a list of times up to the per-widget limit
			 * @param station
			 * @return A list of train times
			 */
			private ArrayList<TrainTime> getStationTimes(Station station){

				ArrayList<TrainTime> trainTimes = new ArrayList<TrainTime>();

				if(station == null){
					trainTimes = null;
				}else{

					// An exception partway returns whatever trains were merged before it.
					try{

						int[] lineIDs = db.getStationLines(station.getID());

						int stationID = station.getID();

						ArrayList<Integer> selectedLines = new ArrayList<Integer>();

						// A lone line is used as is. Otherwise only the first favourite line is
						// used, or every line when none is a favourite.
						if(lineIDs.length==1){
							selectedLines.add(lineIDs[0]);
						}else{
							//Find a favourite line
							for(int j=0; j<lineIDs.length; j++){
								Line line = db.getLine(lineIDs[j]);
								if(line.isFavourite()){
									selectedLines.add(lineIDs[j]);
									break;
								}
							}

							if(selectedLines.size()==0){
								for(int j=0; j<lineIDs.length; j++){
									selectedLines.add(lineIDs[j]);
								}
							}
						}

						boolean inBound = true;
						boolean outBound = true;

						// When the station flags neither direction, both directions are queried.
						// Otherwise the station's own flags decide.
						if(station.Inbound() || station.Outbound()){
							inBound = station.Inbound();
							outBound = station.Outbound();
						}

						for(int o=0; o<selectedLines.size(); o++){
							//Now the harder bit, we need to get all available trains for this station
							//and order them correctly.
							int lineID = selectedLines.get(o);

							//Ensure it is open before using it.
							db.Open(getApplicationContext(), false);						
							ArrayList<TrainTime> newTimes = db.getStationTimes(stationID, lineID, DISPLAY_LIMIT, 
									inBound, outBound, timeBuffer, false, null);

							for(int i=0; i<newTimes.size(); i++){							

								TrainTime train = newTimes.get(i);
								boolean added = false;

								// This is an insertion merge that keeps the list ordered by
								// getTime ascending. For example, [1005, 1020] plus 1010 inserts
								// at index 1. The strict < puts equal times after existing ones,
								// so earlier lines win ties. A time of 0 skips the search and is
								// appended at the end.
								for(int j=0; j<trainTimes.size() && train.getTime()!=0; j++){
									if(train.getTime()<trainTimes.get(j).getTime()){
										added = true;
										trainTimes.add(j, train);
										break;
									}
								}

								if(!added){
									trainTimes.add(train);
								}

								// Trimming after each insert keeps at most DISPLAY_LIMIT entries.
								// Because the list is sorted, the latest trains are the ones
								// dropped.
								while(trainTimes.size()>DISPLAY_LIMIT){
									trainTimes.remove(DISPLAY_LIMIT);
								}
							}
						}

					}catch(Exception ex){

					}
				}
				return trainTimes;
			}

			/**
			 * getNearestStation returns the nearest station to the current location,
			 * or defaults to the last known station if no current location is known
			 * @return The current nearest station.
			 */
			private Station getNearestStation(){
				LocationManager locMan = (LocationManager) getSystemService(LOCATION_SERVICE);
				// Only the network provider's last cached fix is read, and no new fix is
				// requested. With none, the last station ID stored in AppData is used instead.
				Location currentLocation = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				if(currentLocation == null){
				
					//Attempt to use last known station if current location not found
					int lastStationID = AppData.getLastStation(getApplicationContext());

					return db.getStation(lastStationID);
				}else{
					return getNearestStation(currentLocation);
				}
			}

			/**
			 * getNearestStation returns the nearest station to the given location
			 * @param currentLocation
			 * @return The nearest station to the given location
			 */
			private Station getNearestStation(Location currentLocation){

				ArrayList<Station> trainStations = getNearestStations(currentLocation);
				Station station;

				// With favourite bias on, the first favourite among the five nearest wins even
				// when a non-favourite is closer. Matching is by station ID.
				if(favouriteBias){

					ArrayList<Station> favouriteStations = db.getFavouriteStations();

					for(int i=0; i<trainStations.size(); i++){
						//Check each station
						station = trainStations.get(i);

						for(int j=0; j<favouriteStations.size(); j++){
							if(favouriteStations.get(j).getID() == station.getID()){
								return station;
							}
						}
					}
				}

				if(trainStations.size()>0){
					station = trainStations.get(0);
				}
				else{
					station = null;
				}

				return station;
			}

			/**
			 * getNearestStations will return a list of the closest stations to the current location. This list is trimmed to
			 * five results.
			 * @param currentLocation
			 * @return A list of stations for the given location
			 */
			private ArrayList<Station> getNearestStations(Location currentLocation){

				ArrayList<Station> stations = new ArrayList<Station>();

				// This writes the distance onto the shared station objects in db.stations, then
				// sorts a separate list of the same objects. distanceTo gives metres as a float,
				// and the cast truncates, e.g. 1234.9 becomes 1234.
				for(int i=0; i<db.stations.size(); i++){
					int distance = (int)currentLocation.distanceTo(db.stations.get(i).getLocation());

					db.stations.get(i).setDistance(distance);
					stations.add(db.stations.get(i));
				}

				Collections.sort(stations, new StationComparator());

				// Only the five stations first in comparator order are kept.
				while(stations.size()>5){
					stations.remove(5);
				}

				return stations;
			}

			/* (non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(Object)
			 */
			@Override
			protected void onPostExecute(Void value){
				// Closing is tried up to 11 times, 100 ms apart, on the main thread, so this waits
				// about one second at most. An interrupt stops the retries. stopSelf runs whether
				// or not the close succeeded.
				int retry = 10;

				while(true){
					try{
						db.Close();
						break;
					}catch(Exception e){
						if(retry--==0){
							break;
						}else{
							try{
								Thread.sleep(100);
							}catch(InterruptedException ie){
								ie.printStackTrace();
								break;
							}
						}
					}
				}
				stopSelf();
			}
		}

		/**
		 * loadPreferences reads the application preferences used by the widget.
		 */
		private void loadPreferences(){

			timeFormat = AppData.getTimeFormat(getApplicationContext());
			favouriteBias = AppData.getFavouriteBias(getApplicationContext());
			timeBuffer = AppData.getTimeBuffer(getApplicationContext());
		}

		/* (non-Javadoc)
		 * @see android.app.Service#onBind(Intent)
		 */
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

}
