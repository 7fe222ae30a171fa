/*
 * Shows a list of delay choices for one service. Tapping a choice sends the report on a background
 * thread, then closes the dialog and shows the server's reply as a toast. show stores serviceID
 * before display, and onSaveInstanceState and onCreateView carry it across recreation. The tapped
 * row's position indexes delayValues, which runs parallel to the delayNames shown in the list.
 * While the report is sent, the list is hidden and a progress panel is shown, and onDestroy
 * cancels a task that is still running.
 */
package com.lanvodor.traintimes.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvodor.traintimes.R;
import com.lanvodor.traintimes.adapters.OptionAdapter;
import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.entities.TrainTime;
import com.lanvodor.traintimes.os.AsyncTask;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class ReportDelay extends DialogFragment implements AdapterView.OnItemClickListener
{
	public static String TAG = ReportDelay.class.getSimpleName();	
	/**
	 * Bundle key under which serviceID is saved and restored.
	 */
	private static final String SERVICE_ID = "SERVICE_ID";
	
	int serviceID;
	/**
	 * The value parsed from delayValues for the tapped row. The task puts it in the request URL.
	 */
	int delay;
		
	LinearLayout pnlReportingDelay;
	ListView lstDelay;
	OptionAdapter delayAdapter;
	
	/**
	 * Null until a row is tapped. onDestroy checks for that before cancelling.
	 */
	AsyncTask<Void, Void, Void> reportDelayTask;
	
	public static ReportDelay show(FragmentManager manager, TrainTime train)
	{
		ReportDelay dialog = new ReportDelay();
		
		// serviceID is kept in this field, and in the saved state when the dialog is recreated.
		dialog.serviceID = train.getServiceID();
		
		dialog.show(manager, TAG);		
		
		return dialog;
	}
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
    	LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_report_delay, container, false);    	
    	// A recreated fragment starts with serviceID at 0, so the saved value must be read back
    	// before the dialog is used.
    	if (savedInstanceState != null)
    		serviceID = savedInstanceState.getInt(SERVICE_ID);

		getDialog().setTitle(R.string.title_select_delay);
		
		CharSequence[] delayNames = getResources().getTextArray(R.array.delayNames);
		
		ArrayList<String> delayOptions = new ArrayList<String>();
		// Converted to String because OptionAdapter takes a list of strings here.
		for (int i = 0; i < delayNames.length; i++)
		{
			delayOptions.add(delayNames[i].toString());
		}
		
		pnlReportingDelay = (LinearLayout)layout.findViewById(R.id.pnlReportingDelay);
		lstDelay = (ListView)layout.findViewById(R.id.lstDelay);
		lstDelay.setOnItemClickListener(this);
		
		delayAdapter = new OptionAdapter(getActivity(), R.layout.row_option, delayOptions);
		lstDelay.setAdapter(delayAdapter);
		
		return layout;	
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(SERVICE_ID, serviceID);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (reportDelayTask != null)
		{
			// Asks the task to stop, interrupting its thread if it is still running.
			reportDelayTask.cancel(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		CharSequence[] delayValues = getResources().getTextArray(R.array.delayValues);
		
		// Position indexes the values array. For example, tapping row 2 sends delayValues[2], so
		// delayValues must match delayNames in order and length, and each entry must parse as an
		// integer.
		delay = Integer.parseInt(delayValues[position].toString());			
		reportDelayTask = new ReportDelayTask();	
		// Uses the thread-pool executor rather than the serial default, so the report does not
		// wait behind other tasks.
		reportDelayTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public class ReportDelayTask extends AsyncTask<Void, Void, Void> 
	{
		String response = "";
		// The task outlives the dialog when it is dismissed mid-report, so it keeps its own context.
		Context context = getActivity().getApplicationContext();
		
		@Override
		protected void onPreExecute()
		{
			lstDelay.setVisibility(View.GONE);
			pnlReportingDelay.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{		
			try
			{			
				// Positional specifiers fill in the user ID from AppData, then serviceID, then
				// delay, each as its decimal text.
				String URL = String.format("http://www.appdev.example/android/traintrapper/services/report_delay.php?user_id=%1$s&service_id=%2$s&delay=%3$s&version=2.3.3",
						AppData.getUserID(context), serviceID, delay);	
				
				HttpGet getMethod = new HttpGet(URL);	
				HttpClient client = new DefaultHttpClient();
	        	ResponseHandler<String> responseHandler = new BasicResponseHandler();
	        	response = client.execute(getMethod, responseHandler);
			}
			catch (Throwable e)
			{
				// Any failure, including an Error, becomes the localized failure text, so
				// onPostExecute always has a message to show.
				response = context.getString(R.string.report_failed);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{					
			// If the dialog is no longer visible, nothing happens and the reply is dropped without
			// a toast.
			if (getActivity() != null && isVisible())
			{			
				// only close dialog if Activity still exists
				dismiss();			
				Toast.makeText(getActivity(), response, Toast.LENGTH_LONG).show();
			}
		}
	}
}
