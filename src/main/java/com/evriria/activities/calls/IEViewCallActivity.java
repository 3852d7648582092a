/*
 * Shows a single screen by inflating the view_call_view layout in onCreate; the activity keeps no
 * state of its own and never reads its launching intent.
 */
package com.evriria.activities.calls;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.R;

public class IEViewCallActivity extends Activity {
	
	private String LOG_TAG = "IEViewCallActivity";

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (IEApplication.PRINT_OUTPUT) { Log.d(LOG_TAG, "OnCreate"); }
        setContentView(R.layout.view_call_view);
    }

}
