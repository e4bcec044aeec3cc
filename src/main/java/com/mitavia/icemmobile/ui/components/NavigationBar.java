/*
 * A tab bar fragment with four tabs: calls, service, support and testing. Each tab has a clickable
 * RelativeLayout and a FrameLayout marker, and the marker's visibility shows which tab is
 * selected. A tap first asks the listener through onPageChanged, and the marker and mCurrentPage
 * change only when the listener returns true. setSelectedNavigationItem lets the host select a
 * page without asking the listener. All view fields stay null until onCreateView has run, so the
 * public methods need the view to exist first.
 */
package com.mitavia.icemmobile.ui.components;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemmobile.R;
import com.mitavia.icemmobile.ui.MainView;

public class NavigationBar extends Fragment {

	private NavigationBarListener mListener;

	/**
	 * These fields are package-private and assigned in onCreateView. They stay null before that
	 * call.
	 */
	RelativeLayout mNavigationCalls;
	RelativeLayout mNavigationService;
	RelativeLayout mNavigationSupport;
	RelativeLayout mNavigationTesting;
	FrameLayout mCallsSelected;
	FrameLayout mServiceSelected;
	FrameLayout mSupportSelected;
	FrameLayout mTestingSelected;

	// page indices: 1 calls, 2 service, 3 testing, 4 support
	private int mCurrentPage = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		QDLog.d("TEST", "navbar onCreateView", false);
		View view = inflater.inflate(R.layout.navigation_bar, container, false);

		mNavigationCalls = (RelativeLayout) view.findViewById(R.id.navigation_calls);
		mNavigationService = (RelativeLayout) view.findViewById(R.id.navigation_service);
		mNavigationSupport = (RelativeLayout) view.findViewById(R.id.navigation_support);

		mCallsSelected = (FrameLayout) view.findViewById(R.id.calls_selected);
		mServiceSelected = (FrameLayout) view.findViewById(R.id.service_selected);
		mSupportSelected = (FrameLayout) view.findViewById(R.id.support_selected);

		mNavigationCalls.setOnClickListener(callsTabListener);
		mNavigationService.setOnClickListener(serviceTabListener);
		mNavigationSupport.setOnClickListener(supportTabListener);

		mNavigationTesting = (RelativeLayout) view.findViewById(R.id.navigation_testing);
		mTestingSelected = (FrameLayout) view.findViewById(R.id.testing_selected);

		mNavigationTesting.setOnClickListener(testingTabListener);

		return view;
	}

	public void setSelectedNavigationItem(int position) {

		QDLog.d("TEST", "setSelectedNavigationItem:" + position, false);
		// A position that matches none of the four MainView constants is ignored, and both the
		// markers and mCurrentPage are left unchanged.
		switch (position) {

		case MainView.PAGE_CALLS:
			setCallsSelected();
			break;
		case MainView.PAGE_SERVICE:
			setServiceSelected();
			break;
		case MainView.PAGE_TESTING:
			setTestingSelected();
			break;
		case MainView.PAGE_SUPPORT:
			setSupportSelected();
			break;
		}

	}

	/**
	 * Hides all four markers but keeps mCurrentPage. Tapping the page that was last current
	 * therefore still does nothing until another tab is chosen.
	 */
	public void newTicketSelected() {
		mCallsSelected.setVisibility(View.GONE);
		mServiceSelected.setVisibility(View.GONE);
		mSupportSelected.setVisibility(View.GONE);
		mTestingSelected.setVisibility(View.GONE);
	}

	private View.OnClickListener callsTabListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Taps on the current tab, or taps made while no listener is set, are ignored. Because
			// mCurrentPage starts at -1, the first tap on any tab passes this check. The
			// listener's return value lets the host refuse the change, in which case the old
			// marker stays visible.
			if (mListener != null && mCurrentPage != MainView.PAGE_CALLS) {
				if (mListener.onPageChanged(MainView.PAGE_CALLS)) {
					setCallsSelected();
				}
			}
		}
	};

	private View.OnClickListener serviceTabListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mListener != null && mCurrentPage != MainView.PAGE_SERVICE) {
				if (mListener.onPageChanged(MainView.PAGE_SERVICE)) {
					setServiceSelected();
				}
			}
		}
	};

	private View.OnClickListener supportTabListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mListener != null && mCurrentPage != MainView.PAGE_SUPPORT) {
				if (mListener.onPageChanged(MainView.PAGE_SUPPORT)) {
					setSupportSelected();
				}
			}
		}
	};

	private View.OnClickListener testingTabListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mListener != null && mCurrentPage != MainView.PAGE_TESTING) {
				if (mListener.onPageChanged(MainView.PAGE_TESTING)) {
					setTestingSelected();
				}
			}
		}
	};

	/**
	 * Each set*Selected method records its page and shows exactly one marker while hiding the
	 * other three, which keeps mCurrentPage and the visible marker in step.
	 */
	private void setCallsSelected() {
		QDLog.d("TEST", "navbar setCallsSelected", false);
		mCurrentPage = MainView.PAGE_CALLS;
		mCallsSelected.setVisibility(View.VISIBLE);
		mServiceSelected.setVisibility(View.GONE);
		mSupportSelected.setVisibility(View.GONE);
		mTestingSelected.setVisibility(View.GONE);

	}

	private void setServiceSelected() {
		QDLog.d("TEST", "navbar setServiceSelected", false);
		mCurrentPage = MainView.PAGE_SERVICE;
		mCallsSelected.setVisibility(View.GONE);
		mServiceSelected.setVisibility(View.VISIBLE);
		mSupportSelected.setVisibility(View.GONE);
		mTestingSelected.setVisibility(View.GONE);

	}

	private void setSupportSelected() {
		mCurrentPage = MainView.PAGE_SUPPORT;
		mCallsSelected.setVisibility(View.GONE);
		mServiceSelected.setVisibility(View.GONE);
		mSupportSelected.setVisibility(View.VISIBLE);
		mTestingSelected.setVisibility(View.GONE);

	}

	private void setTestingSelected() {
		mCurrentPage = MainView.PAGE_TESTING;
		mCallsSelected.setVisibility(View.GONE);
		mTestingSelected.setVisibility(View.VISIBLE);
		mServiceSelected.setVisibility(View.GONE);
		mSupportSelected.setVisibility(View.GONE);

	}

	/**
	 * The host implements this to approve or refuse a tab change. A tab is highlighted only when
	 * onPageChanged returns true.
	 */
	public interface NavigationBarListener {
		/**
		 * Navigation page changed listener
		 * 
		 * @param newPage
		 *            The new page index.
		 * @return true if there is a need to change current page
		 */
		boolean onPageChanged(int newPage);
	}

	/**
	 * Until a listener is set, tab taps have no effect. setSelectedNavigationItem still works
	 * without one.
	 */
	public void setNavigationBarListener(NavigationBarListener aListener) {
		mListener = aListener;
	}

}
