/*
 * Fills the screen when the map cannot be shown: it inflates the fallback layout and locks the
 * screen to portrait. If Play services turn out to be available, the explanation text is changed.
 */
package com.mitavia.icemmobile.ui;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitavia.icemengine.utils.ICEMUtil;
import com.mitavia.icemmobile.R;

public class MapsNotInstalled extends Fragment {

    public MapsNotInstalled() {
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View view = inflater.inflate(R.layout.mapview_no_google_maps, container, false);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        boolean playServicesAvailable = ICEMUtil.isPlayServicesAvailable(getActivity());

        // With Play services present, the message says that terms still need accepting instead of
        // saying the services are missing.
        if(playServicesAvailable) {
            TextView message = (TextView) view.findViewById(R.id.map_failure_explanation);
            message.setText(R.string.play_services_needs_tc_accepting);
        }
        return view;
    }
}
