/*
 * Runs three separate network steps on a background thread, each in its own try block. The first
 * sets a status and alert texts on every line in db.lines from an alerts JSON. The second parses
 * an XML delay list into trainDelays. The third compares each line's stored version with a
 * downloaded version map and flags an update. A failure in one step only records its error in
 * message, and the next step still runs. Callers read getTrainDelays() and updateRequired once the
 * task is done.
 */
package com.lanvodor.traintimes.data;

import android.content.Context;

import com.lanvodor.traintimes.entities.Delay;
import com.lanvodor.traintimes.entities.Line;
import com.lanvodor.traintimes.os.AsyncTask;
import com.lanvodor.traintimes.os.FileDownloader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GetHealthBoardAlerts extends AsyncTask<Void, Void, Void>
{
	TrainDatabase db;
	Context context;
	/**
	 * Stays null until readDelays parses a response. If a parseInt fails partway through, it keeps
	 * only the delays read before that element.
	 */
	ArrayList<Delay> trainDelays;
	/**
	 * Becomes true only when some line's version differs, and the same flag is stored through
	 * AppData.
	 */
	protected boolean updateRequired;
	
	/**
	 * Stays empty if no step fails. Each failure overwrites it, so only the last error is kept.
	 */
	String message = "";
	
	public GetHealthBoardAlerts(Context context, TrainDatabase db)
	{
		this.db = db;
		this.context = context;
	}
	
	public ArrayList<Delay> getTrainDelays()
	{
		return trainDelays;
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{		        
			HttpClient httpclient = new DefaultHttpClient();		
	        HttpPost post = new HttpPost("http://www.metrotrains.com.au/api?op=get_healthboard_alerts");
	
	        // Get the result as a String       
	        ResponseHandler<String> responseHandler = new BasicResponseHandler(); 
	         
	        // BasicResponseHandler throws for an HTTP status of 300 or more, which sends control
	        // to the catch below.
	        String response = httpclient.execute(post, responseHandler);
			JSONObject serviceResponse = new JSONObject(response);           
	
	        readService(serviceResponse);
	
	        // Called once line statuses are set and before the delay and version steps start.
	        this.publishProgress();
		}
		catch (Exception ex)
		{
			message = "Update failed: " + ex.getMessage();
		}

		try
		{		        
			FileDownloader getDelays = new FileDownloader("http://appdev.example/android/traintrapper/services/get_delays.php?version=2.3.1");
			String delayResponse = getDelays.execute();
			readDelays(delayResponse);
		}
		catch (Exception ex)
		{
			message = "Update failed: " + ex.getMessage();
		}
				
		try
		{
			FileDownloader getData = new FileDownloader("http://www.appdev.example/android/traintrapper/timetables/v2/timetable.data");
			JSONObject data = getData.executeJSON();
			// Stops at the first line whose version differs. A missing "line_<id>" key makes
			// getString throw, so no update is flagged and the failure goes to message.
			for (int i = 0; i < db.lines.size(); i++)
			{
				Line line = db.lines.get(i);
				String version = data.getString("line_" + Integer.toString(line.getID()));
						
				String currentVersion = line.getVersion();

				if (!currentVersion.equals(version))
				{
					updateRequired = true;
					AppData.setUpdateRequired(context, true);
					// Returns at the first mismatch, so any remaining lines are not checked.
					return null;
				}
			}				
		}				
		catch (Exception ex)
		{
			message = "Update failed: " + ex.getMessage();
		}

		return null;
	}

	private void readDelays(String response) throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();		
		try
		{
			// Rejects any response that contains a DOCTYPE. A parser that does not know this
			// feature throws here, the error is ignored, and parsing goes on with entity expansion
			// turned off.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException ex)
		{
			// feature not supported by this parser
		}
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		
		Document doc = builder.parse(new InputSource(new StringReader(response)));

		NodeList delays = doc.getElementsByTagName("delay");
		
		// A new list is made only after the parse succeeds, so a parse error leaves the previous
		// value (null at first) in place.
		trainDelays = new ArrayList<Delay>();
		for (int i = 0; i < delays.getLength(); i++)
		{
			Element delayElement = (Element)delays.item(i);
			
			// Each delay element needs integer service_id and delay attributes. A missing
			// attribute reads as an empty string, parseInt then throws, and the exception leaves
			// this method.
			int serviceID = Integer.parseInt(delayElement.getAttribute("service_id"));
			int delay = Integer.parseInt(delayElement.getAttribute("delay"));
			
			trainDelays.add(new Delay(serviceID, delay));
		}
	}
	
	private void readService(JSONObject jServiceUpdate) throws JSONException, ParserConfigurationException, SAXException, IOException
	{
		for (int i = 0; i < db.lines.size(); i++)
		{
			Line line = db.lines.get(i);
			
			String status = null;
			String[] details = null;
			
			// The key is the line's metro line ID. A line with no entry gets good service and null
			// details.
			if (jServiceUpdate.has(line.getMetroLineID()))
			{
				JSONObject lineEntry = jServiceUpdate.getJSONObject(line.getMetroLineID());
				
				// Errors in this block are dropped. For example, with three alerts where the
				// second has no alert_text, details is [text0, null, null] and status is the first
				// alert's type.
				try
				{
					JSONArray alerts = lineEntry.getJSONArray("alerts");
								
					details = new String[alerts.length()];
					for (int j = 0; j < alerts.length(); j++)
					{					
						JSONObject alert = alerts.getJSONObject(j);
						
						String alertType = alert.getString("alert_type");
						String alertText = alert.getString("alert_text");
						
						details[j] = alertText;

						// The status comes from the first alert's type only, while every alert's
						// text is kept in details.
						if (status == null) status = alertType;					
					}			
				}
				catch (Exception ex) { }
			}
			
			// Also covers an entry with an empty alerts array. In that case details is a
			// zero-length array rather than null.
			if (status == null) status = Line.GOOD_SERVICE;

			line.setStatus(status);
			line.setStatusDetails(details);
		}		
	}
}
