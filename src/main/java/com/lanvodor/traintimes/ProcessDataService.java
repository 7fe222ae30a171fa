/*
 * Downloads timetable updates in a started background service and rewrites the local TrainDatabase
 * line by line. onStartCommand launches ProcessTask unless one is still running. The task fetches
 * a JSON index of per-line versions and compares it with each stored line from 1 to 17 in turn.
 * For every changed line it downloads that line's CSV and rebuilds its tables in one transaction.
 * Progress, the line being fetched, errors and completion go out as BROADCAST_ACTION intents, and
 * bound clients can also poll the current line and progress through LocalBinder.
 */
package com.lanvodor.traintimes;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.entities.Line;
import com.lanvodor.traintimes.os.AsyncTask;
import com.lanvodor.traintimes.os.FileDownloader;

import java.io.IOException;

import org.json.JSONObject;

public class ProcessDataService extends Service
{
	private static final int TARGET_PROGRESS = 17;

	public static final String BROADCAST_ACTION = "com.lanvodor.traintimes.service.ProcessDataEvent";
	private final IBinder mBinder = new LocalBinder();
	AsyncTask<Void, Void, Void> dataTask;
	
	private String currentLine;
	private int progress;

	public class LocalBinder extends Binder
	{
		ProcessDataService getService()
		{
			return ProcessDataService.this;
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		
		// A second start while the task is running is ignored, so two tasks never write the
		// database at once.
		if (dataTask == null || dataTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			dataTask = new ProcessTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// START_STICKY asks the system to restart the service if it is killed.
		return START_STICKY;
	}

	public String getCurrentLineName()
	{
		return currentLine;
	}
	
	public int getProgress()
	{
		return progress;
	}
	
	public int getTarget()
	{
		return TARGET_PROGRESS;
	}
	
	
	class ProcessTask extends AsyncTask<Void, Void, Void>
	{
		
		TrainDatabase db;
		
		@Override
		protected void onPreExecute()
		{
			db = new TrainDatabase();
			// onPreExecute runs on the main thread, so the database is open before doInBackground
			// starts; onPostExecute or onCancelled closes it.
			db.Open(ProcessDataService.this, true);			
		}
		@Override
		protected Void doInBackground(Void... arg)
		{
			sendBroadcastProgress(0);

			FileDownloader getData = new FileDownloader("http://timetables.example/v2/timetable.data");
			
			try
			{
				JSONObject data = getData.executeJSON();
				
				// Lines are checked in id order; each call catches its own failures, so one broken
				// line does not stop the rest.
				checkVersion(1, data);
				checkVersion(2, data);
				checkVersion(3, data);
				checkVersion(4, data);
				checkVersion(5, data);
				checkVersion(6, data);
				checkVersion(7, data);
				checkVersion(8, data);
				checkVersion(9, data);
				checkVersion(10, data);
				checkVersion(11, data);
				checkVersion(12, data);
				checkVersion(13, data);
				checkVersion(14, data);
				checkVersion(15, data);
				checkVersion(16, data);
				checkVersion(17, data);
				
				// This is reached only when the index download and parse succeeded.
				AppData.setUpdateRequired(getApplicationContext(), false);				
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// display 404 passes the exception message to listeners.
				sendBroadcast(404, 0, e.getMessage());
			}
			
			return null;
		}
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			
			// A cancel can arrive mid-line, so the open transaction is ended unsuccessfully before
			// the database closes.
			db.endTransaction(false);
			db.Close();
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			db.Close();
			
			// display 200 signals completion, after which the service stops itself.
			sendBroadcast(200, 0, "");
			stopSelf();
		}
		
		private void checkVersion(int lineID, JSONObject data)
		{		
			try
			{
				Line line = db.getLine(lineID);					
				String version = data.getString("line_" + lineID);
				String currentVersion = line.getVersion();
				
				if (!currentVersion.equals(version))
				{
					sendBroadcast(1, lineID, line.getName());
					currentLine = line.getName();
					
					FileDownloader getCSV = new FileDownloader(String.format("http://timetables.example/v2/%s.csv", line.getShortNameLower()));
					String response = getCSV.execute();
					readCSV(lineID, response, version);
				}
				sendBroadcastProgress(lineID);
			}
			catch (Exception e)
			{
				// The transaction is ended unsuccessfully so a partly written line is not
				// committed.
				db.endTransaction(false);
				sendBroadcast(404, 0, e.getMessage());
			}
		}
		
		private void readCSV(int lineID, String dataDump, String version)
				throws IOException
		{
			String[] dayCodes = new String[] { "WD" };
			String direction = "I";
			int[] stationIDs = new int[0];
			String[] currentTableNames = new String[0];
			
			// Clearing, rebuilding and the version write share one transaction, so the new version
			// is committed only together with the complete new timetable.
			db.beginTransaction();
			db.clearTimetable(lineID);
					
			String[] lines = dataDump.split("\r\n");
			
			for (String s : lines)
			{
				// A limit of -1 keeps trailing empty fields, so a service row keeps one column per
				// station even when its last stops are blank.
				String[] data = s.split(",", -1);
				
				if (data[0].equals("#"))
				{
					// information line: day codes, direction
					dayCodes = data[1].split("\\|");
					direction = data[2];		
				}
				else if (data[0].equals("*"))
				{
					// station list
					stationIDs = new int[data.length - 1];
					for (int k = 1; k < data.length; k++)
					{
						stationIDs[k - 1] = Integer.parseInt(data[k]);
					}	
					
					// One service table is made per day code, all sharing this station list; e.g.
					// "*,3,7,9" with two day codes makes two tables for stations 3, 7 and 9.
					currentTableNames = new String[dayCodes.length];
					
					for (int i = 0; i < dayCodes.length; i++)
					{
						currentTableNames[i] = db.createServiceTable(lineID, dayCodes[i], direction, stationIDs);
					}
				}
				else if (data[0].equals(""))
				{
					// end of table marker
				}
				else
				{
					// Each service row is written into every table of the current block; rows
					// before any "*" row go nowhere because the table list starts empty.
					for (int i = 0; i < currentTableNames.length; i++)
					{
						db.addService(currentTableNames[i], data, stationIDs);
					}
				}
			}
			
			db.setVersion(lineID, version);
			db.endTransaction(true);
		}
		
	}
	

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// cancel(true) interrupts the running task, which leads to onCancelled ending the
		// transaction and closing the database.
		if (dataTask != null)
			dataTask.cancel(true);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	/**
	 * display 1 announces the line being downloaded, with its id and name.
	 */
	private void sendBroadcast(int display, int lineID, String lineName)
	{
		Intent broadcast = new Intent(BROADCAST_ACTION);
		broadcast.putExtra("display", display);
		broadcast.putExtra("line_id", lineID);
		broadcast.putExtra("line_name", lineName);
		sendBroadcast(broadcast);
	}

	private void sendBroadcastProgress(int progress)
	{
		Intent broadcast = new Intent(BROADCAST_ACTION);
		broadcast.putExtra("display", 2);
		broadcast.putExtra("progress", progress);
		broadcast.putExtra("target", TARGET_PROGRESS);
		// The value is stored so a bound client calling getProgress sees the same value as the
		// last broadcast.
		this.progress = progress;
		sendBroadcast(broadcast);
	}

}
