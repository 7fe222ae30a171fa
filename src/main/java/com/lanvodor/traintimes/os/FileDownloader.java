/*
 * Fetches a URL with HTTP GET and returns the body as text, or parsed by executeJSON, retrying
 * failed requests after a doubling pause.
 */
package com.lanvodor.traintimes.os;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class FileDownloader 
{
	public static final int DEFAULT_RETRY_COUNT = 10;
	String _url;
	/**
	 * Kept on the instance and never reset, so repeated execute calls share one retry budget.
	 */
	int _retries = DEFAULT_RETRY_COUNT;
	
	public FileDownloader(String url)
	{
		_url = url;
	}
	
	public String execute() throws Exception
	{
		HttpGet getMethod = new HttpGet(_url);
		HttpClient client = new DefaultHttpClient();		
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		
		String fileData = null;
		// Pauses run 500, 1000, 2000 ms and so on, so ten retries can wait about 511 seconds.
		int delayMillis = 500;
		
		// Retry failed requests, doubling the wait each time, until the retries run out
		while (fileData == null)
		{
			try
			{
				fileData = client.execute(getMethod, responseHandler);
			}
			catch (Exception exception)
			{
				if (_retries == 0){
					// Rethrows the latest failure once retries are spent.
					throw exception;
				}
				Thread.sleep(delayMillis);
				delayMillis *= 2;
				_retries--;
			}
		}	
		
		return fileData;
	}
	
	public JSONObject executeJSON() throws Exception
	{
		String fileData = execute();		
		return new JSONObject(fileData);
	}	
}
