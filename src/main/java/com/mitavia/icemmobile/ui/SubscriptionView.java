/*
 * Fragment that shows subscriber and network details: the IMSI, the first IPv4 address, the
 * network and SIM operator codes and names, and the preferred APN. onCreateView inflates the
 * layout, locks the host activity to portrait and reads every value except the APN through the
 * host activity. It puts "n/a" in place of anything missing and sets each value on its view. The
 * APN field starts as "n/a" and is filled once a background content provider query completes.
 * Values are read only during onCreateView and are not refreshed afterwards.
 */
package com.mitavia.icemmobile.ui;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemmobile.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class SubscriptionView extends Fragment {
    private static final String TAG = "SubscriptionView";
    private String mImsi;
    private String mIpAddress;
    private TextView tvImsi;
    private TextView tvIp;
    private TextView tvOperatorCode;
    private TextView tvOperatorName;
    private TextView tvSimOperatorCode;
    private TextView tvSimOperatorName;
    private OperatorInfo mOperatorInfo;
    private TextView tvApn;
    private static final String NOT_AVAILABLE = "n/a";
    private String mApn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        QDLog.d(TAG, "onCreateView()", false);
        View view = inflater.inflate(R.layout.subscription, container, false);
        // Requests portrait on the host activity each time the view is created. Nothing in this
        // fragment resets that request.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // getImsi and getOperatorInfo call getActivity(), so they need the fragment to be
        // attached, which holds during onCreateView.
        mImsi = getImsi();
        mApn = NOT_AVAILABLE;// set later by retrieveAPN
        mIpAddress = getLocalIpAddress();
        mOperatorInfo = getOperatorInfo();

        tvImsi = (TextView) view.findViewById(R.id.text_imsi);
        tvApn = (TextView) view.findViewById(R.id.text_apn);
        tvIp = (TextView) view.findViewById(R.id.text_ip_address);
        tvOperatorCode = (TextView) view.findViewById(R.id.text_operator_code);
        tvOperatorName = (TextView) view.findViewById(R.id.text_operator_name);
        tvSimOperatorCode = (TextView) view.findViewById(R.id.text_sim_operator_code);
        tvSimOperatorName = (TextView) view.findViewById(R.id.text_sim_operator_name);

        tvImsi.setText(mImsi);
        tvApn.setText(mApn);
        tvIp.setText(mIpAddress);
        tvOperatorCode.setText(mOperatorInfo.operatorCode);
        tvOperatorName.setText(mOperatorInfo.operatorName);
        tvSimOperatorCode.setText(mOperatorInfo.simOperatorCode);
        tvSimOperatorName.setText(mOperatorInfo.simOperatorName);

        // Display the carrier apn in the status display
        retrieveAPN();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only forwards to the superclass; nothing is refreshed when visibility changes.
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Gets IMSI from TelephonyManager.
     */
    private String getImsi() {
        TelephonyManager mTelephonyMgr = (TelephonyManager) getActivity().getSystemService(
                Context.TELEPHONY_SERVICE);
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
        // Taken while attached: the query runs later, when the fragment may have been detached.
        final ContentResolver resolver = getActivity().getContentResolver();
        // doInBackground uses only the captured resolver, not getActivity(), so the query itself
        // does not need the fragment to still be attached. onPostExecute then sets the result on
        // the main thread.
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
                            resolver
                                    .query(PREFERRED_APN_URI, null, null, null, null);
                    // An empty result makes moveToFirst return false, which leaves apn as "n/a".
                    // Only the first row is read.
                    if (c != null && c.moveToFirst()) {
                        apn = c.getString(c.getColumnIndex("apn")); // Current
                                                                    // APN Name
                    }
                    if (c != null) {
                        c.close();
                    }
                }
                catch (SecurityException se) {
                    // A SecurityException from the telephony provider is logged, and the
                    // placeholder is returned.
                    QDLog.e(TAG, se.toString());
                    apn = NOT_AVAILABLE;
                }
                return apn;
            }

            @Override
            protected void onPostExecute(String result) {
                SubscriptionView.this.mApn = result;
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
        // Reached when nothing qualifies or when the enumeration fails with a SocketException.
        return NOT_AVAILABLE;
    }

    /** 
     * Gets operator info from TelephonyManager.
     */
    private OperatorInfo getOperatorInfo() {
        final TelephonyManager telephonymanager = (TelephonyManager) getActivity()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Fields stay null without a TelephonyManager. Each null or empty field below then becomes
        // "n/a" on its own, so a filled network operator can appear next to "n/a" SIM fields.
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

    /**
     * Holder for the four operator strings. The fields are null until getOperatorInfo sets them.
     */
    private static class OperatorInfo {
        String operatorCode = null;
        String operatorName = null;
        String simOperatorCode = null;
        String simOperatorName = null;
    }
}
