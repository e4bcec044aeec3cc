/*
 * Shows a status screen that combines device and subscription details with counters read from the
 * monitoring service. onCreate reads the IMSI, hardware serial, first IPv4 address and the network
 * and SIM operator fields straight away and puts each on screen, with "n/a" in place of missing
 * values. It then starts a background query that fills in the preferred APN later. onStart binds
 * to ICEMService and onStop unbinds. The statistics section is filled only when onServiceConnected
 * hands over the binder and updateStatistics copies one snapshot of the service info into the text
 * fields, so it refreshes only when a connection is delivered again.
 */
package com.mitavia.icemmobile.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.IICEMService;
import com.mitavia.icemengine.model.ICEMServiceInfo;
import com.mitavia.icemengine.model.storage.DataRecordCache;
import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemmobile.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class StatusActivity extends Activity {
    private static final String TAG = "StatusActivity";
    /**
     * Binder proxy to the service. It is set in onServiceConnected and cleared in
     * onServiceDisconnected, so it is null before the first connection and after the service goes
     * away.
     */
    private IICEMService mICEMService;
    /**
     * This field and the other statistics TextViews below are filled only by updateResults from a
     * service snapshot; the subscription fields are filled in onCreate.
     */
    TextView tvLastReport;
    private TextView tvOperatorCode;
    private TextView tvOperatorName;
    private TextView tvSimOperatorCode;
    private TextView tvSimOperatorName;
    private String mImsi;
    private String mIpAddress;
    private TextView tvImsi;
    private TextView tvIp;
    TextView tvServiceStarted;
    TextView tvCacheCount;
    TextView tvInfos;
    TextView tvTickets;
    TextView tvPings;
    TextView tvVoiceErrors;
    TextView tvDataErrors;
    TextView tvCallDropped;
    private OperatorInfo mOperatorInfo;
    private TextView tvApn;
    private TextView tvSerial;
    /**
     * Placeholder shown for every value that is null, empty or cannot be read, and shown for the
     * APN until the background query finishes.
     */
    private static final String NOT_AVAILABLE = "n/a";
    private String mApn;
    private String mSerial;
    /** True from bindService until the matching unbindService, connected or not. */
    private boolean mBound = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.status);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        tvLastReport = (TextView) findViewById(R.id.tv_lasttime);
        tvCallDropped = (TextView) findViewById(R.id.tv_call_dropped);
        tvVoiceErrors = (TextView) findViewById(R.id.tv_voice_errors);
        tvDataErrors = (TextView) findViewById(R.id.tv_data_errors);
        tvInfos = (TextView) findViewById(R.id.tv_infos);
        tvTickets = (TextView) findViewById(R.id.tv_tickets);
        tvPings = (TextView) findViewById(R.id.tv_pings);
        tvCacheCount = (TextView) findViewById(R.id.tv_cache_count);
        tvServiceStarted = (TextView) findViewById(R.id.tv_service_started);

        // These reads run on the main thread before the views are looked up. Only the APN is left
        // to a background task, because it needs a content provider query.
        mImsi = getImsi();
        mSerial = getHwSerial();
        mApn = NOT_AVAILABLE;// set later by retrieveAPN
        mIpAddress = getLocalIpAddress();
        mOperatorInfo = getOperatorInfo();

        tvImsi = (TextView) findViewById(R.id.text_imsi);
        tvSerial = (TextView) findViewById(R.id.text_serial);
        tvApn = (TextView) findViewById(R.id.text_apn);
        tvIp = (TextView) findViewById(R.id.text_ip_address);
        tvOperatorCode = (TextView) findViewById(R.id.text_operator_code);
        tvOperatorName = (TextView) findViewById(R.id.text_operator_name);
        tvSimOperatorCode = (TextView) findViewById(R.id.text_sim_operator_code);
        tvSimOperatorName = (TextView) findViewById(R.id.text_sim_operator_name);

        // The IMSI, IP and operator values already have "n/a" substituted, but the serial can
        // still be empty or null when both of its sources fail.
        tvImsi.setText(mImsi);
        tvSerial.setText(mSerial);
        tvApn.setText(mApn);
        tvIp.setText(mIpAddress);
        tvOperatorCode.setText(mOperatorInfo.operatorCode);
        tvOperatorName.setText(mOperatorInfo.operatorName);
        tvSimOperatorCode.setText(mOperatorInfo.simOperatorCode);
        tvSimOperatorName.setText(mOperatorInfo.simOperatorName);

        // Display the carrier apn in the status display
        retrieveAPN();
    }

    /** get hardware serial number */
    private String getHwSerial() {
        // Falls back to the secure ANDROID_ID setting when Build.SERIAL is null or empty. Any
        // exception from that lookup leaves serial as it was, so the method can return the empty
        // or null value.
        String serial = android.os.Build.SERIAL;
        if (null == serial || 0 == serial.length()) {
            try {
                serial = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            catch (Exception ex) {
                // bury the exception
            }
        }
        return serial;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding here and unbinding in onStop ties the binding to the time the screen is visible.
        // Each start issues a fresh bind, and the statistics are reloaded when it connects.
        doBindService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        doUnbindService();
    }

    /**
     * A single connection object is used for both bindService and unbindService, because unbinding
     * needs the same instance that was bound.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mICEMService = IICEMService.Stub.asInterface(service);
            // ServiceConnection callbacks arrive on the main thread, so the views can be updated
            // directly from here.
            updateStatistics();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays until onStop; the service reconnects through it.
            mICEMService = null;
        }
    };

    private void updateStatistics() {
        try {
            // get a copy of the data points
            ICEMServiceInfo info = mICEMService.getServiceInfo();
            updateResults(info);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void updateResults(ICEMServiceInfo data) {
        tvLastReport.setText(data.getLastReport());

        // The "" + prefix turns each count into a String. An int passed straight to setText would
        // be taken as a string resource id.
        tvCallDropped.setText("" + data.getCallDroppedCount());
        tvVoiceErrors.setText("" + data.getVoiceErrorCount());
        tvDataErrors.setText("" + data.getDataErrorCount());
        tvPings.setText("" + data.getThroughputCount());
        tvInfos.setText("" + data.getInfoCount());
        tvTickets.setText("" + data.getTicketCount());

        // get count of cached report records
        int cacheSize = DataRecordCache.getInstance(getApplicationContext()).size();
        // This count comes from the DataRecordCache singleton, not from the service snapshot.
        tvCacheCount.setText("" + cacheSize);

        tvServiceStarted.setText(data.getServiceStarted());
    }

    /**
     * Gets IMSI from TelephonyManager.
     */
    private String getImsi() {
        TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = null;
        if (mTelephonyMgr != null) {
            imsi = mTelephonyMgr.getSubscriberId();
        }
        // A null subscriber id and an empty one both become "n/a".
        if (imsi == null || imsi.length() == 0) {
            imsi = NOT_AVAILABLE;
        }
        return imsi;
    }

    private void retrieveAPN() {
        // Anonymous AsyncTask tied to this activity. doInBackground runs the provider query off
        // the main thread, and onPostExecute writes the result on the main thread.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... params) {
                final Uri PREFERRED_APN_URI =
                        Uri.parse("content://telephony/carriers/preferapn");
                String apn = NOT_AVAILABLE;
                try {
                    Cursor c =
                            getContentResolver()
                                    .query(PREFERRED_APN_URI, null, null, null, null);
                    // moveToFirst returns false for an empty result, which leaves apn as "n/a".
                    // Only the first row is read.
                    if (c != null && c.moveToFirst()) {
                        apn = c.getString(c.getColumnIndex("apn"));
                    }
                    if (c != null) {
                        c.close();
                    }
                }
                catch (SecurityException se) {
                    QDLog.e(TAG, se.toString());
                    apn = NOT_AVAILABLE;
                }
                return apn;
            }

            @Override
            protected void onPostExecute(String result) {
                // Until this runs, the field shows the "n/a" set in onCreate.
                StatusActivity.this.mApn = result;
                tvApn.setText(mApn);
            }
        }.execute();
    }

    /**
     * Gets the first non-loopback IPv4 address of the network interfaces.
     */
    private String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr =
                        intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException ex) {
            QDLog.e(TAG, ex.toString());
        }
        // Reached when no interface has a qualifying address, or when the enumeration throws a
        // SocketException.
        return NOT_AVAILABLE;
    }

    /**
     * Gets operator info from TelephonyManager.
     */
    private OperatorInfo getOperatorInfo() {
        final TelephonyManager telephonymanager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // All four fields start as null and stay null when no TelephonyManager is available. Each
        // check below then replaces its own null or empty value with "n/a" independently. For
        // example, an empty SIM operator next to a filled network operator gives "n/a" only in the
        // two SIM fields.
        OperatorInfo info = new OperatorInfo();

        if (telephonymanager != null) {
            info.operatorCode = telephonymanager.getNetworkOperator();
            info.operatorName = telephonymanager.getNetworkOperatorName();
            info.simOperatorCode = telephonymanager.getSimOperator();
            info.simOperatorName = telephonymanager.getSimOperatorName();
        }

        if (info.operatorCode == null || info.operatorCode.length() == 0) {
            info.operatorCode = NOT_AVAILABLE;
        }
        if (info.operatorName == null || info.operatorName.length() == 0) {
            info.operatorName = NOT_AVAILABLE;
        }
        if (info.simOperatorCode == null || info.simOperatorCode.length() == 0) {
            info.simOperatorCode = NOT_AVAILABLE;
        }
        if (info.simOperatorName == null || info.simOperatorName.length() == 0) {
            info.simOperatorName = NOT_AVAILABLE;
        }

        return info;
    }

    private void doBindService() {
        try {
            Intent intent = new Intent(this, ICEMService.class);
            // bindService returns false when the service cannot be bound. mBound records that
            // result, so doUnbindService skips a connection that was never registered. An
            // exception here is printed and leaves mBound unchanged.
            mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doUnbindService() {
        // unbindService is called whenever bound, also before the connection has been delivered
        // or after onServiceDisconnected.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Plain holder for the four strings read in getOperatorInfo. Every field is null until that
     * method fills it in.
     */
    private static class OperatorInfo {
        String operatorCode = null;
        String operatorName = null;
        String simOperatorCode = null;
        String simOperatorName = null;
    }
}
