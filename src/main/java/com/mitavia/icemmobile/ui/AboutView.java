/*
 * Fragment for the about screen: it inflates its layout, locks the hosting activity to portrait
 * and fills the licence text from a formatted string resource with two URL arguments.
 */
package com.mitavia.icemmobile.ui;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemmobile.R;

public class AboutView extends Fragment {
	private static final String TAG = AboutView.class.getName();

	public AboutView() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		QDLog.d(TAG, "onCreateView", false);
		View view = inflater.inflate(R.layout.about_view, container, false);
		
		// The lock is set on the activity rather than the fragment, and nothing in this class
		// restores the earlier orientation.
		getActivity().setRequestedOrientation(
	            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		TextView licenceView = (TextView)view.findViewById(R.id.aboutViewLicence);
		// setting up the licence view
		licenceView.setText(getString(R.string
				.about_licenses, "http://www.vendor.example/eula", "http://www.vendor.example/privacy"));
		return view;
	}

}
