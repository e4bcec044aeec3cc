/*
 * Renders one ThroughputEvent as a two-slice ring chart with text fields around it, and is meant
 * to be extended by subclasses. A subclass first calls setupDetailView to bind the views and read
 * the speed-unit setting. It then sets the reference event mMaxEvent, either from the largest
 * result passed to onEventsReady, from setReferenceValue, or from the value stored for the current
 * network through setReferenceValueBasedOnNetwork. After that it calls setDetailResult. mMaxEvent
 * is shared state: it drives both the fill percentage of speed rings and the rating that picks
 * each event's color. The place name is looked up in the background by LocTask and fills in after
 * the rest of the view.
 */
package com.mitavia.icemmobile.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.ICEMSettings;
import com.mitavia.icemengine.detection.NetworkStatusManager;
import com.mitavia.icemengine.detection.ThroughputDataManager;
import com.mitavia.icemengine.model.ThroughputEvent;
import com.mitavia.icemengine.utils.NetworkUtil;
import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemengine.utils.TimeUtil;
import com.mitavia.icemmobile.R;
import com.mitavia.icemmobile.ui.components.AutoResizeTextView;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public abstract class MeasurementDetailFragment extends Fragment implements DatabaseMeasurementListener {

	private static final String TAG = MeasurementDetailFragment.class.getSimpleName();

	private PieChart mPieChart;
	private TextView mDetailDate;
	private TextView mDetailNetwork;
	private TextView mDetailNetworkName;
	private TextView mDetailLocation;
	private TextView mDetailCenter1;
	private TextView mDetailCenter2;
	private TextView mDetailCenter3;
	private TextView mDetailCenter4;
	private LinearLayout mDetail;
	private ImageView mMeasTypeIcon;
	private AutoResizeTextView mMeasTypeText;
	private AutoResizeTextView mQualityText;
	private AutoResizeTextView mSpeedText;
	private boolean mUnitKbps = false;
	/**
	 * Its resultMax is the 100% mark for speed rings and the basis for computed ratings; it stays
	 * null until onEventsReady receives a non-empty list or setReferenceValue runs.
	 */
	private ThroughputEvent mMaxEvent = null;
	private boolean mDynamic = false; // piechart is updated in place instead of animated
	private WifiManager mWifiManager;
	private TelephonyManager mTelephonymanager;
	private float mRefVal = 0;
	/**
	 * Stays -1 until setReferenceValueBasedOnNetwork runs; there, 30 marks Wi-Fi and any other
	 * value is the telephony network type.
	 */
	protected int mNetworkType = -1;
	protected String mNetworkName;

	@Override
	public void onEventsReady(final List<ThroughputEvent> list) {
		// Picks the event with the largest resultMax by Float.compare. A null or empty list leaves
		// any earlier mMaxEvent in place instead of clearing it.
		int cnt = 0;
		if (list != null) {
			cnt = list.size();
			QDLog.d(TAG, "received events:" + cnt, false);
			if (cnt != 0) {
				mMaxEvent = Collections.max(list, new Comparator<ThroughputEvent>() {
					@Override
					public int compare(ThroughputEvent o1, ThroughputEvent o2) {
						return Float.compare(o1.resultMax, o2.resultMax);
					}
				});
			}
		}

	}

	/**
	 * Sets empty PieData so the chart draws nothing, because the no-data text is blank. Only the
	 * type icon's visibility is changed; the other views keep their visibility.
	 */
	protected void clearDetailResult() {
		PieData pieData = new PieData();
		mPieChart.setCenterText("");
		mPieChart.setData(pieData);
		mPieChart.invalidate();
		mDetailCenter1.setText("");
		mDetailCenter2.setText("");
		mDetailCenter3.setText("");
		mDetailCenter4.setText("");
		mMeasTypeIcon.setVisibility(View.INVISIBLE);
		mDetailNetwork.setText("");
		mDetailNetworkName.setText("");
		mDetailDate.setText("");
		mDetailLocation.setText("");
		mSpeedText.setText("");
		mMeasTypeText.setText("");
		mQualityText.setText("");
	}

	/**
	 * Reuses the main value line to show a gray message in place of a result.
	 */
	protected void setDetailInfoText(String str) {
		mDetailCenter2.setTextColor(getResources().getColor(R.color.facelift_icon_gray));
		mDetailCenter2.setText(str);
	}

	protected void setDetailResult(final ThroughputEvent event) {
		QDLog.d(TAG, "event:" + event.toString());
		float percent = 0;
		String speedVal;
		String speedAvgVal;
		float speed;
		float speedAvg;
		float referenceMax;
		String legend;

		// With kbps the raw resultMax and resultAvg are shown; otherwise they are converted to
		// Mbps. The ring percentage below uses the raw resultMax in both cases, so the unit does
		// not change the fill.
		if (mUnitKbps == true) {
			legend = getString(R.string.speed_unit_kbps);
			speed = event.resultMax;
			speedAvg = event.resultAvg;
		} else {
			legend = getString(R.string.speed_unit);
			speed = event.getResultAsMbps();
			speedAvg = event.getResultAvgAsMbps();
		}
		// Without a reference the event is compared with itself, so a speed ring is drawn full.
		referenceMax = event.resultMax;
		if (mMaxEvent != null) {
			referenceMax = mMaxEvent.resultMax;
		}

		// At most one fraction digit in the default locale, so 12.345 is shown as 12.3.
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(1);
		speedVal = df.format(speed);
		speedAvgVal = df.format(speedAvg);

		// This call may also compute event.rating and store it, and the YouTube and browser branch
		// below reads that rating for its percentage.
		int mColor = getEventColor(event);
		// Passive events (-1) and speed tests fill the ring by speed relative to the reference.
		// For example, 30 against 40 gives 75; anything above the reference is capped at 100, and
		// a reference of -1 gives 0.
		if ((event.activeTestType == -1) || (event.activeTestType == ICEMService.ACTIVE_TEST_SPEED)) {
			if (referenceMax == -1) {
				percent = 0;
			} else {
				percent = (100 * event.resultMax) / referenceMax;
				if (percent > 100) percent = 100;
			}
			QDLog.d("TEST", "resultMax:" + event.resultMax + ", referenceMax:" + referenceMax);
			mDetailCenter1.setText(getResources().getString(R.string.speed));
			mDetailCenter2.setText(speedVal);
			mDetailCenter3.setText(legend);
			mDetailCenter4.setVisibility(View.GONE);
			mDetailCenter2.setTextColor(mColor);
			mSpeedText.setVisibility(View.INVISIBLE);
			mQualityText.setVisibility(View.INVISIBLE);
		} else if ((event.activeTestType == ICEMService.ACTIVE_TEST_YOUTUBE) || (event.activeTestType == ICEMService.ACTIVE_TEST_BROWSER)) {
			if (event.activeTestType == ICEMService.ACTIVE_TEST_YOUTUBE) {
				mDetailCenter1.setText(getResources().getString(R.string.buffering_time));
				// bufferingTime is in milliseconds, so 2500 is shown as "2.5 s".
				mDetailCenter2.setText(df.format((float)event.bufferingTime/1000) + " s");
				mDetailCenter3.setText(getResources().getString(R.string.interruption));
				mDetailCenter4.setText(event.interruptions + "");
				if (event.videoQuality != null) {
					SpannableString qual = new SpannableString(getResources().getString(R.string.quality));
					// The plain label is set first, then the quality string is appended as a span
					// in the rating color.
					mQualityText.setText(qual + " ");
					Spannable ssf = new SpannableString(event.videoQuality);
					ssf.setSpan(new ForegroundColorSpan(mColor), 0, ssf.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mQualityText.append(ssf);
					mQualityText.setVisibility(View.VISIBLE);
				}
			} else if (event.activeTestType == ICEMService.ACTIVE_TEST_BROWSER) {
				mDetailCenter1.setText(getResources().getString(R.string.total_time));
				mDetailCenter2.setText(df.format((float)event.totalTime/1000) + " s");
				mDetailCenter3.setText(getResources().getString(R.string.time_to_first_byte));
				mDetailCenter4.setText(event.timeToFirstByte + " ms");
				mQualityText.setVisibility(View.INVISIBLE);
			}
			mDetailCenter2.setTextColor(mColor);
			mDetailCenter4.setTextColor(mColor);
			mDetailCenter4.setVisibility(View.VISIBLE);
			// The second line shows the average speed in the rating color, followed by the unit in
			// the default color.
			SpannableString speedLabel = new SpannableString(getResources().getString(R.string.speed));
			mSpeedText.setText(speedLabel + " ");
			Spannable ssf = new SpannableString(speedAvgVal + " ");
			ssf.setSpan(new ForegroundColorSpan(mColor), 0, ssf.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mSpeedText.append(ssf);
			ssf = new SpannableString(legend);
			mSpeedText.append(ssf);
			mSpeedText.setVisibility(View.VISIBLE);
			// A rating of 4 gives ((4/5)*100) = 80 percent.
			percent = ((float)event.rating / 5) * 100;
			QDLog.d(TAG, "percent: " + percent + ", rating:" + event.rating);
		}
		// Index 0 is the filled slice and index 1 the gray remainder; it pairs with the two blank
		// x labels and the two colors added at 0 and 1.
		ArrayList<Entry> yVals1 = new ArrayList<Entry>();
		yVals1.add(new Entry(percent, yVals1.size()));
		yVals1.add(new Entry(100-percent, yVals1.size()));

		PieDataSet set1 = new PieDataSet(yVals1, "");
		set1.setSliceSpace(3f);

		ArrayList<String> xVals = new ArrayList<String>();
		xVals.add("");
		xVals.add("");

		ArrayList<Integer> colors = new ArrayList<Integer>();
		colors.add(0, mColor);
		colors.add(1, 0xffcccccc);
		set1.setColors(colors);
		set1.setDrawValues(false);

		PieData data = new PieData(xVals, set1);
		mPieChart.setData(data);
		mPieChart.highlightValues(null);
		mPieChart.setDrawSliceText(false);
		mPieChart.setDescription("");
		// In dynamic mode the chart is redrawn at once, so repeated updates don't replay the 1500
		// ms animation on each axis.
		if (mDynamic) {
			mPieChart.notifyDataSetChanged();
			mPieChart.invalidate();
		} else {
			mPieChart.animateXY(1500, 1500);
		}
		// The location text is set later from LocTask, so it can appear after the other fields.
		setLocation(event);
		mDetailNetworkName.setText(event.networkName);
		mDetailNetworkName.setVisibility(View.VISIBLE);
		// -1 marks an unknown network type or time, and that field is then hidden.
		if (event.networkType != -1) {
			mDetailNetwork.setText(getNetworkTypeText(event));
			mDetailNetwork.setVisibility(View.VISIBLE);
		} else {
			mDetailNetwork.setVisibility(View.INVISIBLE);
		}
		if (event.time != -1) {
			mDetailDate.setText(TimeUtil.millisecondsToString(event.time));
			mDetailDate.setVisibility(View.VISIBLE);
		} else {
			mDetailDate.setVisibility(View.INVISIBLE);
		}

		// The measurement-type icon and label appear only outside dynamic mode.
		if (mDynamic == false) {
			mMeasTypeIcon.setVisibility(View.VISIBLE);
			if (event.activeTestType == ICEMService.ACTIVE_TEST_SPEED) {
				mMeasTypeIcon.setImageResource(R.drawable.speed_sm_gray);
				mMeasTypeText.setText(getResources().getString(R.string.map_view_test_type1));
			} else if (event.activeTestType == ICEMService.ACTIVE_TEST_YOUTUBE) {
				mMeasTypeIcon.setImageResource(R.drawable.youtube_sm_gray);
				mMeasTypeText.setText(getResources().getString(R.string.map_view_test_type2));
			} else if (event.activeTestType == ICEMService.ACTIVE_TEST_BROWSER) {
				mMeasTypeIcon.setImageResource(R.drawable.web_sm_gray);
				mMeasTypeText.setText(getResources().getString(R.string.map_view_test_type3));
			} else if (event.activeTestType == -1) {
				PackageManager pm = getActivity().getPackageManager();
				Drawable drawable = null;
				boolean bwifiap = false;

				if ("wifiap".equals(event.packageName)) bwifiap = true;
				try {
					if (bwifiap) {
						drawable = getResources().getDrawable(R.drawable.wifi_ap);
					} else if ("Android OS".equals(event.application) || "androidos".equals(event.packageName)) {
						drawable = getResources().getDrawable(R.drawable.ic_android_black_48dp);
					} else if (event.packageName.length() > 0) {
						drawable = pm.getApplicationIcon(event.packageName);
					}
				} catch (final PackageManager.NameNotFoundException e1) {
					QDLog.e(TAG, "package: " + event.packageName + " NameNotFound: " + e1.toString());
				}
				if (drawable != null) {
					mMeasTypeIcon.setImageDrawable(drawable);
					mMeasTypeText.setText(event.application);
				} else {
					mMeasTypeIcon.setVisibility(View.INVISIBLE);
					mMeasTypeText.setText("");
				}
			}
		} else {
			mMeasTypeIcon.setVisibility(View.INVISIBLE);
			mMeasTypeText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Rating 1 to 5 maps to one of five colors, with rating 1 on the first color. An unrated event
	 * (-1) gets the first color when there is no reference; otherwise it is rated against
	 * mMaxEvent and the rating is stored in the event. A rating outside 1 to 5, such as 0, gives
	 * white.
	 */
	protected int getEventColor(final ThroughputEvent event) {
		int EVENTCOLS[] = {0xffc32420, 0xfff7ce00, 0xffff8a00, 0xff9bdf00, 0xff72e03f};
		int rating;
		if (event.rating == -1) {
			if (mMaxEvent == null) {
				return EVENTCOLS[0];
			}
			rating = event.getEventRating(mMaxEvent.resultMax);
			event.rating = rating;
		} else {
			rating = event.rating; //get existing rating
		}
		if ((rating > 0) && (rating <= 5)) {
			return EVENTCOLS[rating-1];
		} else {
			return getResources().getColor(R.color.white);
		}
	}

	/**
	 * Receives a Context and then an event. It reverse-geocodes the coordinates to one result and
	 * prefers the sub-admin area, falling back to the locality. An empty string is returned when
	 * there is no result or on an IOException or IllegalArgumentException.
	 */
	private class LocTask extends AsyncTask<Object, Void, String> {
		@Override
		protected String doInBackground(final Object... params) {
			Context actx = (Context)params[0];
			final ThroughputEvent event = (ThroughputEvent)params[1];
			String addr = "";
			final Geocoder geocoder = new Geocoder(actx, Locale.getDefault());
			try {
				List<Address> listAddresses;
				listAddresses = geocoder.getFromLocation(event.lat, event.lon, 1);
				if ((listAddresses != null) && (listAddresses.size() > 0)) {
					final Address address = listAddresses.get(0);
					String alladdr = "";
					for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
						alladdr += address.getAddressLine(i) + ", ";
					}
					addr = address.getSubAdminArea();
					if ((addr == null) || (addr.length() == 0)) {
						addr = address.getLocality();
					}
				}
			} catch (final IOException e) {
				QDLog.d(TAG, "geocoder IOException");
			} catch (IllegalArgumentException e) {
				QDLog.d(TAG, "geocoder IllegalArgumentException");
			}
			return addr;
		}

		/**
		 * Runs on the main thread, so it can update the location view directly.
		 */
		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			mDetailLocation.setText(result);
			mDetailLocation.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Without both coordinates no lookup starts and the location field is hidden.
	 */
	private void setLocation(final ThroughputEvent event) {
		if ((event.lat != null) && (event.lon != null)) {
			new LocTask().execute(getActivity().getApplicationContext(), event);
		} else {
			mDetailLocation.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 30 maps to the Wi-Fi label; 0 or a null event returns null; any other type is named by
	 * NetworkStatusManager.
	 */
	private String getNetworkTypeText(final ThroughputEvent event) {
		String strNetwork = null;
		if (event != null) {
			if ((event.networkType) == 30) {
				strNetwork = getString(R.string.connection_type_wifi);
			} else if (event.networkType != 0) {
				strNetwork = NetworkStatusManager.getNameForNetworkType(event.networkType);
			}
		}
		return strNetwork;
	}

	/**
	 * Must run before any method that touches views or the chart. The speed-unit preference is
	 * read only here, so a changed setting takes effect on the next call.
	 */
	protected void setupDetailView(View v) {
		QDLog.d(TAG, "setupDetailView");
		mDetailDate = (TextView) v.findViewById(R.id.event_detail_date);
		mDetailNetwork = (TextView) v.findViewById(R.id.event_detail_network);
		mDetailNetworkName = (TextView) v.findViewById(R.id.event_detail_network_name);
		mDetailLocation = (TextView) v.findViewById(R.id.event_detail_location);
		mDetailCenter1 = (TextView) v.findViewById(R.id.event_detail_center_text_1);
		mDetailCenter2 = (TextView) v.findViewById(R.id.event_detail_center_text_2);
		mDetailCenter3 = (TextView) v.findViewById(R.id.event_detail_center_text_3);
		mDetailCenter4 = (TextView) v.findViewById(R.id.event_detail_center_text_4);
		mQualityText = (AutoResizeTextView) v.findViewById(R.id.event_detail_quality_autoresize);
		mDetail = (LinearLayout) v.findViewById(R.id.event_detail);
		mMeasTypeIcon = (ImageView) v.findViewById(R.id.event_detail_measurement_type_icon);
		mMeasTypeText = (AutoResizeTextView) v.findViewById(R.id.event_detail_measurement_type_autoresize);
		mSpeedText = (AutoResizeTextView) v.findViewById(R.id.event_detail_speed_autoresize);
		mPieChart = (PieChart) v.findViewById(R.id.event_detail_piechart);

		// The chart is a ring with an 80% hole. The -90 rotation makes the slices begin at the
		// top, and touch and highlight are off so the ring only displays.
		mPieChart.setUsePercentValues(true);
		mPieChart.setHoleRadius(80);
		mPieChart.setTransparentCircleRadius(0.99f);
		mPieChart.setDrawCenterText(true);
		mPieChart.setDrawHoleEnabled(true);
		mPieChart.setHoleColorTransparent(true);
		mPieChart.setRotationAngle(-90);
		mPieChart.setRotationEnabled(true);
		mPieChart.setNoDataText("");

		mPieChart.setHighlightEnabled(false);
		mPieChart.setTouchEnabled(false);
		mPieChart.setDrawSliceText(false);
		mPieChart.setDescription("");
		final Legend l = mPieChart.getLegend();
		l.setEnabled(false);

		if (ICEMSettings.isSpeedUnitkBps(getActivity())) {
			mUnitKbps = true;
		} else {
			mUnitKbps = false;
		}
	}

	/**
	 * Every event still at -1 needs mMaxEvent to be set, because its rating is computed from
	 * mMaxEvent.resultMax and stored in the event.
	 */
	protected void rateEvents(List<ThroughputEvent> events) {
		for (ThroughputEvent event : events) {
			if (event.rating == -1) {
				int rating = event.getEventRating(mMaxEvent.resultMax);
				event.rating = rating;
			}
		}
	}

	/**
	 * Wraps a bare number in a new event so code that reads mMaxEvent.resultMax can use it. This
	 * replaces any maximum taken from onEventsReady.
	 */
	protected void setReferenceValue(float mRef) {
		mMaxEvent  = new ThroughputEvent();
		mMaxEvent.resultMax = mRef;
	}

	/**
	 * Nothing sets this back to false, so the fragment stays in dynamic mode once it is called.
	 */
	protected void setDynamic() {
		QDLog.d(TAG, "setDynamic()");
		mDynamic = true;
	}

	/**
	 * Recolors only the label texts; the value lines keep the rating color set in setDetailResult.
	 */
	protected void setLabelColor(int color) {
		mDetailCenter1.setTextColor(color);
		mDetailCenter3.setTextColor(color);
		mSpeedText.setTextColor(color);
		mQualityText.setTextColor(color);
	}

	/**
	 * The system services are created once from the application context. The reference value
	 * stored for the current network type and name becomes mMaxEvent, and the type and name are
	 * kept for subclasses.
	 */
	protected void setReferenceValueBasedOnNetwork() {
		boolean bWifi;
		WifiInfo wifiInfo;
		String nwName = "";
		int nwType;
		if (mWifiManager == null) mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (mTelephonymanager == null) mTelephonymanager = (TelephonyManager) getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		bWifi = NetworkUtil.isActiveNetworkWifi(getActivity().getApplicationContext());
		if (bWifi) {
			QDLog.d("TEST", "connected to wifi");
			nwType = 30;
			wifiInfo = mWifiManager.getConnectionInfo();
			if (wifiInfo  != null) {
				nwName = wifiInfo.getSSID();
				// Removes every double-quote character, since Wi-Fi SSIDs are often reported
				// wrapped in quotes.
				nwName = nwName.replaceAll("[\"]","");
				QDLog.d("TEST", "wifi nw name:" + nwName);
			}
		} else {
			QDLog.d("TEST", "not connected to wifi");
			// Off Wi-Fi, the network is identified by the telephony network type and the SIM
			// operator name.
			nwType = mTelephonymanager.getNetworkType();
			nwName = mTelephonymanager.getSimOperatorName();
		}
		QDLog.d("TEST", "connected to network type:" + nwType + ", name:" + nwName);

		ThroughputDataManager throughputDataManager = new ThroughputDataManager(getActivity());
		mRefVal = throughputDataManager.getReferenceSpeedTestResult(nwType, nwName);
		mNetworkName = nwName;
		mNetworkType = nwType;
		// The log converts the value by *8/1024, so 1280 is logged as 10.
		QDLog.d("TEST", "reference speed test value:" + mRefVal + ", mbps:" + (mRefVal * 8 / 1024));
		setReferenceValue(mRefVal);
	}
}
