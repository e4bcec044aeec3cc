/*
 * Shows a home screen of six tappable tiles, each forwarding a page constant from MainView to the
 * hosting activity through OnStartItemSelected. The host is captured in onAttach, which throws a
 * ClassCastException naming the activity if the host does not implement the interface. Because of
 * that check, each click handler set up later in onCreateView calls mListener directly, with no
 * null or type check.
 */
package com.mitavia.icemmobile.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemmobile.R;

public class StartView extends Fragment {

  private static final String TAG = StartView.class.getName();


  /** Interface to be implemented by startview container. **/
  public static interface OnStartItemSelected {
    /**
     * Receives the page constant of the tapped tile; the host decides what opening that page
     * means.
     */
    public void OnItemSelected(int itemIdx);
  }

  /** Listener to all container actions. **/
  OnStartItemSelected mListener;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      // The exception is rethrown with the activity's description and the missing interface, so
      // the failing host can be identified from the error.
      mListener = (OnStartItemSelected) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnStartItemSelected");
    }

  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    QDLog.d(TAG, "onCreateView", false);
    View view;

    view = inflater.inflate(R.layout.startview, container, false);
    // Locks the host activity to portrait every time this view is built.
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    // Each tile maps to exactly one page. Each ID must exist in the startview layout, because
    // findViewById returns null otherwise and the setOnClickListener call then throws.
    final LinearLayout runTest = (LinearLayout) view.findViewById(R.id.open_main_test);

    runTest.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View clickedView) {
        mListener.OnItemSelected(MainView.PAGE_TESTING);
      }
    });

    final LinearLayout ticketForm = (LinearLayout) view.findViewById(R.id.open_main_ticket);

    ticketForm.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View clickedView) {
        mListener.OnItemSelected(MainView.PAGE_SUPPORT);
      }
    });


    final LinearLayout mapView = (LinearLayout) view.findViewById(R.id.open_main_map);

    mapView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View clickedView) {
        mListener.OnItemSelected(MainView.PAGE_MAP);
      }
    });

    // This tile opens the statistics page.
    final LinearLayout tileView = (LinearLayout) view.findViewById(R.id.open_main_stats);

    tileView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View clickedView) {
        mListener.OnItemSelected(MainView.PAGE_STATS);
      }
    });

    final LinearLayout settings = (LinearLayout) view.findViewById(R.id.open_main_settings);

    settings.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View clickedView) {
        mListener.OnItemSelected(MainView.PAGE_SETTINGS);
      }
    });

    final LinearLayout about = (LinearLayout) view.findViewById(R.id.open_main_about);

    about.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View clickedView) {
        mListener.OnItemSelected(MainView.PAGE_ABOUT);
      }
    });

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    QDLog.d(TAG, "onResume", false);

  }

}
