/*
 * Shows a two-tab panel that chooses which throughput measurements are loaded from
 * ThroughputDataManager and passed to every registered DatabaseMeasurementListener. The quality
 * tab has three test-type filters, and each one loads active-test events of a single type. The
 * background tab shows up to five icons for the busiest apps of the last week, and each icon loads
 * that app's measurements. Every tab, filter or icon touch ends in SendEvents, which hands the
 * list to the listeners. If onMapReady or onStatsViewReady arrives while the fragment is detached,
 * the chosen background is stored and onResume later reapplies the remembered tab.
 */
package com.mitavia.icemmobile.ui;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.detection.ThroughputDataManager;
import com.mitavia.icemengine.model.ThroughputEvent;
import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemengine.utils.TimeUtil;
import com.mitavia.icemmobile.R;

import java.util.ArrayList;
import java.util.List;

public class TestNavigationView extends Fragment implements MapListener, StatsListener
{
    private static final String TAG = TestNavigationView.class.getSimpleName();

    /**
     * Row cap passed to the test-type and per-app measurement queries; the top-apps query in
     * UpdateTopApps uses its own limit of 5.
     */
    private static final int mEventLoadLimit = 100;

    /**
     * Receivers of every loaded event list. This may stay null, in which case SendEvents only logs
     * and drops the events.
     */
    private
    List<DatabaseMeasurementListener> mListeners;

    /**
     * Stores the given list reference; SendEvents reads it on each load, so listeners set after a
     * load only receive later loads.
     */
    public void setListeners(List<DatabaseMeasurementListener> aListeners)
    {
        mListeners = aListeners;
    }

    /**
     * Which tab is showing; Unknown is only the start value, and selectTestSetType treats it as
     * QualityTests.
     */
    enum TestSetType { Unknown, QualityTests, BackgroundTests };

    /**
     * Last tab shown, which the ready callbacks and onResume reapply so a reload keeps the user's
     * tab.
     */
    private TestSetType
    mSelectedTestSet = TestSetType.Unknown;

    private LinearLayout
    mQualityTestIcons, mBackgroundTestIcons;

    private TextView
    mQuality_tests_button, mBg_tests_button;

    /**
     * Slots for the top-app icons, filled by UpdateTopApps in the order the events are returned.
     */
    private ImageView
            mApp1Image, mApp2Image, mApp3Image, mApp4Image, mApp5Image, mSelectedImage;

    private ImageView
            mTest1Image, mTest2Image, mTest3Image;

    private LinearLayout
            mTest1Filter, mTest2Filter, mTest3Filter, mContainer;

    private TextView
            mTest1Text, mTest2Text, mTest3Text;

    /**
     * Test type last chosen on the quality tab; selectTestSetType reloads this type, so switching
     * to the background tab and back restores the earlier filter.
     */
    private int
    mSelectedQualityTest = ICEMService.ACTIVE_TEST_SPEED; // set to beginning icon

    /**
     * Set when a host view reports ready while the fragment is detached. onResume then selects the
     * tab, applies mClientViewBackground, which holds a color resource id rather than a color, and
     * clears the flag so the deferred work runs once.
     */
    private boolean mClientViewReady = false;
    private int mClientViewBackground;

    private List<Integer>
    mTestTypes;

    /**
     * Called when the map host is ready; reloads the remembered tab and uses the white overlay
     * background. While isAdded() is false, nothing touches resources or views and the work is
     * deferred to onResume.
     */
    @Override
    public void onMapReady()
    {
        if (isAdded()) {
            QDLog.d(TAG, "onMapReady()", false);
            selectTestSetType(mSelectedTestSet);
            mContainer.setBackgroundColor(getResources().getColor(R.color.white_overlay));
        } else {
            mClientViewReady = true;
            mClientViewBackground = R.color.white_overlay;
            QDLog.d(TAG, "onMapReady() fragment not added");
        }
    }

    /**
     * Same path as onMapReady but for the stats host, with a light gray background; if both
     * callbacks arrive before onResume, the later one decides the stored color.
     */
    @Override
    public void onStatsViewReady() {
        if (isAdded()) {
            QDLog.d(TAG, "onStatsViewReady()", false);
            selectTestSetType(mSelectedTestSet);
            mContainer.setBackgroundColor(getResources().getColor(R.color.facelift_light_gray));
        } else {
            QDLog.d(TAG, "onStatsViewReady() fragment not added");
            mClientViewReady = true;
            mClientViewBackground = R.color.facelift_light_gray;
        }
    }

    /**
     * Inflates the layout, locks the activity to portrait and caches every view field.
     * setupControls runs last because its listeners are attached to those cached fields. No data
     * is loaded here; loading starts from the ready callbacks or a touch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                              ViewGroup container, Bundle savedInstanceState)
    {
        QDLog.d(TAG, "TestNavigationView: onCreateView, " + this, false);
        super.onCreateView(inflater,container,savedInstanceState);

        View view = inflater.inflate(R.layout.testnavigation, container, false);
        // lock to portrait
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mQuality_tests_button = (TextView) view.findViewById(R.id.quality_tests);
        mBg_tests_button = (TextView) view.findViewById(R.id.background_tests);
        mQualityTestIcons = (LinearLayout) view.findViewById(R.id.quality_test_icons);
        mBackgroundTestIcons = (LinearLayout) view.findViewById(R.id.background_test_icons);

        mApp1Image = (ImageView) view.findViewById(R.id.map_app_1_image);
        mApp2Image = (ImageView) view.findViewById(R.id.map_app_2_image);
        mApp3Image = (ImageView) view.findViewById(R.id.map_app_3_image);
        mApp4Image = (ImageView) view.findViewById(R.id.map_app_4_image);
        mApp5Image = (ImageView) view.findViewById(R.id.map_app_5_image);

        mTest1Filter = (LinearLayout) view.findViewById(R.id.filter_test_type_1);
        mTest2Filter = (LinearLayout) view.findViewById(R.id.filter_test_type_2);
        mTest3Filter = (LinearLayout) view.findViewById(R.id.filter_test_type_3);

        mTest1Image = (ImageView) view.findViewById(R.id.image_test_type_1);
        mTest2Image = (ImageView) view.findViewById(R.id.image_test_type_2);
        mTest3Image = (ImageView) view.findViewById(R.id.image_test_type_3);

        mTest1Text = (TextView) view.findViewById(R.id.text_test_type_1);
        mTest2Text = (TextView) view.findViewById(R.id.text_test_type_2);
        mTest3Text = (TextView) view.findViewById(R.id.text_test_type_3);

        mContainer = (LinearLayout) view.findViewById(R.id.test_navigation_container);

        setupControls(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        QDLog.d(TAG, "onActivityCreated", false);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        QDLog.d(TAG, "onResume", false);
        super.onResume();
        // Applies a deferred ready callback only once the fragment is attached and its views
        // exist.
        if (isAdded() && mClientViewReady) {
            QDLog.d(TAG, "mClientViewReady, select test on resume", false);
            selectTestSetType(mSelectedTestSet);
            mContainer.setBackgroundColor(getResources().getColor(mClientViewBackground));
            mClientViewReady = false;
        }
    }

    /**
     * Marks aType as the chosen filter (icon pressed states, image and text colors,
     * mSelectedQualityTest) and queries at most 100 active-test measurements of that type. Returns
     * whatever the manager returns, which may be null; the log then reports 0 events.
     */
    private ArrayList<ThroughputEvent> getQualityTests(int aType)
    {
        QDLog.d(TAG, "getQualityTests:" + aType, false);
        clearTestIcons();
        setTestType(aType);
        mSelectedQualityTest = aType;

        ArrayList<ThroughputEvent> result;

        // mTestTypes is rebuilt with one entry on each call, so a filter touch replaces the
        // previous type instead of adding to it.
        if (mTestTypes == null)
        {
            mTestTypes = new ArrayList<>();
        } else
        {
            mTestTypes.clear();
        }

        mTestTypes.add(aType);

        if (mTestTypes.size() == 0) {
            result = null;
        } else {
            ThroughputDataManager throughputDataManager = new ThroughputDataManager(getActivity());
            result = throughputDataManager.getActiveTestMeasurements(mTestTypes, mEventLoadLimit);
            int count = 0;
            if (result != null) {
                count = result.size();
            }
            QDLog.d(TAG, "getActiveTestMeasurements: " + count + ", events", false);
        }
        return result;
    }

    // highlights the icon and text of the selected test type (3, 0 or 2)
    private void setTestType(int test_type)
    {
        // The chosen type gets its full-color drawable and red text, while the other two get gray
        // drawables and gray text. A value matching none of the three branches leaves images and
        // colors as they were.
        int highlightColor = getResources().getColor(R.color.facelift_icon_gray);
        int selectedColor = getResources().getColor(R.color.accanto_red);

        int speedTestImage = R.drawable.speed_sm_gray;
        int selectedSpeedTestImage = R.drawable.speed_sm;

        int youtubeImage = R.drawable.youtube_sm_gray;
        int selectedYoutubeImage = R.drawable.youtube_sm;

        int webImage = R.drawable.web_sm_gray;
        int selectedWebImage = R.drawable.web_sm;



        if (test_type == ICEMService.ACTIVE_TEST_SPEED) {

            mTest1Image.setImageResource(selectedSpeedTestImage);
            mTest2Image.setImageResource(youtubeImage);
            mTest3Image.setImageResource(webImage);

            mTest1Text.setTextColor(selectedColor);
            mTest2Text.setTextColor(highlightColor);
            mTest3Text.setTextColor(highlightColor);

        } else if (test_type == ICEMService.ACTIVE_TEST_YOUTUBE) {
            mTest1Image.setImageResource(speedTestImage);
            mTest2Image.setImageResource(selectedYoutubeImage);
            mTest3Image.setImageResource(webImage);

            mTest1Text.setTextColor(highlightColor);
            mTest2Text.setTextColor(selectedColor);
            mTest3Text.setTextColor(highlightColor);

        } else if (test_type == ICEMService.ACTIVE_TEST_BROWSER) {
            mTest1Image.setImageResource(speedTestImage);
            mTest2Image.setImageResource(youtubeImage);
            mTest3Image.setImageResource(selectedWebImage);

            mTest1Text.setTextColor(highlightColor);
            mTest2Text.setTextColor(highlightColor);
            mTest3Text.setTextColor(selectedColor);

        }
    }

    /**
     * Attaches touch listeners to the two tab buttons and the three filters. Each listener acts
     * only on ACTION_DOWN but returns true for every event, consuming the whole gesture, so the
     * switch happens as soon as a finger lands rather than on release.
     */
    private void setupControls(View view)
    {
        QDLog.d(TAG, "setupControls", false);

        // Background tab: shows the top-app icons and loads the first app's measurements.
        mBg_tests_button.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent motEvent)
            {
                int aAction = motEvent.getAction();

                if (aAction == MotionEvent.ACTION_DOWN)
                {
                    selectTestSetType(TestSetType.BackgroundTests);
                }

                return true;
            }
        });

        // Quality tab: reloads the last chosen test type.
        mQuality_tests_button.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent motEvent)
            {
                int aAction = motEvent.getAction();

                if (aAction == MotionEvent.ACTION_DOWN)
                {
                    selectTestSetType(TestSetType.QualityTests);
                }

                return true;
            }
        });

        // Filter 1 is the speed test; filters 2 and 3 below follow the same path for the YouTube
        // and browser types, loading that type and forwarding the result to the listeners.
        mTest1Filter.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent motEvent)
            {
                int aAction = motEvent.getAction();
                if (aAction == MotionEvent.ACTION_DOWN)
                {
                    setTestType(ICEMService.ACTIVE_TEST_SPEED);
                    List<ThroughputEvent> testEvents = getQualityTests(ICEMService.ACTIVE_TEST_SPEED);
                    SendEvents(testEvents);
                }
                return true;
            }
        });

        mTest2Filter.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent motEvent)
            {
                int aAction = motEvent.getAction();
                if (aAction == MotionEvent.ACTION_DOWN)
                {
                    setTestType(ICEMService.ACTIVE_TEST_YOUTUBE);
                    List<ThroughputEvent> testEvents = getQualityTests(ICEMService.ACTIVE_TEST_YOUTUBE);
                    SendEvents(testEvents);
                }
                return true;
            }
        });

        mTest3Filter.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent motEvent)
            {
                int aAction = motEvent.getAction();
                if (aAction == MotionEvent.ACTION_DOWN)
                {
                    setTestType(ICEMService.ACTIVE_TEST_BROWSER);
                    List<ThroughputEvent> testEvents = getQualityTests(ICEMService.ACTIVE_TEST_BROWSER);
                    SendEvents(testEvents);
                }
                return true;
            }
        });
    }

    /**
     * Rebuilds the background tab: hides all five slots, asks for the top 5 apps since last week,
     * passing this app's own package name to the query, and shows one icon per event in the
     * returned order. Event 1 fills slot 1, event 2 fills slot 2, and so on. An event without an
     * icon leaves its slot hidden, so events A, B, C with no icon for B show slots 1 and 3.
     * Afterwards slot 1 is pressed and the first event's measurements are sent.
     */
    private void UpdateTopApps()
    {
        // Start with every slot hidden, so slots from an earlier, longer result do not stay
        // visible.
        mApp1Image.setVisibility(View.GONE);
        mApp2Image.setVisibility(View.GONE);
        mApp3Image.setVisibility(View.GONE);
        mApp4Image.setVisibility(View.GONE);
        mApp5Image.setVisibility(View.GONE);

        ThroughputDataManager throughputDataManager = new ThroughputDataManager(getActivity());

        ArrayList<ThroughputEvent> events = throughputDataManager.getTopAppsSince(5, TimeUtil.getTimeStampOfLastWeek(), getActivity().getApplicationContext().getPackageName());

        if (events != null)
        {
            PackageManager packageManager = getActivity().getPackageManager();

            Drawable icon;

            int index = 0;
            for (final ThroughputEvent event : events)
            {
                // index is 1-based and advances even when no icon is found, which keeps event
                // position and slot number aligned; events past the fifth match no case and are
                // skipped.
                index++;

                icon = null;

                // Entries with no installed package use bundled drawables: the hotspot entry, and
                // the Android OS entry matched by either its application name or its package name.
                // Other packages are looked up in PackageManager, and an empty package name gets
                // no icon.
                boolean isWifiHotspot = "wifiap".equals(event.packageName);

                try
                {
                    if (isWifiHotspot) {
                        icon = getResources().getDrawable(R.drawable.wifi_ap);
                    } else if ("Android OS".equals(event.application) || "androidos".equals(event.packageName)) {
                        icon = getResources().getDrawable(R.drawable.ic_android_black_48dp);
                    } else if (event.packageName.length() > 0) {
                        icon = packageManager.getApplicationIcon(event.packageName);
                    }
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // A package that is not installed is only logged; icon stays null and its slot
                    // stays hidden.
                    Log.e(TAG, "package: " + event.packageName + " NameNotFound: " + e.toString());
                }

                // Each slot's listener captures this iteration's event. A touch clears the pressed
                // state of all slots, presses the touched one and sends that app's measurements to
                // the listeners.
                switch (index) {
                    case 1:
                        if (icon != null)
                        {
                            mApp1Image.setVisibility(View.VISIBLE);
                            mApp1Image.setImageDrawable(icon);
                            mApp1Image.setOnTouchListener(new View.OnTouchListener()
                            {
                                public boolean onTouch(View v, MotionEvent motEvent)
                                {
                                    int aAction = motEvent.getAction();

                                    if (aAction == MotionEvent.ACTION_DOWN)
                                    {
                                        QDLog.d(TAG, "onTouch:" + motEvent.toString(), false);
                                        clearAppIcons();
                                        setSelectedIcon((ImageView) v);
                                        List<ThroughputEvent> events = getApplicationMeasurements(event);
                                        SendEvents(events);
                                    }

                                    return true;
                                }
                            });
                        }
                        break;
                    case 2:

                        if (icon != null) {

                            mApp2Image.setVisibility(View.VISIBLE);
                            mApp2Image.setImageDrawable(icon);
                            mApp2Image.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View v, MotionEvent motEvent) {
                                    int aAction = motEvent.getAction();

                                    if (aAction == MotionEvent.ACTION_DOWN) {
                                        clearAppIcons();
                                        setSelectedIcon((ImageView) v);
                                        List<ThroughputEvent> events = getApplicationMeasurements(event);
                                        SendEvents(events);
                                    }

                                    return true;
                                }
                            });
                        }
                        break;
                    case 3:

                        if (icon != null) {

                            mApp3Image.setVisibility(View.VISIBLE);
                            mApp3Image.setImageDrawable(icon);
                            mApp3Image.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View v, MotionEvent motEvent) {
                                    int aAction = motEvent.getAction();

                                    if (aAction == MotionEvent.ACTION_DOWN) {
                                        clearAppIcons();
                                        setSelectedIcon((ImageView) v);
                                        List<ThroughputEvent> events = getApplicationMeasurements(event);
                                        SendEvents(events);
                                    }

                                    return true;
                                }
                            });
                        }
                        break;
                    case 4:

                        if (icon != null) {

                            mApp4Image.setVisibility(View.VISIBLE);
                            mApp4Image.setImageDrawable(icon);
                            mApp4Image.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View v, MotionEvent motEvent) {
                                    int aAction = motEvent.getAction();

                                    if (aAction == MotionEvent.ACTION_DOWN) {
                                        clearAppIcons();
                                        setSelectedIcon((ImageView) v);
                                        List<ThroughputEvent> events = getApplicationMeasurements(event);
                                        SendEvents(events);
                                    }

                                    return true;
                                }
                            });
                        }
                        break;
                    case 5:
                        if (icon != null) {

                            mApp5Image.setVisibility(View.VISIBLE);
                            mApp5Image.setImageDrawable(icon);
                            mApp5Image.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View v, MotionEvent motEvent) {
                                    int aAction = motEvent.getAction();

                                    if (aAction == MotionEvent.ACTION_DOWN) {
                                        clearAppIcons();
                                        setSelectedIcon((ImageView) v);
                                        List<ThroughputEvent> events = getApplicationMeasurements(event);
                                        SendEvents(events);
                                    }

                                    return true;
                                }
                            });
                        }
                        break;
                }
            }

            // Default selection after a refresh: slot 1 is pressed and the first returned event
            // drives the initial load, the same result a touch on slot 1 gives.
            clearAppIcons();
            setSelectedIcon(mApp1Image);

            ThroughputEvent event = events.get(0);
            if (event != null)
            {
                List<ThroughputEvent> testEvents = getApplicationMeasurements(event);
                SendEvents(testEvents);
            }
        }
        else
        {
            List<ThroughputEvent> testEvents = new ArrayList<>();                // no top apps: send an empty list
            SendEvents(testEvents);
        }

    }

    /**
     * Resets only the pressed state; visibility, drawables and listeners of the slots are
     * unchanged.
     */
    private void clearAppIcons()
    {
        mApp1Image.setPressed(false);
        mApp2Image.setPressed(false);
        mApp3Image.setPressed(false);
        mApp4Image.setPressed(false);
        mApp5Image.setPressed(false);
    }

    /**
     * Resets the pressed state of the three filter images; the visible highlight comes from
     * setTestType's drawables and text colors.
     */
    private void clearTestIcons()
    {
        mTest1Image.setPressed(false);
        mTest2Image.setPressed(false);
        mTest3Image.setPressed(false);
    }

    /**
     * Records aView as the selected app icon and shows it pressed; callers clear the other slots
     * first with clearAppIcons so only one stays pressed.
     */
    private void setSelectedIcon(ImageView aView)
    {
        mSelectedImage = aView;
        aView.setPressed(true);
    }

    /**
     * Loads at most 100 measurements from the last week for the app in aEvent. The package name is
     * preferred, and the application name is used only when the package name is null or empty.
     * Returns null for a null event or when both fields are null or empty.
     */
    private ArrayList<ThroughputEvent> getApplicationMeasurements(ThroughputEvent aEvent)
    {
        QDLog.d(TAG, "getApplicationMeasurements: " + aEvent, false);
        ArrayList<ThroughputEvent> result;

        if (aEvent == null) {
            result = null;
        } else {
            ThroughputDataManager throughputDataManager = new ThroughputDataManager(getActivity());
            result = null;

            if ((aEvent.packageName != null) && aEvent.packageName.length() > 0) {
                result = throughputDataManager.getAppMeasurements(aEvent.packageName, TimeUtil.getTimeStampOfLastWeek(), mEventLoadLimit);
            } else if ((aEvent.application != null) && aEvent.application.length() > 0) {
                result = throughputDataManager.getAppMeasurementsByName(aEvent.application, TimeUtil.getTimeStampOfLastWeek(), mEventLoadLimit);
            }
            int count = 0;
            if (result != null) {
                count = result.size();
            }
            QDLog.d(TAG, "getApplicationMeasurements: " + count + ", events", false);
        }
        return result;
    }

    /**
     * Switches tabs, with Unknown falling back to QualityTests. It swaps the pressed state of the
     * two tab buttons and the visibility of the two icon rows, then loads and sends the tab's
     * data: the quality tab reloads mSelectedQualityTest and the background tab refreshes the top
     * apps. The chosen tab is stored last so later ready callbacks and onResume reapply it.
     */
    private void selectTestSetType(TestSetType aTestSetType)
    {
        if (aTestSetType == TestSetType.Unknown) {
            aTestSetType = TestSetType.QualityTests;
        }

        if (aTestSetType == TestSetType.QualityTests)
        {
            QDLog.d(TAG, "loading QualityTests", false);

            mQuality_tests_button.setPressed(true);
            mBg_tests_button.setPressed(false);
            mBackgroundTestIcons.setVisibility(View.GONE);
            mQualityTestIcons.setVisibility(View.VISIBLE);

            List<ThroughputEvent> testEvents = getQualityTests(mSelectedQualityTest);
            SendEvents(testEvents);

        } else if (aTestSetType == TestSetType.BackgroundTests)
        {
            QDLog.d(TAG, "loading BackgroundTests", false);

            mQuality_tests_button.setPressed(false);
            mBg_tests_button.setPressed(true);
            mQualityTestIcons.setVisibility(View.GONE);
            mBackgroundTestIcons.setVisibility(View.VISIBLE);

            UpdateTopApps();
        }

        mSelectedTestSet = aTestSetType;
    }

    /**
     * Delivers the same list object, which may be null or empty, to each listener in list order.
     * When no listener list has been set, the events are dropped after a log line.
     */
    private void SendEvents(List<ThroughputEvent> aEvents)
    {
        if (mListeners == null) {
            QDLog.d(TAG, "No listeners, testview:" + this, false);
        } else {
            for (DatabaseMeasurementListener listener : mListeners) {
                QDLog.d(TAG, "indicating events", false);
                listener.onEventsReady(aEvents);
            }
        }
    }
}
