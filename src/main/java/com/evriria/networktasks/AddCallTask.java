package com.evriria.networktasks;

import android.os.AsyncTask;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.listeners.IEResponseDelegate;
import com.evriria.listeners.IETaskResponseObject;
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

/**
 * AddCallTask
 * <p/>
 * Class that handles the Adding a call log to the server
 */
public class AddCallTask extends AsyncTask<String, Integer, IETaskResponseObject> {
    private IEResponseDelegate delegate = null;
    private DefaultHttpClient httpClient;

    private String LOG_TAG = "AddCallTask";

    private String SERVLET_NAME = "Svt_AddNewCall";

    public AddCallTask() {

    }

    public void setDelegate(IEResponseDelegate _delegate) {
        this.delegate = _delegate;
    }

    @Override
    protected void onPreExecute() {

        if (IEApplication.PRINT_OUTPUT) {
            Log.d(LOG_TAG, "onPreExecute");
        }

        this.httpClient = new DefaultHttpClient();
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);

    }

    @Override
    protected IETaskResponseObject doInBackground(String... values) {

        if (IEApplication.PRINT_OUTPUT) {
            Log.d(LOG_TAG, "doInBackground:" + values[0] + " " + values[1]);
        }

        IETaskResponseObject responseObject = new IETaskResponseObject();

        String results = makeConnection(values[0], values[1]);

        if (results == null) {
            responseObject.setResponseType(IETaskResponseObject.TASK_FAILED_CONNECTING);
        } else if (results.indexOf("ERROR:") >= 0) {
            responseObject.setResponseType(IETaskResponseObject.TASK_ERROR_CONNECTING);
            responseObject.setMessage(results);

        } else {
            try {
                responseObject.setResponseType(IETaskResponseObject.TASK_SUCCEEDED);
                responseObject.setRecID(Integer.parseInt(results));
            } catch (Exception e) {
                if (IEApplication.PRINT_OUTPUT) {
                    Log.d(LOG_TAG, "Error Parsing Int");
                }
                responseObject.setResponseType(IETaskResponseObject.TASK_PARSING_ERROR);
                responseObject.setConnectionResult(results);

            }
        }

        return responseObject;
    }

    @Override
    protected void onPostExecute(IETaskResponseObject result) {

        if (IEApplication.PRINT_OUTPUT) {
            Log.d(LOG_TAG, "onPostExecute: ");
        }

        if (delegate != null) {
            delegate.responseReceived(result);
        }

        shutdownHttpClient();

    }

    @Override
    protected void onCancelled() {
        if (IEApplication.PRINT_OUTPUT) {
            Log.d(LOG_TAG, "onCancelled:");
        }
        shutdownHttpClient();
    }

    private String makeConnection(String data, String hhSyncID) {

        String result = null;
        BufferedReader r = null;

        try {
            // Create the Post request
            HttpPost httppost = new HttpPost("http://sync.example:8080/iedb3/" + SERVLET_NAME);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("CallInfo", data));
            nameValuePairs.add(new BasicNameValuePair("Timestamp", Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss")));
            nameValuePairs.add(new BasicNameValuePair("HHSyncID", hhSyncID));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpClient.execute(httppost);

            r = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                if (isCancelled()) {
                    break;
                }
                sb.append(line);
            }
            result = sb.toString();

            if (IEApplication.PRINT_OUTPUT) {
                Log.d(LOG_TAG, "Length: " + result.length() + " result: " + result);
            }

        } catch (Exception e) {
            if (IEApplication.PRINT_OUTPUT) {
                Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
            }
            result = null;
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;

    }

    private void shutdownHttpClient() {
        if (httpClient != null && httpClient.getConnectionManager() != null) {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
