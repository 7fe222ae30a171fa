/*
 * Shows a station picker in a dialog and reports the user's choice to a StationSelectorListener.
 * onCreateView builds the views, an empty StationAdapter and the location client, and onStart then
 * connects that client. Whether the connection succeeds or fails, populateSelector fills the quick
 * list: favourites, the five nearest stations, or the complete list. Typing in the search box
 * swaps the list for name or initials matches, and clearing it restores the quick list. Tapping a
 * station, or the nearest button, sets the selection state, calls onSelect and dismisses the
 * dialog; onDismiss then reaches the listener as well.
 */
package com.lanvodor.traintimes.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.lanvodor.traintimes.R;
import com.lanvodor.traintimes.adapters.StationAdapter;
import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.entities.Station;
import com.lanvodor.traintimes.entities.StationComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class StationSelectorDialog extends DialogFragment
        implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
    public static final String TAG = StationSelectorDialog.class.getSimpleName();
    //region Members
    ListView lstStations;
    ImageButton btnAuto;
    EditText txtSearch;

    Activity activity;
    StationAdapter adapter;
    StationSelectorListener _listener;

    TrainDatabase db;
    /**
     * Favourites read from the database in populateSelector. This stays null until a read
     * succeeds.
     */
    ArrayList<Station> favourites;
    /**
     * Rebuilt on every non-blank search and holds only the stations that match.
     */
    ArrayList<Station> searchList;
    /**
     * Section rows plus stations shown when the search box is blank. It is null until the first
     * connection result arrives.
     */
    ArrayList<Station> quickList;

    /**
     * Handed to the StationAdapter in onCreateView; the dialog does not use it otherwise.
     */
    int selectedStationID;
    Station selectedStation;
    /**
     * True after the nearest button and false after a station tap, so the caller knows which kind
     * of result to read.
     */
    boolean isSelectNearest;
    /**
     * When set, stopping the dialog also finishes the hosting activity.
     */
    boolean closeOnStop;

    LocationClient _locationClient;
    LocationRequest mLocationRequest;
    //endregion

    //region Construct and Attach
    public static StationSelectorDialog newInstance(int selectedStationID) {
        // closeOnStop stays false with this overload.
        StationSelectorDialog frag = new StationSelectorDialog();
        frag.selectedStationID = selectedStationID;
        return frag;
    }

    public static StationSelectorDialog newInstance(int selectedStationID, boolean closeOnStop) {
        StationSelectorDialog frag = new StationSelectorDialog();
        frag.selectedStationID = selectedStationID;
        frag.closeOnStop = closeOnStop;
        return frag;
    }

    /**
     * The listener gets onSelect when a choice is made and onDismiss each time the dialog closes.
     */
    public void setOnOkClickListener(StationSelectorListener listener){
        _listener = listener;
    }

    /**
     * A null listener is allowed, and then the choice is simply dropped.
     */
    private void dispatchOkClickListener() {
        if (_listener!=null){
            _listener.onSelect();
        }
    }

    /**
     * Read this in onSelect to tell a nearest request from a picked station.
     */
    public boolean isSelectNearest() {
        return isSelectNearest;
    }

    /**
     * Stays null until a real station row is tapped, and is not set by the nearest button.
     */
    public Station getSelectionStation() {
        return selectedStation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
    //endregion

    //region Life Cycle
    @Override
    public void onStart() {
        super.onStart();
        // The client is created in onCreateView, which runs before onStart. Connecting leads to
        // onConnected or onConnectionFailed, and both of them fill the list.
        _locationClient.connect();
    }

    @Override
    public void onStop() {
        // This is checked on every stop, not only after a selection.
        if (closeOnStop){
            getActivity().finish();
        }
        // Disconnecting the client invalidates it.
        _locationClient.disconnect();
        super.onStop();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // A selection calls onSelect before dismiss(), so the listener sees onSelect first and
        // onDismiss after.
        if (_listener!=null){
            _listener.onDismiss();
        }
    }
    //endregion

    //region UI
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created here so that onStart can connect it. This activity and this fragment serve as
        // both the connection callback and the failure listener.
        _locationClient = new LocationClient(getActivity(), this, this);

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.dialog_station_selector, container, false);
        // Newer platforms get a title on the dialog, and older ones have the title bar removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getDialog().setTitle(R.string.select_station);
        } else {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        db = new TrainDatabase();

        txtSearch = (EditText) view.findViewById(R.id.txtSearch);
        txtSearch.addTextChangedListener(new SearchTextWatcher());

        btnAuto = (ImageButton) view.findViewById(R.id.btnAuto);
        btnAuto.setOnClickListener(new AutoClickListener());

        lstStations = (ListView) view.findViewById(R.id.lstStations);
        lstStations.setOnItemClickListener(new StationClickListener());

        // The list starts empty until a connection result triggers populateSelector.
        adapter = new StationAdapter(activity, R.layout.row_station, new ArrayList<Station>(), selectedStationID);
        lstStations.setAdapter(adapter);

        //region Location Request
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval to 10 seconds
        mLocationRequest.setInterval(10000);
        // Set the fastest update interval to 1 second
        mLocationRequest.setFastestInterval(1000);
        //endregion

        return view;
    }

    class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Blank or whitespace-only text shows the quick list again. A null quickList gives an
            // empty list through setList.
            if (s.toString().trim().equals("")){
                setList(quickList);
            }else{
                searchStations(s.toString());
            }
        }
    }

    class StationClickListener  implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Station s = adapter.getItem(position);
            // Section rows are built with id 0, so tapping a header such as Favourites does
            // nothing.
            if (s!=null && s.getID()!=0){
                isSelectNearest = false;
                selectedStation = s;
                dispatchOkClickListener();

                getDialog().dismiss();
            }
        }
    }

    class AutoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // No station is stored here; the caller works out the nearest one itself after reading
            // isSelectNearest.
            Toast.makeText(activity, R.string.showing_nearest, Toast.LENGTH_LONG).show();
            isSelectNearest = true;
            dispatchOkClickListener();
            getDialog().dismiss();
        }
    }
    //endregion

    //region Search
    private void searchStations(String search) {
        // Matching is case-insensitive and by prefix, on either the full name or its initials. For
        // example, "er" becomes "ER" and matches "EAST RIVER" through its initials "ER".
        searchList = new ArrayList<>();
        search = search.toUpperCase(Locale.ENGLISH);

        // With no loaded stations, the list already on screen is left as it is.
        if (db!=null && db.stations!=null){
            for (int i=0;i<db.stations.size();i++){
                String s = db.stations.get(i).getName().toUpperCase(Locale.ENGLISH);

                // match either the name or its initials
                String acronym = "";
                String[] elements = s.split(" ");
                for (String t: elements){
                    acronym += t.charAt(0);
                }
                if (s.startsWith(search) || acronym.startsWith(search)){
                    searchList.add(db.stations.get(i));
                }
            }

            setList(searchList);
        }
    }
    //endregion

    //region Location Updates
    @Override
    public void onConnected(Bundle bundle) {
        // The list is built as soon as a connection exists, so getNearestStations can use the last
        // known location.
        populateSelector();

        if (AppData.showNearestList(getActivity())){
        }
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // On failure the client is not connected, so the nearest section is measured from the
        // fallback location.
        populateSelector();
    }

    LocationListener onLocationChange = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

        }
    };
    //endregion

    //region List
    private void populateSelector() {
        //begin with empty list
        quickList = new ArrayList<>();

        try {
            // The database is opened only for the favourites read. If the read fails, a toast is
            // shown and favourites keeps its previous value, which is null on the first run.
            db.Open(activity , false);
            favourites = db.getFavouriteStations();
            db.Close();
        } catch (Exception e) {
            Toast.makeText(activity, "Unable to load favourites", Toast.LENGTH_SHORT).show();
        }

        //add favourites to list if available
        if (favourites!=null && favourites.size()>0){
            quickList.add(new Station(null, "Favourites", 0, 0, false, false, false));

            for (Station s:favourites){
                quickList.add(s);
            }
        }

        //add nearest to list if enabled
        if (AppData.showNearestList(getActivity())){
            quickList.add(new Station(null, "Nearest", 0, 0, false, false, false));
            ArrayList<Station> nearest = getNearestStations();
            for (Station s:nearest){
                quickList.add(s);
            }
        }

        //add standard list
        if (!AppData.showNearestList(getActivity()) && (favourites==null || favourites.size()==0)){
            quickList.add(new Station(null, "Complete List", 0, 0, false, false, false));

            for (int i=0;i<db.stations.size(); i++){
                quickList.add(db.stations.get(i));
            }
        }

        setList(quickList);
    }

    /**
     * A null list leaves the adapter empty rather than throwing.
     */
    private void setList(ArrayList<Station> list){
        adapter.clear();

        for (int i=0;list!=null && i<list.size(); i++){
            adapter.add(list.get(i));
        }

        adapter.notifyDataSetChanged();
    }
    //endregion

    //region Nearest Stations
    private ArrayList<Station> getNearestStations() {
        Location loc = null;

        // The last known location is asked for only while connected; otherwise loc stays null and
        // the fallback is used.
        if (_locationClient.isConnected()){
            loc = _locationClient.getLastLocation();
        }

        // fall back to Flinders Street when no location is known
        if (loc==null){
            loc = new Location("Flinders Street");
            loc.setLongitude(144.967217);
            loc.setLatitude(-37.817785);
        }

        return getNearestStations(loc);
    }

    private ArrayList<Station> getNearestStations(Location location) {
        ArrayList<Station> nearest  = new ArrayList<>();

        if (db!=null && db.stations!=null){
            for (int i=0;i<db.stations.size();i++){
                // distanceTo gives metres as a float, and the cast truncates it, so 812.9 becomes
                // 812. setDistance writes onto the shared db.stations objects, which
                // StationComparator then sorts by.
                int distance = (int) location.distanceTo(db.stations.get(i).getLocation());

                db.stations.get(i).setDistance(distance);
                nearest.add(db.stations.get(i));
            }

            // keep only the five closest stations
            // The sort is ascending by distance. Removing index 5 repeatedly leaves the first
            // five, and with five or fewer stations all are returned.
            Collections.sort(nearest, new StationComparator());
            while (nearest.size()>5){
                nearest.remove(5);
            }
        }

        return nearest;
    }
    //endregion

    public interface StationSelectorListener {
        public void onSelect();
        public void onDismiss();
    }
}
