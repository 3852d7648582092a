/*
 * Builds the add-event form's view and fills its two spinners, which IEAddEventActivity later
 * reads by the same ids when saving. The time zone spinner lists the id strings from a resource
 * array and preselects the device's default zone when it appears in that list. The reminder
 * spinner lists Minutes, Hours and Days in that order, the positions validateAndSave turns into
 * seconds. The other lifecycle methods only log.
 */
package com.evriria.activities.events;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.evriria.IEApplication;
import com.evriria.R;

import java.util.TimeZone;

public class IEAddEventFragment extends Fragment
{
    private String LOG_TAG = "IEAddEventFragment";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(IEApplication.PRINT_OUTPUT)
            Log.d(LOG_TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        if(IEApplication.PRINT_OUTPUT)
            Log.d(LOG_TAG, "onCreateView");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.add_event_fragment_view, container, false);

        Spinner tzDropDown = (Spinner) view.findViewById(R.id.tzDropDown);
        String[] ids = getActivity().getResources().getStringArray(R.array.timezones_array);

        // -1 means the default zone is not in the list, and the spinner's selection is then left
        // as is.
        int currentTZPosition = -1;
        String currentTZ = TimeZone.getDefault().getID();
        if(IEApplication.PRINT_OUTPUT)
            Log.d(LOG_TAG, "ids count:" + ids.length + " " + currentTZ);
        // Matching ignores case, and the loop does not stop at a match, so if an id appears twice
        // the last position wins.
        for(int i = 0; i < ids.length; ++i)
        {
            if(IEApplication.PRINT_OUTPUT)
                Log.d(LOG_TAG, "Availalbe ids:" + ids[i] + " " + TimeZone.getTimeZone(ids[i]).getDisplayName());
            if(currentTZ.equalsIgnoreCase(ids[i]))
            {
                currentTZPosition = i;
            }
        }

        // Spinner rows show the ids themselves, so getSelectedItem returns one of these strings.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),android.R.layout.simple_spinner_item, ids);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tzDropDown.setAdapter(adapter);

        if(currentTZPosition >= 0)
        {
            tzDropDown.setSelection(currentTZPosition);
        }

        Spinner reminderDropDown = (Spinner) view.findViewById(R.id.reminderDropDown);
        // Order matters: the activity multiplies by 60, 3600 or 86400 according to position 0, 1
        // or 2.
        String[] options = {"Minutes", "Hours", "Days"};
        adapter = new ArrayAdapter<CharSequence>(getActivity(),
                android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reminderDropDown.setAdapter(adapter);

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(IEApplication.PRINT_OUTPUT)
            Log.d(LOG_TAG, "onPause");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if(IEApplication.PRINT_OUTPUT)
            Log.d(LOG_TAG, "onActivityCreated");
    }
}
