/*
 * Shows one train's destination, time, line and line status, and below them the stops of that
 * service, which are loaded from the hosting activity's train database. createInstance sets the
 * train, delay and line straight onto fields, and after recreation they are restored from the
 * saved Bundle instead. The loaded stop list is also saved once its query has finished, so it need
 * not be queried again. UpdateStopInfo fills gaps in the stop numbers with blank rows, and tapping
 * a stop that has a real station opens a search from this train's station to that stop. The host
 * must be a ServiceDetailsActivity, because onAttach casts to it and the query uses its database.
 */
package com.lanvodor.traintimes.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvodor.traintimes.R;
import com.lanvodor.traintimes.SearchResultsActivity;
import com.lanvodor.traintimes.ServiceDetailsActivity;
import com.lanvodor.traintimes.adapters.BasicTrainAdapter;
import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.entities.Delay;
import com.lanvodor.traintimes.entities.Line;
import com.lanvodor.traintimes.entities.TrainTime;
import com.lanvodor.traintimes.os.AsyncTask;

import java.util.ArrayList;
import java.util.Locale;

public class DetailsFragment extends Fragment {

    /**
     * Set in onAttach; any other kind of host activity throws a ClassCastException there.
     */
    ServiceDetailsActivity activity;

    /**
     * These are the Bundle keys used by onSaveInstanceState and onCreateView.
     */
    private final String TRAIN = "TRAIN";
    private final String LINE = "LINE";
    private final String DELAY = "DELAY";
    private final String STOP_INFO = "STOP_INFO";

    ListView lstStops;

    TrainTime train;
    Line lineDetails;
    Delay delay;

    TextView lblDestination;
    TextView lblTime;
    TextView lblLineName;
    TextView lblStatusDescription;
    TextView lblStatusDetails;
    ImageView imgStatus;
    LinearLayout pnlLoading;

    BasicTrainAdapter trainAdapter;
    /**
     * Holds a value while a stop query is pending and is set back to null only after a non-null
     * result has been added.
     */
    UpdateStopInfo stopInfoUpdate;

    static public DetailsFragment createInstance(TrainTime train, Delay delay, Line lineDetails) {
        DetailsFragment frag = new DetailsFragment();
        frag.train = train;
        frag.delay = delay;
        frag.lineDetails = lineDetails;
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = ((ServiceDetailsActivity) activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container the fragment builds no view and starts no query.
        if (container == null) {
            return null;
        }

        // Saved values replace whatever createInstance set.
        if (savedInstanceState != null) {
            // Variables were serialized
            train = savedInstanceState.getParcelable(TRAIN);
            delay = savedInstanceState.getParcelable(DELAY);
            lineDetails = savedInstanceState.getParcelable(LINE);
        }

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_details, container, false);

        lstStops = (ListView) layout.findViewById(R.id.lstStops);
        lstStops.setSelected(false);

        lblDestination = (TextView) layout.findViewById(R.id.lblDestination);
        lblTime = (TextView) layout.findViewById(R.id.lblTime);
        lblLineName = (TextView) layout.findViewById(R.id.lblLineName);
        lblStatusDescription = (TextView) layout.findViewById(R.id.lblStatusDescription);
        lblStatusDetails = (TextView) layout.findViewById(R.id.lblStatusDetails);
        imgStatus = (ImageView) layout.findViewById(R.id.imgStatus);
        pnlLoading = (LinearLayout) layout.findViewById(R.id.pnlLoading);

        // Requires train to be set; Locale.ENGLISH keeps the upper-casing the same on every device
        // locale.
        lblDestination.setText(train.getDestination().toUpperCase(Locale.ENGLISH));
        lblTime.setText(train.getTimeString(AppData.getTimeFormat(getActivity())));
        lblLineName.setText(train.getLineName());
        if (lineDetails != null) {
            lblStatusDescription.setText(lineDetails.getStatusDescription());
            // The status image is hidden when the status is null or empty.
            if (lineDetails.getStatus() == null || lineDetails.getStatus().equals("")) {
                imgStatus.setVisibility(View.GONE);
            } else {
                imgStatus.setVisibility(View.VISIBLE);
                imgStatus.setImageResource(lineDetails.getStatusImageResource());
            }
            // Joins the details with newlines but adds none after the last one, so ["A","B"]
            // becomes "A\nB"; with no details the label keeps its layout visibility.
            if (lineDetails.getStatusDetails() != null && lineDetails.getStatusDetails().length > 0) {
                String details = "";
                for (int i = 0; i < lineDetails.getStatusDetails().length; i++) {
                    details += lineDetails.getStatusDetails()[i] + (i < lineDetails.getStatusDetails().length - 1 ? "\n" : "");
                }
                lblStatusDetails.setVisibility(View.VISIBLE);
                lblStatusDetails.setText(details);
            }
        }

        // Starts with an empty list, which is then filled either from saved state or by
        // UpdateStopInfo.
        trainAdapter = new BasicTrainAdapter(getActivity(), R.layout.row_train_basic, new ArrayList<TrainTime>(), false, AppData.getTimeFormat(getActivity()));
        // Passes the start time in the 24-hour "HH:MM" form.
        trainAdapter.setStartTime(train.getTimeString(2));
        lstStops.setAdapter(trainAdapter);
        trainAdapter.setOnItemClickListener(new ListViewListener());

        // On restore the saved stops are reused instead of querying again. onSaveInstanceState
        // writes this key only once the stop query has ended, so otherwise the query runs again.
        if (savedInstanceState != null && savedInstanceState.containsKey(STOP_INFO)) {
            ArrayList<TrainTime> stops = savedInstanceState.getParcelableArrayList(STOP_INFO);
            for (int i = 0; i < stops.size(); i++) {
                trainAdapter.add(stops.get(i));
            }
        } else {
            stopInfoUpdate = new UpdateStopInfo();
            stopInfoUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(TRAIN, train);
        outState.putParcelable(DELAY, delay);
        outState.putParcelable(LINE, lineDetails);

        // The list is always built, but it is stored only when the condition below holds.
        ArrayList<TrainTime> trains = new ArrayList<TrainTime>();
        // The stops are saved only when no query is still loading them.
        if (trainAdapter != null && stopInfoUpdate == null) {
            for (int i = 0; i < trainAdapter.getCount(); i++) {
                trains.add(trainAdapter.getItem(i));
            }
            outState.putParcelableArrayList(STOP_INFO, trains);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels a stop query that is still pending when the fragment is destroyed.
        if (stopInfoUpdate != null) {
            stopInfoUpdate.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    class UpdateStopInfo extends AsyncTask<Void, Void, ArrayList<TrainTime>> {
        @Override
        protected void onPreExecute() {
            // Empties the list and shows the loading panel in its place until the result arrives.
            trainAdapter.clear();
            pnlLoading.setVisibility(View.VISIBLE);
            lstStops.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<TrainTime> doInBackground(Void... params) {
            // Looks up the stops for this service on its line, day code and direction, relative to
            // the train's station.
            return activity.getTrainDatabase().getStopInfo(train.getLineID(), train.getDayCode(), train.getDirection(), train.getServiceID(), train.getStationID());
        }

        @Override
        protected void onPostExecute(ArrayList<TrainTime> trains) {
            pnlLoading.setVisibility(View.GONE);
            lstStops.setVisibility(View.VISIBLE);
            // A null result leaves the list empty and stopInfoUpdate still set, so the stops are
            // not saved and a recreated fragment queries again.
            if (trains != null) {
                int stopNum = 1;
                for (int i = 0; i < trains.size(); i++) {
                    TrainTime currentTrain = trains.get(i);

                    // Make sure that the train's stop number matches the row (adding in blank lines if it doesn't).
                    while (currentTrain.getStopNumber() != stopNum) {
                        // Blank rows have station ID 0 and empty station name and day code;
                        // station ID 0 is what the click listener ignores.
                        TrainTime blankStop = new TrainTime(0, currentTrain.getServiceID(), currentTrain.getLineID(), stopNum, currentTrain.getDirection(), 0, currentTrain.getLineName(), currentTrain.getDestination(), "", "");
                        trainAdapter.add(blankStop);
                        stopNum++;
                    }

                    trainAdapter.add(currentTrain);
                    stopNum++;
                }
                trainAdapter.notifyDataSetChanged();
                stopInfoUpdate = null;
            }
        }
    }

    class ListViewListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            TrainTime selectedStop = trainAdapter.getItem(position);
            // Ignores blank filler rows, which have station ID 0.
            if (selectedStop.getStationID() != 0) {
                // Search for trains from this train's station to the selected stop
                Intent searchIntent = new Intent(getActivity(), SearchResultsActivity.class);
                // The origin is the station this train was looked up at, and the destination is
                // the tapped stop.
                searchIntent.putExtra("origin", train.getStationID());
                searchIntent.putExtra("destination", selectedStop.getStationID());
                searchIntent.putExtra("origin_name", train.getStationName());
                searchIntent.putExtra("destination_name", selectedStop.getStationName());
                startActivity(searchIntent);
            }
        }
    }
}
