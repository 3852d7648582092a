/*
 * Posts a record's new status to a status-update servlet on a background thread and hands the
 * classified outcome to a listener. The caller sets the delegate, then executes with the base URL,
 * record ID, new status and sync ID. onPreExecute builds the HTTP client on the UI thread, and
 * doInBackground waits two seconds before calling makeConnection, which returns the response body
 * or null. onPostExecute passes the result to the delegate. The client is created per run and shut
 * down after delivery or on cancellation, and an AsyncTask can only be executed once.
 */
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

//UpdateCallStatus
public class UpdateCallStatusTask extends AsyncTask <String, Integer,
IETaskResponseObject>{

    /**
     * Receives the result on the UI thread; if it is left null, the result is built but dropped.
     */
    private IEResponseDelegate delegate = null;
    private String LOG_TAG = "UpdateCallStatusTask";
    private String SERVLET_NAME = "Svt_UpdateCallStatus";
    private DefaultHttpClient httpClient;

    /**
     * Only needs to be set before the task finishes, because onPostExecute reads the field at that
     * point.
     */
    public void setDelegate (IEResponseDelegate _delegate){
        delegate = _delegate;
    }


    @Override
    protected void onPreExecute() {
        if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onPreExecute");

        httpClient = new DefaultHttpClient();

        // A 25,000 ms socket read timeout; a server silent for longer makes execute or readLine
        // throw, which makeConnection turns into a null result.
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000); //Timeout Limit
    }


    @Override
    protected IETaskResponseObject doInBackground(String... params) {
        if (IEApplication.PRINT_OUTPUT) Log.d( LOG_TAG, "doInBackground:" + params[0] +" " +
                params[1]);
        // Waits two seconds before posting; an interrupt during the wait is swallowed and the
        // request still goes out.
        try { Thread.sleep(2000); } catch(Exception ex){}

        IETaskResponseObject response = new IETaskResponseObject();

        // Needs at least four parameters, in the order base URL, record ID, new status, sync ID;
        // fewer throw on this background thread.
        String connectionResults = makeConnection(params[0], params[1], params[2], params[3]);

        // A null body (exception or timeout), a body containing "ERROR:" anywhere, or an empty
        // body all count as a failed connection. For example, "ERROR: no record" fails, while "OK"
        // succeeds and is passed on whole as additional data.
        if (connectionResults == null || connectionResults.indexOf("ERROR:") >= 0 ||
            connectionResults.length() == 0) {
            response.setResponseType(IETaskResponseObject.TASK_FAILED_CONNECTING);
        }else{
            response.setResponseType(IETaskResponseObject.TASK_SUCCEEDED);
            response.setAdditionalData(connectionResults);
        }


        return response;

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (IEApplication.PRINT_OUTPUT) Log.d( LOG_TAG, "onProgressUpdate: GetAllEventsTask: "+values[0]);

    }

    @Override
    protected void onPostExecute(IETaskResponseObject result){
        if (IEApplication.PRINT_OUTPUT) Log.d( LOG_TAG, "onPostExecute: ");

        if (delegate != null){
            delegate.responseReceived(result);
        }

        // Runs after delivery, so the delegate has the result before the connection manager is
        // released.
        shutdownHttpClient();
    }

    @Override
    protected void onCancelled() {
        if (IEApplication.PRINT_OUTPUT) Log.d( LOG_TAG, "onCancelled:");
        // AsyncTask calls this instead of onPostExecute once the task is cancelled, so the
        // delegate is never told; only the client is released.
        shutdownHttpClient();
    }

    private String makeConnection(String _baseURL, String _recID, String _newStatus,
                                  String _hhSyncID){
        String result = null;


        BufferedReader reader = null;

        try { // Post the update to the servlet
            // The servlet name is appended as is, so the base URL must end with a slash.
            HttpPost httppost = new HttpPost(_baseURL+SERVLET_NAME);

            //PARAMETERS
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
            nameValuePairs.add(new BasicNameValuePair("RecordID", _recID));
            nameValuePairs.add(new BasicNameValuePair("Status", _newStatus));
            nameValuePairs.add(new BasicNameValuePair("Email", "YOUR_ACCOUNT_ID|iphone"));
            nameValuePairs.add(new BasicNameValuePair("Timestamp", Utility.getFormattedDate(new Date
                    (), "yyyy-MM-dd aa hh:mm:ss")));
            nameValuePairs.add(new BasicNameValuePair("HHSyncID", _hhSyncID));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpClient.execute(httppost);
            //END PARAMETERS

            reader = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));

            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined with no separator, so "12\nOK" becomes "12OK". A cancel during
            // reading stops early and keeps only the lines read so far.
            while ((line = reader.readLine()) != null) {
                if (isCancelled()) { //CHeck to see if user has interrupted
                    break;
                }
                sb.append(line);
            }
            result = sb.toString();

            if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,
                    "Length: " + result.length() + " result: " + result);
        }
        catch (Exception ex) {
            // Any failure before result is assigned, including a timeout partway through reading,
            // leaves the return value null.
            if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Exception: "+ex.getLocalizedMessage());
        }
        finally {
            // Closing the reader also closes the response content stream; a failure to close is
            // only printed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception exx) {
                    exx.printStackTrace();
                }
            }
        }


        return result;
    }

    private void shutdownHttpClient() {
        if(httpClient != null & httpClient.getConnectionManager() != null) {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
