/*
 * Draws a network-quality dashboard for a chosen time window of the last 15 minutes, today or the
 * last week. The dashboard has a connectivity-uptime circle with star rating, a ping circle, a
 * throughput circle and three app slots. onCreateView inflates the layout and binds views through
 * setupView. onResume then calls getResultsForCurrentTimeFrame, which turns the time frame into a
 * start timestamp, and getResultsSince refills every circle from NetworkStatusManager and
 * ThroughputDataManager. Tap handlers flip shared display flags and redraw only their own circle
 * through setValueText. A preference listener, live between onCreateView and onDestroyView,
 * redraws speed values when the unit setting changes.
 */
package com.mitavia.icemmobile.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitavia.icemengine.ICEMSettings;
import com.mitavia.icemengine.detection.NetworkStatusManager;
import com.mitavia.icemengine.detection.ThroughputDataManager;
import com.mitavia.icemengine.model.ConnectivityResult;
import com.mitavia.icemengine.model.PingResultData;
import com.mitavia.icemengine.model.ThroughputEvent;
import com.mitavia.icemengine.network.response.LocationServiceQuality;
import com.mitavia.icemengine.network.response.ServiceQualityHistory;
import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemengine.utils.TimeUtil;
import com.mitavia.icemmobile.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ServiceQualityView extends Fragment {       

    private static final String TAG = "ServiceQualityView";
    private static final String STATE_TIMEFRAME = "stateTimeFrame";
    /**
     * Unit label shown when the speed setting is not kBps; values are then converted from kB/s
     * with a factor of 8/1024.
     */
    public static final String MEGABITS = "Mbps";
    /**
     * Unit label shown when ICEMSettings reports kBps; values are shown as whole kB/s numbers.
     */
    public static final String KILOBYTES = "kBps";

    //TODO: Check if need to keep this
    private LocationServiceQuality mQuality = null;
    /**
     * Read by AreaLocation.toString as its fallback text when no address part is set.
     */
    private LocationServiceQuality mLocationQuality = null;
    private ServiceQualityHistory mHistory = null;
    private Long mServiceQualityFetchTime = 0L;
    /**
     * True while the throughput circle shows the maximum speed event, false while it shows the
     * last one; getResultsSince resets it to true on every refresh.
     */
    private boolean mBestThroughputShown;
    /**
     * True while the ping circle shows the best result; flipPingResult inverts it after each
     * redraw, so it always matches what is on screen.
     */
    private boolean mBestPingShown;
    /**
     * True selects top apps by throughput, false the most recent apps; set true in setupView and
     * not reset when the time frame changes.
     */
    private boolean mTopAppsShown;
    /**
     * Overwritten in onCreateView from the persisted setting, so this initial value only matters
     * before the view exists.
     */
    private TimeFrame mTimeFrame = TimeFrame.TIMEFRAME_TODAY;
    private TextView mQualityTitle;
    private LinearLayout mConnectivityCircle;
    private LinearLayout mPingCircle;
    private LinearLayout mMaxSpeedCircle;
    private RelativeLayout mTopApp1Circle;
    private RelativeLayout mTopApp2Circle;
    private RelativeLayout mTopApp3Circle;
    /**
     * Generation whose uptime the connectivity circle shows: 0 or below means not available, 1
     * means wifi, and other values are a mobile generation number.
     */
    private int mCurrentConnectivityType;
    private ConnectivityResult mConnectivityResult;
    private TextView mConnectivityTitle;
    private TextView mTroughputTitle;
    private TextView mTopAppsTitle;
    private int mLastGenerationConnected;
    /**
     * Cycle order used by toggleConnectivity, from the highest generation down to 0.
     */
    private Integer connectivityTypes[] = new Integer[] {4,3,2,1,0};
    /**
     * Holds speeds in kB/s; its resultMax is multiplied by 8/1024 when Mbps is selected.
     */
    private ThroughputEvent mMaxSpeedkB;
    private ThroughputEvent mLastSpeedkB;
    private PingResultData mBestPing;
    private PingResultData mWorstPing;
    private TextView mPingTitle;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {       
        View view = inflater.inflate(R.layout.service_quality, container, false);
        // Locks the hosting activity to portrait while this view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mTimeFrame = TimeFrame.fromInteger(ICEMSettings.getSettingTimeFrame(getActivity()));
        // Registered on each view creation and unregistered in onDestroyView, so the listener does
        // not update views that no longer exist.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);
        
        setupView(view);
        return view;
    }

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the speed unit key matters: the throughput circle is reformatted, and the app
            // slots are re-queried because their values are formatted in the same unit.
            if ( "speed_unit".equals(key)) {
                calculateThroughput();
                getAppsForCurrentTimeFrame(); // Use same mechanism for handling speed unit changes
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Unregisters before super so no unit change can reach the listener during teardown.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDestroyView();
    }
    
    /**
     * Binds every view field and tap handler; this must run before any drawing method, because
     * they all dereference these fields.
     */
    private void setupView(View view)
    {
        mQualityTitle = (TextView) view.findViewById(R.id.quality_header_text);
        View mQualityButton = view.findViewById(R.id.quality_stars);
        mQualityButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changeTimeFrame();
            }
        });
        View mTopAppsButton = view.findViewById(R.id.top_apps_bg);
        mTopAppsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleTopApps();
            }
        });
        mConnectivityCircle = (LinearLayout) view.findViewById(R.id.connectivity_circle);
        mConnectivityCircle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleConnectivity();
            }
        });
        mConnectivityTitle = (TextView) view.findViewById(R.id.connectivity_title);
        mTroughputTitle = (TextView) view.findViewById(R.id.max_speed_title);
        mTopAppsTitle = (TextView) view.findViewById(R.id.top_apps_title);
        mMaxSpeedCircle = (LinearLayout) view.findViewById(R.id.max_speed_circle);
        mMaxSpeedCircle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleThroughputResult();
            }
        });
        // Raises the max-speed circle above its overlapping siblings so its touches and drawing
        // win.
        mMaxSpeedCircle.bringToFront();  
        
        mPingCircle = (LinearLayout) view.findViewById(R.id.ping_circle);
        mPingCircle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                flipPingResult();
            }
        });
        mPingTitle = (TextView) view.findViewById(R.id.ping_title);
        
        mTopApp1Circle = (RelativeLayout) view.findViewById(R.id.top_app_1);
        mTopApp2Circle = (RelativeLayout) view.findViewById(R.id.top_app_2);
        mTopApp3Circle = (RelativeLayout) view.findViewById(R.id.top_app_3);
        // The app slots start in top-apps mode, matching the default title.
        mTopAppsShown = true;
    }
    
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        NetworkStatusManager statusManager = new NetworkStatusManager(getActivity());
        // Gives an initial type; getResultsSince replaces it on resume with the last connected
        // generation.
        mCurrentConnectivityType = statusManager.getLastGenerationConnected();
    }
    
    @Override public void onResume() {
        super.onResume();
        // Every resume re-queries all data, so returning to the screen shows fresh measurements.
        getResultsForCurrentTimeFrame();
    }

    /**
     * Maps the time frame to its start timestamp and header string; the default branch only logs,
     * so the circles keep their old values while the header shows today.
     */
    public void getResultsForCurrentTimeFrame()
    {
        int headerResource;
        switch (mTimeFrame) {
            case TIMEFRAME_15:
                headerResource = R.string.quality_rate_15;
                getResultsSince(TimeUtil.getTimeStampFromLast15Minutes());
                break;
            case TIMEFRAME_TODAY:
                headerResource = R.string.quality_rate_today;
                getResultsSince(TimeUtil.getTimeStampOfMidnight());
                break;
            case TIMEFRAME_WEEK:
                headerResource = R.string.quality_rate_week;
                getResultsSince(TimeUtil.getTimeStampOfLastWeek());
                break;
            default:
                headerResource = R.string.quality_rate_today;
                Log.e(TAG, "IllegalTimeFrame: " + mTimeFrame.getNumericType());
                break;
        }
        mQualityTitle.setText(headerResource);
    }

    /**
     * Fills throughput, ping and apps first, then connectivity; the shown connectivity type is
     * reset to the last connected generation so the current network appears first after every
     * refresh.
     */
    private void getResultsSince(long timeStamp) {
        setMaxSpeedSince(timeStamp);
        setPingResultSince(timeStamp);
        getAppsSince(timeStamp);
        NetworkStatusManager statusManager = new NetworkStatusManager(getActivity());
        mConnectivityResult = statusManager.connectivityResultsSince(timeStamp);
        mLastGenerationConnected = statusManager.getLastGenerationConnected();
        mCurrentConnectivityType = mLastGenerationConnected; // Show current types first
        setConnectivityResultsForCurrentType();
    }

    /**
     * Cycles 15 minutes to today, today to the week, and the week back to 15 minutes, then
     * persists the choice and reloads everything; the default branch returns before persisting or
     * reloading.
     */
    private void changeTimeFrame()
    {
        switch (mTimeFrame) {
            case TIMEFRAME_15:
                mTimeFrame = TimeFrame.TIMEFRAME_TODAY;
                break;
            case TIMEFRAME_TODAY:
                mTimeFrame = TimeFrame.TIMEFRAME_WEEK;
                break;
            case TIMEFRAME_WEEK:
                mTimeFrame = TimeFrame.TIMEFRAME_15;
                break;
            default:
                mTimeFrame = TimeFrame.TIMEFRAME_TODAY;
                return;
        }
        ICEMSettings.setSettingTimeframe(getActivity(), mTimeFrame.getNumericType());
        getResultsForCurrentTimeFrame();
    }

    /**
     * Draws the connectivity circle for mCurrentConnectivityType: the title, timestamp and percent
     * come from that generation, while the star count and circle color come from the total score
     * over all generations.
     */
    private void setConnectivityResultsForCurrentType()
    {
        TextView resultView = (TextView) mConnectivityCircle.findViewById(R.id.measurement);
        TextView unitView = (TextView) mConnectivityCircle.findViewById(R.id.measurement_unit);
        unitView.setVisibility(View.VISIBLE);
        // The percent sign goes into the side unit view, so the bottom unit view is hidden.
        mConnectivityCircle.findViewById(R.id.measurement_unit_bottom).setVisibility(View.GONE);
        
        // 0 = not available, 1 = wifi, otherwise the mobile generation
        if ( mCurrentConnectivityType == 0 || mCurrentConnectivityType < 0)
            mConnectivityTitle.setText(getString(R.string.connection_uptime_na_title));
        else if ( mCurrentConnectivityType == 1)
            mConnectivityTitle.setText(getString(R.string.connection_uptime_wifi_title));
        else
            mConnectivityTitle.setText(mCurrentConnectivityType + getString(R.string.connection_uptime_title));
        
        
        TextView startTime = (TextView) mConnectivityCircle.findViewById(R.id.connectivity_info_text);
        startTime.setText(mConnectivityResult.getTimestampForGeneration(mCurrentConnectivityType));
        // For example, a total score of 4 shows four stars and GOOD colors even if the selected
        // generation's percent is low.
        final int score = mConnectivityResult.getTotalScore();
        setQualityStars(score);

        String valueAsString = String.valueOf(mConnectivityResult.getPercentForGeneration(mCurrentConnectivityType));

        // Scores 5 to 2 map to BEST, GOOD, MEDIUM and BAD; anything else, including 1 and 0, keeps
        // WORST.
        CircleValue colorValue = CircleValue.WORST;
        if (score == 5)
            colorValue = CircleValue.BEST;
        else if (score == 4)
            colorValue = CircleValue.GOOD;
        else if (score == 3)
            colorValue = CircleValue.MEDIUM;
        else if (score == 2)
            colorValue = CircleValue.BAD;

        unitView.setVisibility(View.VISIBLE);
        // This also recolors the info text background; its text, set above from the generation
        // timestamp, stays.
        setValueText(mConnectivityCircle, R.id.connectivity_info_text, resultView, valueAsString, unitView, "%", colorValue);
    }

    /**
     * Shows stars 1 through score and hides the rest; for example, a score of 3 shows stars 1 to 3
     * and hides stars 4 and 5, and a score of 0 or below hides all of them.
     */
    private void setQualityStars(final int score)
    {
        ImageView star5Image = (ImageView) getView().findViewById(R.id.star_today_5);
        ImageView star4Image = (ImageView) getView().findViewById(R.id.star_today_4);
        ImageView star3Image = (ImageView) getView().findViewById(R.id.star_today_3);
        ImageView star2Image = (ImageView) getView().findViewById(R.id.star_today_2);
        ImageView star1Image = (ImageView) getView().findViewById(R.id.star_today_1);

        star5Image.setVisibility(score >= 5 ? View.VISIBLE : View.GONE);
        star4Image.setVisibility(score >= 4 ? View.VISIBLE : View.GONE);
        star3Image.setVisibility(score >= 3 ? View.VISIBLE : View.GONE);
        star2Image.setVisibility(score >= 2 ? View.VISIBLE : View.GONE);
        star1Image.setVisibility(score >= 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads both the maximum and the last speed at once, so toggling between them later needs no
     * new query.
     */
    private void setMaxSpeedSince(long timeStamp)
    {        
        ThroughputDataManager throughputManager = new ThroughputDataManager(getActivity());
        mMaxSpeedkB = throughputManager.getMaxSpeedMeasuredSince(timeStamp);
        mLastSpeedkB = throughputManager.getLastSpeedMeasuredSince(timeStamp);
        mBestThroughputShown = true;
        setMaxThroughputTitle(mBestThroughputShown);
        calculateThroughput();
    }

    /**
     * Loads both best and worst ping, but always draws the best first; flipPingResult switches
     * between the stored pair.
     */
    private void setPingResultSince(long timeStamp)
    {        
        ThroughputDataManager throughputManager = new ThroughputDataManager(getActivity());
        mBestPing = throughputManager.getBestPingResultSince(timeStamp);
        mWorstPing = throughputManager.getWorstPingResultSince(timeStamp);
        mBestPingShown = true;
        mPingTitle.setText(R.string.best_ping_title);
        
        String value = "" +  mBestPing.result;
        
        TextView valueTextView = (TextView) mPingCircle.findViewById(R.id.measurement);
        TextView unitTextView = (TextView) mPingCircle.findViewById(R.id.measurement_unit_bottom);
        
        CircleValue circleValue;
        // Thresholds: up to 100 ms is BEST, below 200 is MEDIUM, and 200 or more is WORST; for
        // example, 150 gives MEDIUM.
        if ( mBestPing.result <= 100)
            circleValue = CircleValue.BEST;
        else if (mBestPing.result < 200)
            circleValue = CircleValue.MEDIUM;
        else 
            circleValue = CircleValue.WORST;

        
        setValueText(mPingCircle, R.id.ping_info_text, valueTextView, value, unitTextView, "ms", circleValue);
        // A time of 0 or below is treated as no measurement, so the info text shows the no-results
        // string instead of a clock time.
        if ( mBestPing.time > 0 )
        {
            String timeString = TimeUtil.simpleTimeFromMilliseconds(mBestPing.time);
            ((TextView) mPingCircle.findViewById(R.id.ping_info_text)).setText(timeString);
        }
        else
        {
            ((TextView) mPingCircle.findViewById(R.id.ping_info_text)).setText(getString(R.string.no_results));
        }
    }

    /**
     * Returns a newline-prefixed label to put under the measurement time. Network type 30 gives
     * the wifi label, any other nonzero type is named by NetworkStatusManager, and a null event or
     * type 0 returns null.
     */
    private String getNetworkTypeText(ThroughputEvent thr){
        String networkName = null;
        if( thr != null ){
            // 30 marks a wifi measurement
            if (thr.networkType == 30){
                networkName = "\n" + getString(R.string.connection_type_wifi);
            } else {
                if( thr.networkType != 0)
                    networkName = "\n" + NetworkStatusManager.getNameForNetworkType(thr.networkType);
            }
        }
        return networkName;
    }
    
    /**
     * Draws the throughput circle for the max or last event, chosen by mBestThroughputShown.
     * resultMax is in kB/s: in kBps mode it is truncated, so 1280.7 shows as 1280, and otherwise
     * Mbps is kB*8/1024 with at most one fraction digit, so 1280 shows as 10.
     */
    private void calculateThroughput()
    {
        String timeAsString = "";
        ThroughputEvent event = null;
        
        if ( mBestThroughputShown )
            event = mMaxSpeedkB;
        else
            event = mLastSpeedkB;
        // A time of 0 or below means no measurement; the info text then shows the no-results
        // string instead of a time and network line.
        if (event.time > 0)
        {
            timeAsString = TimeUtil.simpleTimeFromMilliseconds(event.time);
            String networkName = getNetworkTypeText(event);
            if (networkName != null )
                timeAsString = timeAsString + networkName;
            ((TextView) mMaxSpeedCircle.findViewById(R.id.max_speed_info_text)).setText(timeAsString);
        }
        else
        {
            ((TextView) mMaxSpeedCircle.findViewById(R.id.max_speed_info_text)).setText(getString(R.string.no_results));
        }
        
        TextView valueTextView = (TextView) mMaxSpeedCircle.findViewById(R.id.measurement);
        TextView unitTextView = (TextView) mMaxSpeedCircle.findViewById(R.id.measurement_unit_bottom);
        String valueAsString;
        String unitAsString;

        if ( ICEMSettings.isSpeedUnitkBps(getActivity()))
        {
            valueAsString = "" + (int)event.resultMax;
            unitAsString = KILOBYTES;
        }
        else
        {
            //convert to Mbps
            float resultMbps = (event.resultMax * 8.0F)/1024.0F;
            // The default DecimalFormat follows the device locale, so the decimal and grouping
            // separators vary with the language.
            DecimalFormat df = new DecimalFormat(); 
            df.setMaximumFractionDigits(1);
            valueAsString = df.format(resultMbps);
            ((TextView) mMaxSpeedCircle.findViewById(R.id.measurement)).setText(valueAsString);
            unitAsString = MEGABITS;
        }
        // The network name row is made visible only when the event carries a name.
        if ( event.networkName != null )
        {
            TextView networkNameText = (TextView) mMaxSpeedCircle.findViewById(R.id.measurement_network_name);
            networkNameText.setVisibility(View.VISIBLE);
            setNetworkName(networkNameText, event.networkName);
        }
        
        // The value is always colored as BEST, whatever the speed; afterwards the info text
        // background set by setValueText is replaced with the speed-result drawable.
        setValueText(mMaxSpeedCircle, R.id.max_speed_info_text, valueTextView, valueAsString, unitTextView, unitAsString, CircleValue.BEST);
        ((TextView)mMaxSpeedCircle.findViewById(R.id.max_speed_info_text)).setBackgroundResource(R.drawable.textbackground_speedresult);
    }

    /** get top or last application data for given amount of time.
     */
    private void getAppsSince(long sinceTimeStamp)
    {
        // First resets all three slots to placeholders (launcher icon, "0", "n/a", no listeners),
        // so slots without a matching event never keep stale data from an earlier query.
        ThroughputDataManager throughputManager = new ThroughputDataManager(getActivity());

        TextView app1Text = (TextView) getView().findViewById(R.id.top_app_1_name);
        TextView app2Text = (TextView) getView().findViewById(R.id.top_app_2_name);
        TextView app3Text = (TextView) getView().findViewById(R.id.top_app_3_name);
        
        ImageView app1Image = (ImageView) getView().findViewById(R.id.top_app_1_image);
        ImageView app2Image = (ImageView) getView().findViewById(R.id.top_app_2_image);
        ImageView app3Image = (ImageView) getView().findViewById(R.id.top_app_3_image);
        // Reset views
        app1Image.setImageResource(R.drawable.ic_launcher);
        app2Image.setImageResource(R.drawable.ic_launcher);
        app3Image.setImageResource(R.drawable.ic_launcher);
        app1Image.setOnClickListener(null);
        app2Image.setOnClickListener(null);
        app3Image.setOnClickListener(null);
        mTopApp1Circle.setOnClickListener(null);
        mTopApp2Circle.setOnClickListener(null);
        mTopApp3Circle.setOnClickListener(null);
        ((TextView)mTopApp1Circle.findViewById(R.id.centertext)).setText("0");
        ((TextView)mTopApp2Circle.findViewById(R.id.centertext)).setText("0");
        ((TextView)mTopApp3Circle.findViewById(R.id.centertext)).setText("0");
        app1Text.setText("n/a");
        app2Text.setText("n/a");
        app3Text.setText("n/a");
        ArrayList<ThroughputEvent> apps = null;
        if ( mTopAppsShown )
        {
            // Asks for at most three apps; the third argument is passed as an empty string.
            apps = throughputManager.getTopAppsSince(3, sinceTimeStamp, "");
        }
        else
        {
            apps = throughputManager.getLastAppsSince(3, sinceTimeStamp);
        }
                
        if (apps != null) 
        {
            PackageManager pm = getActivity().getPackageManager();
            int count = 0;
            // count numbers the slots from 1; any event past the third matches no switch case and
            // is ignored.
            for (final ThroughputEvent event : apps ) {
                count++;
                Drawable appIcon = null;
                
                // Icon choice: "wifiap" gets the hotspot drawable, the OS entry gets the Android
                // drawable, and other nonempty packages are looked up in PackageManager. An empty
                // package name or a NameNotFoundException leaves the icon null, so the placeholder
                // stays.
                boolean isWifiApEvent = "wifiap".equals(event.packageName);
                
                try{
                    if( isWifiApEvent) {
                        appIcon = getResources().getDrawable(R.drawable.wifi_ap);
                    } else if( "Android OS".equals(event.application) || "androidos".equals(event.packageName) ) {
                        appIcon = getResources().getDrawable(R.drawable.ic_android_black_48dp);
                    }else if( event.packageName.length() > 0 ) {
                        appIcon = pm.getApplicationIcon(event.packageName);
                    }
                    
                }catch(PackageManager.NameNotFoundException e){
                    Log.e(TAG, "package: " + event.packageName + " NameNotFound: " + e.toString());
                }
                
                final int measurementCount = event.measurements;
                // In last-apps mode the slot shows the event's own resultMax; in top-apps mode it
                // shows the app's average throughput since the timestamp, looked up by application
                // name.
                float averageResult = event.resultMax;
                if ( mTopAppsShown )
                    averageResult = throughputManager.getAppThroughputAvgWithNameSince(event.application, sinceTimeStamp);
                // Final so the toast listeners below can capture the texts formatted for this
                // event.
                final String averageText;
                final String bestText;
                final String bottomText;

                String resultTextTop;
                // Same conversion as calculateThroughput, applied to both the average and the
                // peak: for example, an average of 512 kB/s gives "4" with Mbps as the unit.
                if ( ICEMSettings.isSpeedUnitkBps(getActivity()))
                {
                    resultTextTop = (int)averageResult + "";
                    bottomText = KILOBYTES;
                    bestText = (int)event.maxSpeed + "" + KILOBYTES;
                    averageText = resultTextTop + KILOBYTES;
                }
                else
                {
                    //convert to Mbps
                    float resultMbps = (averageResult * 8.0F)/1024.0F;
                    DecimalFormat df = new DecimalFormat(); 
                    df.setMaximumFractionDigits(1);
                    resultTextTop = df.format(resultMbps);
                    bottomText = MEGABITS;
                    resultMbps = (event.maxSpeed * 8.0F)/1024.0F;
                    bestText = df.format(resultMbps) + MEGABITS;
                    averageText = resultTextTop + MEGABITS;
                }
                
                switch (count)
                {
                    case 1:
                        app1Text.setText(event.application);
                        if (appIcon != null)
                        {
                            app1Image.setImageDrawable(appIcon);
                            app1Image.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    openApplication(event.packageName);
                                }
                            });
                        }
                        // A hotspot entry gets an icon but no launch action because there is no
                        // package to open; a null icon also leaves the image without a click
                        // handler.
                        if ( appIcon == null || isWifiApEvent ) 
                            app1Image.setOnClickListener(null);
                        ((TextView)mTopApp1Circle.findViewById(R.id.centertext)).setText(resultTextTop);
                        ((TextView)mTopApp1Circle.findViewById(R.id.bottomtext)).setText(bottomText);
                        // The toast with count, average and best is shown only while top-apps mode
                        // is on, checked at click time.
                        mTopApp1Circle.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (mTopAppsShown)
                                {
                                    String text = getString(R.string.measurement_count_text, measurementCount, averageText, bestText);
                                    Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        break;
                    case 2:
                        app2Text.setText(event.application);
                        if (appIcon != null)
                        {
                            app2Image.setImageDrawable(appIcon);
                            app2Image.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    openApplication(event.packageName);
                                }
                            });
                        }
                        if ( appIcon == null || isWifiApEvent ) 
                            app2Image.setOnClickListener(null);
                        ((TextView)mTopApp2Circle.findViewById(R.id.centertext)).setText(resultTextTop);
                        ((TextView)mTopApp2Circle.findViewById(R.id.bottomtext)).setText(bottomText);
                        mTopApp2Circle.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (mTopAppsShown)
                                {
                                    String text = getString(R.string.measurement_count_text, measurementCount, averageText, bestText);
                                    Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        break;
                    case 3:
                        app3Text.setText(event.application);
                        if (appIcon != null)
                        {
                            app3Image.setImageDrawable(appIcon);
                            app3Image.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    openApplication(event.packageName);
                                }
                            });
                        }
                        if ( appIcon == null || isWifiApEvent ) 
                            app3Image.setOnClickListener(null);
                        ((TextView)mTopApp3Circle.findViewById(R.id.centertext)).setText(resultTextTop);
                        ((TextView)mTopApp3Circle.findViewById(R.id.bottomtext)).setText(bottomText);
                        mTopApp3Circle.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (mTopAppsShown)
                                {
                                    String text = getString(R.string.measurement_count_text, measurementCount, averageText, bestText);
                                    Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        break;
                }
            }
        }
    }

    /**
     * Starts the package's launcher activity. A missing launch intent is turned into
     * NameNotFoundException so both failure paths end in the same log line and no activity starts.
     */
    private void openApplication(final String packageName)
    {
        PackageManager manager = getActivity().getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i == null)
            {
                throw new PackageManager.NameNotFoundException();
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(i);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG ,"Not found name for the: " + packageName + " with error: " + e);
        }
    }
    
    /**
     * Example: with types {4,3,2,1,0} and current type 2, the index is 2 and the rotate factor is
     * 5-1-2=2, giving {1,0,4,3,2}, so the scan starts at the type after 2. The first type with
     * results becomes current. Reaching the current type again returns without redrawing. A
     * current type not in the array gives index -1 and a factor of 5, which is no rotation, so the
     * scan starts at 4.
     */
    private void toggleConnectivity()
    {
        // Rotate connectivity types, so that next item is pointed first
        int index = Arrays.asList(connectivityTypes).indexOf(mCurrentConnectivityType);
        int len = connectivityTypes.length;
        int rotateFactor = len - 1 - index; // Pointed type is moved to last, so that next type is moved to first
        Integer[] rotatedConnectivityTypes = new Integer[len];
        System.arraycopy(connectivityTypes, 0, rotatedConnectivityTypes, 0, connectivityTypes.length);
        Collections.rotate(Arrays.asList(rotatedConnectivityTypes), rotateFactor);
        
        for ( int type : rotatedConnectivityTypes ) {
            if ( type == mCurrentConnectivityType)
                return;
            
            if ( mConnectivityResult.hasResults(type) )
            {
                mCurrentConnectivityType = type;
                break;
            }
        }
        setConnectivityResultsForCurrentType();
    }

    /**
     * The title is set to the mode being switched to before the flag flips; only the app slots are
     * re-queried.
     */
    private void toggleTopApps()
    {
        if ( mTopAppsShown )
            mTopAppsTitle.setText(R.string.last_apps_title);
        else
            mTopAppsTitle.setText(R.string.top_apps_title);
        mTopAppsShown = !mTopAppsShown;
        getAppsForCurrentTimeFrame();
    }

    /**
     * Recomputes the same start timestamp as getResultsForCurrentTimeFrame but refreshes only the
     * app slots; an unknown frame does nothing.
     */
    private void getAppsForCurrentTimeFrame()
    {
        switch (mTimeFrame) {
            case TIMEFRAME_15:
                getAppsSince(TimeUtil.getTimeStampFromLast15Minutes());
                break;
            case TIMEFRAME_TODAY:
                getAppsSince(TimeUtil.getTimeStampOfMidnight());
                break;
            case TIMEFRAME_WEEK:
                getAppsSince(TimeUtil.getTimeStampOfLastWeek());
                break;
            default:
                break;
        }
    }

    private void setMaxThroughputTitle(boolean bestThroughputShown)
    {
        if (!bestThroughputShown)
            mTroughputTitle.setText(R.string.last_speed_title);
        else
            mTroughputTitle.setText(R.string.best_speed_title);
    }

    /**
     * Only flips the shown event and redraws; both stored speed events stay as loaded.
     */
    private void toggleThroughputResult()
    {
        mBestThroughputShown = !mBestThroughputShown;
        setMaxThroughputTitle(mBestThroughputShown);
        QDLog.d("TEST", "toggleThroughputResult():" + mBestThroughputShown, false);
        calculateThroughput();
    }

    private void setNetworkName(TextView networkNameView, String name)
    {
        networkNameView.setText(name);
    }


    /**
     * method for setting color, text and unit for a circle
     *
     * @param circleContainer
     *            Optional container layout for circle. Needed for setting
     *            background
     * @param infoTextId
     *            id of the info text view inside the container whose
     *            background is set
     * @param valueTextView
     *            value textview, needed
     * @param value
     *            value string
     * @param unitTextView
     *            unit textview, needed
     * @param unit
     *            unit string
     * @param circleValue
     *            Type of value, good, medium, bad, etc.
     */
    private void setValueText(LinearLayout circleContainer, int infoTextId, TextView valueTextView, String value, TextView unitTextView, String unit,
            CircleValue circleValue)
    {
        int textColor = getColorForTheValue(getActivity(), circleValue);

        // With a container, the circle background (measurement_container) and the info text
        // background are both chosen from the same CircleValue.
        if (circleContainer != null)
        {
            int resource = getBackgroundForValue(circleValue, false);
            circleContainer.findViewById(R.id.measurement_container).setBackgroundResource(resource);
            resource = getBackgroundForValue(circleValue, true);
            circleContainer.findViewById(infoTextId).setBackgroundResource( resource);
        }
        if (valueTextView != null)
        {
            valueTextView.setText(value);
            valueTextView.setTextColor(textColor);
        }

        if (unit != null && unitTextView != null)
        {
            unitTextView.setText(unit);
            unitTextView.setTextColor(textColor);
        }
    }
    
    /**
     * Gets background resource depending on value given.
     * @param value
     * @param isTextBackGround If true, the returned resource is meant to be used
     *                         for text background. If false then background for circle.
     * @return Returned resource is a background drawable.
     */
    public static int getBackgroundForValue(CircleValue value, boolean isTextBackGround )
    {
        // WORST and BAD share the red drawables, and any other value falls back to the same
        // drawables as BEST.
        int backgroundResource;
        switch (value)
        {
            case WORST:
                backgroundResource = isTextBackGround ? R.drawable.textbackground_red : R.drawable.roundbackground_red;
                break;
            case BAD:
                backgroundResource = isTextBackGround ? R.drawable.textbackground_red : R.drawable.roundbackground_red;
                break;
            case MEDIUM:
                backgroundResource = isTextBackGround ? R.drawable.textbackground_yellow : R.drawable.roundbackground_yellow;
                break;
            case GOOD:
                backgroundResource = isTextBackGround ? R.drawable.textbackground_yellow_green : R.drawable.roundbackground_yellow_green;
                break;
            case BEST:
                backgroundResource = isTextBackGround ? R.drawable.textbackground : R.drawable.roundbackground;
                break;
            default:
                backgroundResource = isTextBackGround ? R.drawable.textbackground : R.drawable.roundbackground;
                break;
        }
        return backgroundResource;
    }
    
    public static int getColorForTheValue(Context context, CircleValue circleValue)
    {
        // BAD gets orange text although its backgrounds are red; NOT_SET and any other value get
        // gray.
        int colorRes = 0;
        switch (circleValue)
        {
            case WORST:
                colorRes = R.color.ic_circle_red;
                break;
            case BAD:
                colorRes = R.color.ic_circle_orange;
                break;
            case MEDIUM:
                colorRes = R.color.ic_circle_yellow;
                break;
            case GOOD:
                colorRes = R.color.ic_circle_yellow_green;
                break;
            case BEST:
                colorRes = R.color.ic_circle_green;
                break;
            default:
                colorRes = R.color.ic_gray;
                break;
        }
        return context.getResources().getColor(colorRes);
    }

    /**
     * Draws the opposite of the current result, picks the title from the flag before flipping it,
     * and flips the flag last, so the flag matches what is shown after the call.
     */
    private void flipPingResult()
    {
        
        TextView valueTextView = (TextView) mPingCircle.findViewById(R.id.measurement);
        TextView unitTextView = (TextView) mPingCircle.findViewById(R.id.measurement_unit_bottom);
        
        PingResultData pingTime;
        if ( mBestPingShown )
            pingTime = mWorstPing;
        else
            pingTime = mBestPing;
        
        String value = "" +  pingTime.result;
        CircleValue circleValue;
        // Same thresholds as setPingResultSince: up to 100 ms is BEST, below 200 is MEDIUM, and
        // 200 or more is WORST.
        if ( pingTime.result <= 100)
            circleValue = CircleValue.BEST;
        else if (pingTime.result < 200)
            circleValue = CircleValue.MEDIUM;
        else 
            circleValue = CircleValue.WORST;
        
        setValueText(mPingCircle, R.id.ping_info_text, valueTextView, value, unitTextView, "ms", circleValue);
        mPingTitle.setText( mBestPingShown ? R.string.worst_ping_title : R.string.best_ping_title);
        
        if ( pingTime.time > 0 )
        {
            String timeString = TimeUtil.simpleTimeFromMilliseconds(pingTime.time);
            ((TextView) mPingCircle.findViewById(R.id.ping_info_text)).setText(timeString);
        }
        else
        {
            ((TextView) mPingCircle.findViewById(R.id.ping_info_text)).setText(getString(R.string.no_results));
        }
        
        mBestPingShown = !mBestPingShown;
    }
    
    /**
     * Inner class, so toString can reach mLocationQuality and getString of the enclosing fragment.
     */
    class AreaLocation
    {
        String countryName;
        String locality;
        String subLocality;
        String adminArea;
        String subAdminArea;

        @Override
        public String toString() {
            String ret = null;
            if (countryName != null || locality != null || subLocality != null || adminArea != null || subAdminArea != null ) {
                StringBuilder buf = new StringBuilder();
                
                if ( subLocality != null && locality != null) {
                     buf.append(subLocality).append(',').append(locality);
                     ret = buf.toString();
                } else {
                    if ( locality != null) 
                        buf.append(locality);
                    else if ( subAdminArea != null) 
                        buf.append(subAdminArea);
                    else if ( adminArea != null) 
                        buf.append(adminArea);
                
                    if (countryName != null) {
                        if( buf.length() > 0 ) buf.append(',');
                        buf.append(countryName);
                    }                    
                    ret = buf.toString();
                }

            } else {
                // Reached only when every address field is null; the location quality text is used
                // if it is nonempty, and the not-available string otherwise.
                if( mLocationQuality != null && mLocationQuality.locationString != null && mLocationQuality.locationString.length()> 0 ) {
                    ret = mLocationQuality.locationString; 
                } else {
                    ret = getString(R.string.not_available); 
                }
            }
            
            return ret;
        }

    } 
    
    /**
     * The numeric codes 1 to 3 are what ICEMSettings stores; fromInteger maps them back and
     * returns null for any other value.
     */
    public enum TimeFrame
    {
        TIMEFRAME_15(1),
        TIMEFRAME_TODAY(2),
        TIMEFRAME_WEEK(3);

        private int type;

        TimeFrame(int numericType){
            type = numericType; 
        }

        public static TimeFrame fromInteger(int x) {
            switch(x) {
            case 1:
                return TIMEFRAME_15;
            case 2:
                return TIMEFRAME_TODAY;
            case 3:
                return TIMEFRAME_WEEK;
            }
            return null;
        }

        public int getNumericType() {
            return this.type;
        }

    }

    /**
     * NOT_SET matches no explicit case in the helpers, so it gets gray text and the same
     * backgrounds as BEST.
     */
    public enum CircleValue
    {
        NOT_SET,
        WORST,
        BAD,
        MEDIUM,
        GOOD,
        BEST
    }
}
