package com.evriria.networktasks;

import android.os.AsyncTask;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.listeners.IEResponseDelegate;
import com.evriria.listeners.IETaskResponseObject;
import com.evriria.parsers.IEParser;
import com.evriria.types.IECall;
import com.evriria.types.IEContact;
import com.evriria.types.IEEvent;
import com.evriria.utility.Utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public class GetServerCAETask extends AsyncTask<String, Integer, IETaskResponseObject>
{
	private DefaultHttpClient httpClient; //used for async tasks
	private IEResponseDelegate delegate = null; //Call back interface
	private IEParser ieParser;
	private String LOG_TAG = "GetServerCAETask";
	private int ADDRESS_TYPE = 1;
	private int CALL_TYPE = 2;
	private int EVENT_TYPE = 3;
	//Xml for calls, addresses, events
    private String SERVLET_NAME = "Svt_GetServerCAE";
    private int sentCallNum; //number of call records sent to the server
    private int sentAddressNum; //number of address records sent to the server
    private int sentEventNum; //number of event records sent to the server
    private int totalNum; //total number of records on the server for this user     

	public void setDelegate(IEResponseDelegate _delegate) 
	{
		delegate = _delegate; //Assigned the delegate
	}

	@Override
	protected void onPreExecute() 
	{
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onPreExecute");

		httpClient = new DefaultHttpClient();
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);
		ieParser = new IEParser();
	}

	@Override
	protected IETaskResponseObject doInBackground(String... urlParams)
	{
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "doInBackground:" + urlParams[0]);

		try
		{
			Thread.sleep(2000);
		}
		catch (Exception e) {}
		
		IETaskResponseObject response = new IETaskResponseObject();
		
		String connectionResults = makeConnection(urlParams[0], urlParams[1]);//Request string

		if (connectionResults != null && connectionResults.indexOf("ERROR:") < 0 && connectionResults.length() != 0)
		{	
			this.stripRecordNumbers(connectionResults); //strip off the record numbers, set the counters
			
			if(sentCallNum > 0) //Probably a more elegant way to do this.
			{
				String data = this.stripDataForType(connectionResults, CALL_TYPE); //strip out call data here
				if(data != null)
				{
					ArrayList<ArrayList<IECall>> calls = ieParser.parseGetAllCallsXML(data); //CALL_TYPE 
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Calls: " + calls);
				}
			}//If sentCallNum > 0  
			
			if(sentAddressNum > 0) //Probably a more elegant way to do this.
			{
				String data = this.stripDataForType(connectionResults, ADDRESS_TYPE); //strip out address data here
				if(data != null)
				{
					ArrayList<ArrayList<IEContact>> contacts = ieParser.parseGetAllContactsXML(data, false);//ADDRESS_TYPE
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Contacts: " + contacts);
				}
			}//If sentAddressNum > 0 

			
			if(sentEventNum > 0) //Probably a more elegant way to do this.
			{
				String data = this.stripDataForType(connectionResults, EVENT_TYPE); //strip out events data here
				if(data != null)
				{
					ArrayList<ArrayList<IEEvent>>  events = ieParser.parseGetAllEventsXML(data); //EVENT_TYPE
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Events: " + events);
				}
			}//If sentEventNum > 0 

			
		}
		else
		{
			response.setResponseType(IETaskResponseObject.TASK_FAILED_CONNECTING);
		}
		
		return response;
	}

	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onProgressUpdate: GetAllEventsTask: " + progress[0]);
	}

	@Override
	protected void onPostExecute(IETaskResponseObject result) 
	{
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onPostExecute: ");

		if(delegate != null)
		{
			delegate.responseReceived(result); //Trigger an action on the delegate which is the controller activity.    	
		}
		
		shutdownHttpClient();
	}
	
	@Override
	protected void onCancelled()
	{
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onCancelled:");
		shutdownHttpClient();
	}

	private String makeConnection(String _getAddresses, String _baseURL)
	{
		String result = null;
		
		BufferedReader buffer = null;

		try
		{
			HttpPost httppost = new HttpPost(_baseURL + SERVLET_NAME);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("GetAddresses", _getAddresses));//addresses to get
			nameValuePairs.add(new BasicNameValuePair("Email", "USER_ID_PLACEHOLDER|iphone"));//user name
			nameValuePairs.add(new BasicNameValuePair("Timestamp", Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss")));//timestamp
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));  //set your post data here
					
			HttpResponse response = httpClient.execute(httppost); //make request
			buffer = new BufferedReader(new InputStreamReader(response.getEntity().getContent())); //Get data from server

			StringBuilder builderResult = new StringBuilder();
			String line = "";   
			
			while ((line = buffer.readLine()) != null && !isCancelled()) //put result into a StringBuilder
			{
				builderResult.append(line);
			}
				
			result = builderResult.toString(); //Convert result to a string
			
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Length: " + result.length() + " result: " + result);
			 
		}
		catch (Exception e)
		{
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
			result = null;
		}
		finally
		{

			 if (buffer != null)
	         {
	             try
	             {
	            	 buffer.close();
	             }
	             catch (Exception ex)
	             {
	               ex.printStackTrace();
	             }
	         }
			
		}
	
		return result;
	}
	
	private void shutdownHttpClient() 
    {
        if(httpClient!=null & httpClient.getConnectionManager()!=null)
            httpClient.getConnectionManager().shutdown();
    }
	
	private void stripRecordNumbers(String _xml)
	{
		//<cno>0</cno><ano>3</ano><eno>2</eno><rno>5</rno>)
		//Tags: ["<rno>", "</rno>", "<cno>", "</cno>", "<ano>", "</ano>", "<eno>", "</eno>"
		try
		{
			int start = _xml.indexOf("<cno>");
			int end = _xml.indexOf("</cno>");
			this.sentCallNum = Integer.parseInt(_xml.substring(start + "<cno>".length(), end));//cast to int
			
			start = _xml.indexOf("<ano>");
			end = _xml.indexOf("</ano>");
			this.sentAddressNum = Integer.parseInt(_xml.substring(start + "<ano>".length(), end));//cast to int
			
			start = _xml.indexOf("<eno>");
			end = _xml.indexOf("</eno>");
			this.sentEventNum = Integer.parseInt(_xml.substring(start + "<eno>".length(), end));//cast to int
			
			start = _xml.indexOf("<rno>");
			end = _xml.indexOf("</rno>");
			this.totalNum = Integer.parseInt(_xml.substring(start + "<rno>".length(), end));//cast to int
			
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "sentCallNum: " + this.sentCallNum + " sentAddressNum: " + this.sentAddressNum + " sentEventNum: " + this.sentEventNum + " totalNum: " + this.totalNum);
			
		}catch(Exception e){
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "stripCallDataAndRecordNumbers Exception: " + e.getLocalizedMessage());
		}
	
	}
	
	private String stripDataForType(String _xml, int _type)
	{//Tags: ["<C><![CDATA[", "]]></C>", "<A><![CDATA[", "]]></A>", "<E><![CDATA[", "]]></E>"];
		int start = 0;
		int end = 0;
		String data = null;
		
		if(_type == this.CALL_TYPE)
		{
			start = _xml.indexOf("<C><![CDATA[") + "<C><![CDATA[".length();
			end = _xml.indexOf("]]></C>");
		}
		else if(_type == this.ADDRESS_TYPE)
		{
			start = _xml.indexOf("<A><![CDATA[") + "<A><![CDATA[".length();
			end = _xml.indexOf("]]></A>");
		}
		else if(_type == this.EVENT_TYPE)
		{
			start = _xml.indexOf("<E><![CDATA[") + "<E><![CDATA[".length();
			end = _xml.indexOf("]]></E>");
		}
		
        if(start != -1 && end != -1)
        	data = _xml.substring(start, end);
        
		return data;
	}
}
